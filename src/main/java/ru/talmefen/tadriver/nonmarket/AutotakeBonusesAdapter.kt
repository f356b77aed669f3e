/*
 * Turns the units' autotake bonus fields into a flat list of BonusInfo rows, built once in init,
 * and shows each row's text in a padded TextView made in code. Rows follow the order of the units,
 * with a unit's money row before its rating row. A click reports the row's adapter position
 * through the callback given to setCallback, and getItem turns that position back into the
 * BonusInfo with its radius.
 */
package ru.talmefen.tadriver.nonmarket

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists the autotake bonuses of the units: a money bonus (autotake_bonus > 0) and a rating bonus
 * (autotake_rating_bonus != 0) each make one row. With more than one unit a row starts with the
 * unit's title.
 */
class AutotakeBonusesAdapter(private val context: MainMaterialActivity, units: ArrayList<TAUnit>) :
    RecyclerView.Adapter<AutotakeBonusesAdapter.ViewHolder>() {

    /**
     * Receives the clicked row's position, which getItem maps back to its BonusInfo; being a fun
     * interface, it can be passed as a lambda.
     */
    fun interface Callback {
        fun onBonusClicked(position: Int)
    }

    class ViewHolder(val view: TextView) : RecyclerView.ViewHolder(view)

    private val items = ArrayList<BonusInfo>()
    /**
     * Null until setCallback is called; clicks before that are dropped by the safe call.
     */
    private var callback: Callback? = null

    init {
        for (unit in units) {
            val prefix = if (units.size > 1) "${unit.title}: " else ""
            if (unit.autotake_bonus > 0) {
                val text = context.getString(R.string.autotake_bonus_money,
                    CommonFunctions.floatToPriceString(unit.autotake_bonus),
                    context.getString(CommonFunctions.getCurrencyId2(unit)))
                // The row keeps the bonus radius next to its text, so a click handler can read it
                // through getItem.
                items.add(BonusInfo(unit.autotake_bonus_distance, prefix + withRadius(text, unit.autotake_bonus_distance)))
            }
            if (unit.autotake_rating_bonus != 0) {
                val text = context.getString(R.string.autotake_bonus_rating, unit.autotake_rating_bonus)
                items.add(BonusInfo(unit.autotake_rating_distance, prefix + withRadius(text, unit.autotake_rating_distance)))
            }
        }
    }

    /**
     * A distance of 0 or less leaves the text unchanged. A positive one wraps it in the
     * with-radius string: for example, distance 500 passes the text and 500 to that string.
     */
    private fun withRadius(text: String, distance: Int): String =
        if (distance > 0) context.getString(R.string.autotake_bonus_with_radius, text, distance) else text

    fun setCallback(cb: Callback) {
        callback = cb
    }

    fun getItem(position: Int): BonusInfo = items[position]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val textView = TextView(context)
        textView.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        // Padding is 8 dp turned into pixels, so the rows keep the same visual spacing on any
        // screen density.
        val padding = CommonFunctions.DPtoPX(context, 8F)
        textView.setPadding(padding, padding, padding, padding)
        val holder = ViewHolder(textView)
        textView.setOnClickListener {
            // NO_POSITION (-1) comes during a layout change and is dropped.
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) callback?.onBonusClicked(position)
        }
        return holder
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.view.text = items[position].text
    }
}
