package ru.talmefen.tadriver.nonmarket

import android.content.DialogInterface
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle

class MainFragment : Fragment(), TalmefenService.TalmefenServiceCallbacks {

    private var alert: AlertDialog? = null
    private val handler = Handler(Looper.getMainLooper())
    private var lastStatusStr: String? = null
    private var currentOrdersList: MainMaterialActivity.OrdersListInterface? = null
    private var currentOrderFragment: CurrentOrder_Fragment? = null
    private var settingsFragment: Settings_Fragment? = null
    private var currentIsConnected = false

    fun confirmOrder(selected_order: Order, arrive_time: Int, force: Boolean) { // Take order
        val parent: MainMaterialActivity = activity as MainMaterialActivity
        val talmefenService = parent.talmefenService
        var isNew = false
        if (talmefenService != null) {
            val currOrders = talmefenService.currentOrders
            var preOrdersCount = 0
            var activeOrdersCount = 0
            for (o in currOrders) {
                // An order counts toward the limits if its status is positive and not 7, or if it
                // is 7 with a positive driver_receive_time. It is counted as deferred when
                // order_time > 0 and as current otherwise.
                if (o.status > 0 && o.status != 7 || o.status == 7 && o.driver_receive_time > 0L) {
                    if (o.order_time > 0) preOrdersCount++ else activeOrdersCount++
                }
                // exchange_provider is compared with === (reference identity), so an equal but
                // distinct provider object does not count as a match.
                if (o.id == selected_order.id && o.exchange_provider === selected_order.exchange_provider && o.member_id == selected_order.member_id) {
                    isNew = true
                }
            }
            // The order is handled only if it is found in the service's currentOrders by id,
            // provider and member_id; otherwise nothing happens and no dialog is shown.
            if (!isNew) return
            // The limit is checked by kind. For example, with max_current_orders_per_driver = 1
            // and one counted current order, a new current order is refused, while a deferred one
            // is checked only against max_deferred_orders_per_driver.
            if (selected_order.order_time > 0 && preOrdersCount >= selected_order.unit.max_deferred_orders_per_driver || selected_order.order_time <= 0 && activeOrdersCount >= selected_order.unit.max_current_orders_per_driver) { // Order limit of this kind reached
                // Play Error sound
                MediaPlayer.create(parent.baseContext, R.raw.error).start()
                // Dismiss previous alert
                if (alert != null) alert!!.dismiss()
                alert = AlertDialog.Builder(requireContext())
                        .setTitle(resources.getString(R.string.forbidden))
                        .setMessage(resources.getString(R.string.unfinished_order_str))
                        .setNeutralButton(R.string.close, null)
                        .create()
                alert!!.show()
                return
            } else if (selected_order.unit.driver_confirmations != 0 && !force) {
                val lParamsText = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val inflater = LayoutInflater.from(requireContext())
                // This is inflated without a parent, so each row and the time text get their
                // layout params when added below.
                val ll = inflater.inflate(R.layout.take_order_confirm_dialog, null, false) as LinearLayout
                for (i in 0 until selected_order.addresses.size) {
                    val addrRow = inflater.inflate(R.layout.addresses_row, ll, false)
                    if (addrRow != null) {
                        val indicator = addrRow.findViewById<DestinationIndicatorView>(R.id.divIcon)
                        if (indicator != null) {
                            // With one address it is SINGLE. Otherwise the first is START, the
                            // last END and the rest MIDDLE, so three addresses give START, MIDDLE,
                            // END.
                            if (i == 0) {
                                if (selected_order.addresses.size == 1) {
                                    indicator.type = DestinationIndicatorView.IndicatorType.SINGLE;
                                } else {
                                    indicator.type = DestinationIndicatorView.IndicatorType.START;
                                }
                            } else {
                                if (i == selected_order.addresses.size - 1) {
                                    indicator.type = DestinationIndicatorView.IndicatorType.END;
                                } else {
                                    indicator.type = DestinationIndicatorView.IndicatorType.MIDDLE;
                                }
                            }
                        }
                        val addressText = addrRow.findViewById<TextView>(R.id.tvAddress)
                        if (addressText != null) {
                            addressText.text = selected_order.addresses[i].address
                        }
                        ll.addView(addrRow, lParamsText)
                    }
                }
                val boardingTimeText = TextView(ll.context)
                val boardingTimeStr = resources.getString(R.string.boarding_time_str) + " " + arrive_time + " " + resources.getString(R.string.min)
                boardingTimeText.text = boardingTimeStr
                // setTextAppearance(int) exists only from API 23; older versions need the overload
                // that takes a Context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boardingTimeText.setTextAppearance(android.R.style.TextAppearance_Medium)
                } else {
                    boardingTimeText.setTextAppearance(requireContext(), android.R.style.TextAppearance_Medium)
                }
                boardingTimeText.setGravity(Gravity.CENTER)
                ll.addView(boardingTimeText, lParamsText)

                // Dismiss previous alert
                if (alert != null) alert!!.dismiss()
                alert = AlertDialog.Builder(requireContext())
                        .setTitle(resources.getString(R.string.take_order_quest))
                        .setView(ll)
                        .setPositiveButton(R.string.yes2) { dialog: DialogInterface?, which: Int ->
                            talmefenService.takeOrder(selected_order.id, arrive_time, selected_order.exchange_provider, selected_order.member_id, selected_order.unit.id, 0, selected_order.status, 0, 0)
                        }
                        .setNeutralButton(R.string.cancel) { dialog: DialogInterface?, which: Int ->
                            if (currentOrdersList != null && currentOrdersList!!.isActive()) {
                                currentOrdersList!!.takeOrderCancel()
                            }
                        }
                        .create()
                alert!!.show()
            } else {
                talmefenService.takeOrder(selected_order.id, arrive_time, selected_order.exchange_provider, selected_order.member_id, selected_order.unit.id, 0, selected_order.status, 0, 0)
            }
        }
    }

    fun specifyTime(selected_order: Order, arrive_time: Int) {
        val parent: MainMaterialActivity = activity as MainMaterialActivity
        val talmefenService = parent.talmefenService
        if (talmefenService != null) {
            talmefenService.specifyOrderArriveTime(selected_order.id, arrive_time)
            showCurrentOrder(selected_order.id)
        }
    }

    override fun onServerStatusChanged(status: TalmefenService.ServiceConnectionStatus?) {
        // A null status, or a fragment not attached to MainMaterialActivity, is ignored.
        if (status == null) return
        val parent = activity as? MainMaterialActivity
        if (parent == null) return
        // Colours and the settings notice change only on a connect or disconnect transition, not
        // on every status update.
        if (currentIsConnected != status.isConnected) {
            if (status.isConnected) {
                binding.headView.flToolbarBackground.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.online_night))
            } else {
                // Going offline always hides the queue row, whatever the queue fields say.
                binding.headView.llQueueLayout.visibility = View.GONE;
                binding.headView.flToolbarBackground.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.offline_night))
            }
            if (settingsFragment != null && settingsFragment!!.isAdded) {
                settingsFragment!!.serverConnectionChanged()
            }
            currentIsConnected = status.isConnected
        }
        // The queue is shown only when queuePos is non-blank after trimming spaces and control
        // characters and show_queue is set.
        if (status.queuePos != null && (status.queuePos as String?)!!.trim { it <= ' ' }.length > 0) { // Show queue
            if (status.show_queue) {
                if (binding.headView.llQueueLayout.visibility != View.VISIBLE) binding.headView.llQueueLayout.visibility = View.VISIBLE
                binding.headView.queueStr.text = status.queuePos
            } else {
                if (binding.headView.llQueueLayout.visibility != View.GONE) binding.headView.llQueueLayout.visibility = View.GONE
            }
        } else {
            if (binding.headView.llQueueLayout.visibility != View.GONE) binding.headView.llQueueLayout.visibility = View.GONE
        }
        // The header is rebuilt only when the status text changes, so a changed login alone does
        // not refresh it. For status "Online" and login "abc" it shows "Online\nabc".
        if (status.status != lastStatusStr) {
            val ssb = SpannableStringBuilder(status.status)
            val login = "\n" + parent.sPref.getString("login", "")
            val spannableLogin = SpannableString(login)
            // The span starts at 1 to skip the leading newline, and it shrinks only the login to
            // 60% size.
            spannableLogin.setSpan(RelativeSizeSpan(0.6f), 1,
                    spannableLogin.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            ssb.append(spannableLogin)
            binding.headView.ConnectionStatusText.text = ssb
            lastStatusStr = status.status
        }
        if (!status.isGPSActive) {
            binding.headView.ivGSPStatus.setImageResource(R.drawable.ic_gps_disabled_tb)
            binding.headView.accuracyStr.text = ""
            binding.headView.accuracyStr.setPadding(CommonFunctions.DPtoPX(parent, 16f), 0, CommonFunctions.DPtoPX(parent, 4f), 0)
            binding.headView.accuracyStr.setBackgroundResource(R.drawable.gps_off_tb_bg)
        } else {
            if (status.hasGPSTrueFix) {
                binding.headView.ivGSPStatus.setImageResource(R.drawable.ic_gps_fixed_tb)
                binding.headView.accuracyStr.setBackgroundResource(R.drawable.gps_tb_bg)
            } else {
                binding.headView.ivGSPStatus.setImageResource(R.drawable.ic_no_gps_tb)
                binding.headView.accuracyStr.setBackgroundResource(R.drawable.gps_nofix_tb_bg)
            }
            binding.headView.accuracyStr.setPadding(CommonFunctions.DPtoPX(parent, 28f), 0, CommonFunctions.DPtoPX(parent, 4f), 0)
            // An accuracy of 0 is shown as "?".
            if (status.navAccuracy == 0) binding.headView.accuracyStr.text = "?" else binding.headView.accuracyStr.text = status.navAccuracy.toString()
        }
        // An OBD error takes priority over the in-use icon.
        if (status.hasOBDError) {
            binding.headView.ivOBDIcon.setImageResource(R.drawable.ic_obd_off_tb)
            binding.headView.ivOBDIcon.visibility = View.VISIBLE
        } else if (status.isOBDUsed) {
            binding.headView.ivOBDIcon.setImageResource(R.drawable.ic_obd_tb)
            binding.headView.ivOBDIcon.visibility = View.VISIBLE
        } else {
            binding.headView.ivOBDIcon.visibility = View.GONE
        }
        if (status.notifyLowBalance) {
            // Visibility serves as the state flag. The toast and blinking start only on the
            // hidden-to-visible change, so repeated updates do not queue more blink callbacks.
            if (binding.headView.vBalanceNotify.visibility != View.VISIBLE) {
                binding.headView.vBalanceNotify.visibility = View.VISIBLE
                Toast.makeText(parent.applicationContext, getString(R.string.low_balance_desc, parent.talmefenService.balance), Toast.LENGTH_SHORT).show()
                handler.postDelayed(blinkLowBalanceIcon, 500)
            }
        } else {
            if (binding.headView.vBalanceNotify.visibility == View.VISIBLE) {
                binding.headView.vBalanceNotify.visibility = View.GONE
                // This stops the blinking that was started when the icon became visible.
                handler.removeCallbacks(blinkLowBalanceIcon)
            }
        }
        if (status.notifyLowShift) {
            if (binding.headView.vShiftNotifiy.visibility != View.VISIBLE) {
                binding.headView.vShiftNotifiy.visibility = View.VISIBLE
                // shiftLeft is divided by 60 with integer division, so 150 becomes 2.
                Toast.makeText(parent.applicationContext, getString(R.string.low_shift_desc, parent.talmefenService.shiftLeft / 60), Toast.LENGTH_SHORT).show()
                handler.postDelayed(blinkLowShiftIcon, 500)
            }
        } else {
            if (binding.headView.vShiftNotifiy.visibility == View.VISIBLE) {
                binding.headView.vShiftNotifiy.visibility = View.GONE
                handler.removeCallbacks(blinkLowShiftIcon)
            }
        }
    }

    override fun onCurrentOrderChanged(current_order: Order?) {
        // Updates are passed on only while the current-order fragment is at least STARTED.
        if (currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            val parent = activity as MainMaterialActivity
            currentOrderFragment!!.orderChanged(current_order, parent)
        }
    }

    override fun onOrdersListChanged() {
        if (currentOrdersList != null) {
            val parent = activity as MainMaterialActivity
            currentOrdersList!!.ordersListChanged(parent)
            // The feedback check runs only when an orders list is attached.
            checkForLeaveFeedback()
        }
    }
}
