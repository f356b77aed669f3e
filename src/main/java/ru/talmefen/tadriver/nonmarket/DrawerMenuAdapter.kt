/*
 * Supplies the navigation drawer's menu as TextViews, mapping each list position to a
 * MainMenuAction. Ten items are always present; withdraw, invite-friend and alarm-help entries
 * appear only when their flags are set, so getCount and getItem must agree on that layout. getView
 * reads the action back through getItem to pick its label, so both stay driven by the same flags.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * Changing these public flags or unreadCount does not refresh the list by itself; the owner must
 * call notifyDataSetChanged, unlike with alarmEnabled.
 */
class DrawerMenuAdapter(private val context: Context,
                        var unreadCount: Int,
                        var inKioskMode: Boolean,
                        var connectFriendProgramEnabled: Boolean,
                        var payoutsEnabled: Boolean) : BaseAdapter() {
    private val inf: LayoutInflater
    /**
     * Setting this redraws the list at once, since it adds or removes the alarm-help item and
     * changes getCount.
     */
    var alarmEnabled: Boolean = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    init {
        inf = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
    /**
     * Ten fixed entries plus one for each enabled option, so payouts and alarm on gives 12.
     */
    override fun getCount(): Int {
        return 10 +
                (if (connectFriendProgramEnabled) 1 else 0) +
                (if (payoutsEnabled) 1 else 0) +
                (if (alarmEnabled) 1 else 0)
    }
    override fun getItem(position: Int): Any {
        // Each optional item that is shown moves the items after it down by one
        val payoutsOffset = if (payoutsEnabled) 1 else 0
        val friendOffset = if (connectFriendProgramEnabled) 1 else 0
        val alarmOffset = if (alarmEnabled) 1 else 0
        // With payouts and alarm on and invite off: 5 withdraw, 6 history, 7 car, 8 settings, 9
        // feedback, 10 alarm help, 11 about.
        return when {
            position == 0 -> MainMenuAction.START_FROM_THE_CURB
            position == 1 -> MainMenuAction.CALL_TO_DISPATCHER
            position == 2 -> MainMenuAction.MY_MESSAGES
            position == 3 -> MainMenuAction.RECHARGE_BALANCE
            position == 4 -> MainMenuAction.BUY_SHIFT
            // Without payouts this branch fails, and position 5 falls through to account history
            // on the next line.
            position == 5 && payoutsOffset == 1 -> MainMenuAction.WITHDRAW_MONEY
            position == 5 + payoutsOffset -> MainMenuAction.ACCOUNT_HISTORY
            position == 6 + payoutsOffset -> MainMenuAction.CHOOSE_CAR
            position == 7 + payoutsOffset -> MainMenuAction.SETTINGS
            position == 8 + payoutsOffset && friendOffset == 1 -> MainMenuAction.INVITE_FRIEND
            position == 8 + payoutsOffset + friendOffset -> MainMenuAction.SEND_FEEDBACK_MENU
            position == 9 + payoutsOffset + friendOffset && alarmOffset == 1 -> MainMenuAction.SHOW_ALARM_HELP
            position == 9 + payoutsOffset + friendOffset + alarmOffset -> MainMenuAction.ABOUT
            else -> MainMenuAction.UNKNOWN
        }
    }
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    /**
     * Recycles convertView when given; the menu_item layout's root must be a TextView for the cast
     * to succeed.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var conV = convertView
        if (conV == null)
            conV = inf.inflate(R.layout.menu_item, parent, false)
        val tv = conV as TextView
        tv.text = when (getItem(position) as MainMenuAction) {
            MainMenuAction.START_FROM_THE_CURB -> context.resources.getString(R.string.start_from_the_curb)
            MainMenuAction.CALL_TO_DISPATCHER -> context.resources.getString(R.string.call_to_dispatcher)
            MainMenuAction.MY_MESSAGES ->
                if (unreadCount > 0) {
                    val builder = SpannableStringBuilder()
                    builder.append(context.resources.getString(R.string.my_messages))
                    val start = builder.length
                    builder.append("   +").append(unreadCount.toString()).append(" ✉")
                    builder.setSpan(ForegroundColorSpan(0xffe6c000.toInt()), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    builder
                } else context.resources.getString(R.string.my_messages)
            MainMenuAction.RECHARGE_BALANCE -> context.resources.getString(R.string.recharge_balance)
            MainMenuAction.BUY_SHIFT -> context.resources.getString(R.string.buy_shift)
            MainMenuAction.WITHDRAW_MONEY -> context.resources.getString(R.string.withdraw_money)
            MainMenuAction.ACCOUNT_HISTORY -> context.resources.getString(R.string.account_history)
            MainMenuAction.CHOOSE_CAR -> context.resources.getString(R.string.choose_car)
            MainMenuAction.SETTINGS -> context.resources.getString(R.string.settings)
            MainMenuAction.INVITE_FRIEND -> context.getString(R.string.invite_friend)
            MainMenuAction.SEND_FEEDBACK_MENU -> context.resources.getString(R.string.send_feedback_menu)
            MainMenuAction.SHOW_ALARM_HELP -> context.resources.getString(R.string.show_alarm_help)
            MainMenuAction.ABOUT -> context.resources.getString(R.string.about)
            // Positions beyond the current layout map to UNKNOWN and show an empty label.
            MainMenuAction.UNKNOWN -> ""
        }
        return tv
    }
}
