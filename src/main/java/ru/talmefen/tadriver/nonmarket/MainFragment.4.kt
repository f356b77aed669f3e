package ru.talmefen.tadriver.nonmarket

import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle

class MainFragment : Fragment(), TalmefenService.TalmefenServiceCallbacks {

    /**
     * Bound to the main looper, so delayed callbacks touch fragments on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var chatFragment: Chat_Fragment? = null
    private var currentOrdersList: MainMaterialActivity.OrdersListInterface? = null
    private var feedbackFragment: Feedback_Fragment? = null
    private var historyFragment: HistoryFragment? = null
    private var mDrawerToggle: ActionBarDrawerToggle? = null
    private var mMainMenuAdapter: DrawerMenuAdapter? = null
    private var ordersListFragment: OrdersList_Fragment? = null
    private var photoFragment: Photo_Fragment? = null
    private var ratingFragment: Rating_Fragment? = null
    private var settingsFragment: Settings_Fragment? = null

    /**
     * Starts a street-hail order with the given tariff and unit. The order is added, made current
     * and saved before it is shown and reported.
     */
    private fun bordurOrderConfirmed(
        mainFragment: MainFragment, with_serial_gps: Boolean, act: MainMaterialActivity, talmefenService: TalmefenService,
        bordur_tarif: Tarif, unitsArray: ArrayList<*>, tawh: Int, dialog: DialogInterface, which: Int
    ) {
        mainFragment.ordersListFragment?.run {
            if (isAdded) {
                bordurOrderStarted()
            }
        }
        if (mainFragment.ordersListFragment != null && mainFragment.ordersListFragment!!.isAdded) {
            mainFragment.ordersListFragment!!.bordurOrderStarted()
        }
        val order = Order()
        //Формируем driver_order_id
        if (with_serial_gps) {
            order.driver_order_id = HttpFunctions.getHash(
                "SHA-1",
                act.sPref.getString("login", "") + System.currentTimeMillis()
            )
        }
        order.boarding_time = 1
        order.boarding_time2 = talmefenService.timestampWithTimeCorrection
        order.boarding_time3 = order.boarding_time2
        order.status = 3
        order.tarif = bordur_tarif
        // Throws if tawh is outside unitsArray. The alert variant falls back to a placeholder unit
        // instead.
        order.unit = unitsArray[tawh] as TAUnit
        order.addresses.add(Address("С бордюра", 0, 0L))
        order.freeDistanceLeft = bordur_tarif.free_distance
        order.zonal_tariff_id = bordur_tarif.zonal_grid_id
        order.zonal_tariff_timestamp = bordur_tarif.zonal_tariff_timestamp
        order.grid_deduct_from_second_trip = bordur_tarif.grid_deduct_from_second_trip
        order.isFirstCoordinates = true
        talmefenService.addCurrentOrder(order)
        talmefenService.setNewCurrentOrder()
        talmefenService.saveCurrentOrders()
        // The grid tariff is fetched only for a nonzero zonal grid id, keyed by the new
        // driver_order_id.
        if (bordur_tarif.zonal_grid_id != 0L) {
            talmefenService.gridTariffManager.getTariff(order.driver_order_id, bordur_tarif.zonal_grid_id, bordur_tarif.zonal_tariff_timestamp)
        }
        mainFragment.showCurrentOrder(0)
        var message: String
        // With serial GPS the full command is queued in the database and also sent. Otherwise a
        // bare "busy" is only sent.
        if (with_serial_gps) {
            //Отправляем driver_order_id на сервер
            message = "busy " + bordur_tarif.unit_id + " " + bordur_tarif.id + " " + bordur_tarif.specialZonesId + " " + talmefenService.timestampWithTimeCorrection + " " + order.driver_order_id
            DBAdapter(act as Context?).insertCommand(message)
        } else {
            message = "busy"
        }
        talmefenService.sendMessage(message)
    }

    private fun bordurOrderAlertConfirmed(
        mainFragment: MainFragment, with_serial_gps: Boolean, act: MainMaterialActivity, bordur_tarif: Tarif,
        units_array: ArrayList<*>, talmefenService: TalmefenService, dialog: DialogInterface, which: Int
    ) {
        mainFragment.ordersListFragment?.run {
            if (isAdded) {
                bordurOrderStarted()
            }
        }
        // Requires the alert to exist; alert!! throws when it is null.
        mainFragment.alert!!.dismiss()
        val order = Order()
        //Формируем driver_order_id
        if (with_serial_gps) {
            order.driver_order_id = HttpFunctions.getHash(
                "SHA-1",
                act.sPref.getString("login", "") + System.currentTimeMillis()
            )
        }
        order.boarding_time = 1
        // Boarding times here use the device clock in seconds. The message below carries the
        // corrected timestamp.
        order.boarding_time2 = System.currentTimeMillis() / 1000
        order.boarding_time3 = System.currentTimeMillis() / 1000
        order.status = 3
        order.tarif = bordur_tarif
        order.addresses.add(Address("С бордюра", 0, 0L))
        // An empty units list falls back to TAUnit(0, "").
        if (units_array.size > 0) {
            order.unit = units_array[0] as TAUnit
        } else {
            order.unit = TAUnit(0, "")
        }
        order.freeDistanceLeft = bordur_tarif.free_distance
        order.zonal_tariff_id = bordur_tarif.zonal_grid_id
        order.zonal_tariff_timestamp = bordur_tarif.zonal_tariff_timestamp
        order.grid_deduct_from_second_trip = bordur_tarif.grid_deduct_from_second_trip
        order.isFirstCoordinates = true
        talmefenService.addCurrentOrder(order)
        talmefenService.setNewCurrentOrder()
        talmefenService.saveCurrentOrders()
        if (bordur_tarif.zonal_grid_id != 0L) {
            talmefenService.gridTariffManager.getTariff(order.driver_order_id, bordur_tarif.zonal_grid_id, bordur_tarif.zonal_tariff_timestamp)
        }
        mainFragment.showCurrentOrder(0)
        //Отправляем driver_order_id на сервер
        val message =
            "busy " + bordur_tarif.unit_id + " " + bordur_tarif.id + " " + bordur_tarif.specialZonesId + " " + talmefenService.timestampWithTimeCorrection + " " + order.driver_order_id
        // Unlike bordurOrderConfirmed, this path always queues the full command, whatever
        // with_serial_gps is.
        DBAdapter(act as Context?).insertCommand(message)
        talmefenService.sendMessage(message)
    }

    var currentOrderFragment: CurrentOrder_Fragment? = null
        private set

    /**
     * Trims the child back stack to its root entry, then replaces frameMain. At most the root and
     * this order stay stacked.
     */
    fun showCurrentOrder(order_id: Long) {
        val currentOrderFragment = CurrentOrder_Fragment()
        this.currentOrderFragment = currentOrderFragment
        currentOrderFragment.setOrderId(order_id)

        // The drawer indicator stays off while an order is shown; showOrdersList turns it back on.
        mDrawerToggle?.isDrawerIndicatorEnabled = false
        val fm = childFragmentManager
        var stackEntryCount = fm.backStackEntryCount
        while (stackEntryCount > 1) {
            fm.popBackStack()
            --stackEntryCount
        }
        val act = activity as MainMaterialActivity
        act.run {
            talmefenService ?.hideExternalTaxometer()
        }
        fm.beginTransaction()
            .replace(R.id.frameMain, currentOrderFragment)
            .addToBackStack(CurrentOrder_Fragment.STACK_NAME)
            .commit()
    }

    /**
     * Saves the order id only while the current-order fragment is at least STARTED.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            outState.putBoolean("CurrentOrderShown", true)
            outState.putLong("CurrentOrderId", currentOrderFragment!!.orderId)
        }
    }

    private var alert: AlertDialog? = null
    /**
     * Returns without a dialog if the package info cannot be read. With no service bound, no β
     * suffix is added.
     */
    private fun showAbout() {
        val act = activity as MainMaterialActivity
        act.apply {
            val pInfo: PackageInfo
            pInfo = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L))
                } else {
                    packageManager.getPackageInfo(packageName, 0)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                return
            }
            var exp = ""
            if (talmefenService?.playMarketMode == false) {
                exp = "β"
            }
            val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toString() else pInfo.versionCode.toString()
                // Dismisses any earlier dialog so repeated calls never stack dialogs.
                alert?.dismiss()
                alert = AlertDialog.Builder(this as Context)
                    .setTitle(R.string.about)
                    .setMessage("${getString(R.string.about_str1)} $version${exp} ${getString(R.string.about_str2)}")
                    .setNeutralButton(resources.getString(R.string.close), null)
                    .create()
                alert?.show()
            }

    }

    /**
     * Does nothing unless attached to a MainMaterialActivity. A pending photo request takes
     * precedence over notifying the other fragments.
     */
    fun onServiceConnected(talmefenService: TalmefenService) {
        val act = activity
        val mainAct = if (act is MainMaterialActivity) act else null
        mainAct?.apply {
            checkForUpdates()

            if (talmefenService.needToStartPhotoActivity) {
                showPhotoFragment()
            } else {
                // Only fragments that are at least STARTED are notified.
                if (ordersListFragment ?.lifecycle ?.currentState ?.isAtLeast(Lifecycle.State.STARTED) == true) {
                    ordersListFragment?.onServiceConnected(mainAct)
                }

                if (currentOrderFragment ?.lifecycle ?.currentState ?.isAtLeast(Lifecycle.State.STARTED) == true) {
                    currentOrderFragment?.onServiceConnected(mainAct)
                }

                if (chatFragment ?.lifecycle ?.currentState ?.isAtLeast(Lifecycle.State.STARTED) == true) {
                    chatFragment?.onServiceConnected(mainAct)
                }

                if (settingsFragment ?.lifecycle ?.currentState ?.isAtLeast(Lifecycle.State.STARTED) == true) {
                    settingsFragment?.onServiceConnected()
                }

                if (ratingFragment ?.lifecycle ?.currentState ?.isAtLeast(Lifecycle.State.STARTED) == true) {
                    ratingFragment?.onServiceConnected(mainAct)
                }

                if (photoFragment ?.lifecycle ?.currentState ?.isAtLeast(Lifecycle.State.STARTED) == true) {
                    photoFragment?.onServiceConnected(mainAct)
                }
            }

            // A car id of 0 means no car is selected.
            if (talmefenService.currentCarId != 0L) onCarsListChanged(talmefenService.currentCarId)

            val driverTitle = talmefenService.driverTitle
            val defaultLogin = sPref.getString("login", "") ?: ""
            val loginName = if (driverTitle.isEmpty()) defaultLogin else driverTitle

            binding.driverInfo.tvDriverLogin.text = loginName

            talmefenService.refreshUnreadCount()
            mMainMenuAdapter ?.setAlarmEnabled(talmefenService.alarmEnabled)

            binding.tvDemoMode.visibility = if (talmefenService.demoMode) View.VISIBLE else View.GONE

            // -1 marks no pending order. A stored id is shown once, then cleared.
            if (showOrderId != -1L) {
                showCurrentOrder(showOrderId)
                showOrderId = -1
            }
        }
    }

    private var showOrderId: Long = -1

    private fun checkForLeaveFeedback() {
        // No prompt during the first 60 s after the service started.
        if ((System.currentTimeMillis() - TalmefenService.serviceStartedTime) / 1000 < 60) return
        val act = activity as MainMaterialActivity
        act.apply {
            // Runs only while the orders list is active and every current order has status 7. An
            // empty list counts as complete.
            if (currentOrdersList ?.isActive() != true) return
            talmefenService ?.apply {
                var completeOrders = true
                for (order in currentOrders) {
                    if (order.status != 7) {
                        completeOrders = false
                        break
                    }
                }
                if (!completeOrders) return@apply

                val feedbackShown = sPref.getBoolean("LeaveFeedbackShown", false)
                val displayCount = sPref.getInt("LeaveFeedbackCount", 0)

                if (!feedbackShown) {
                    val ordersCount = getFinishedOrdersCount()
                    Log.d("TADRIVER", "Orders complete within 24 hours: $ordersCount")
                    // The first prompt requires at least 15 finished orders.
                    if (ordersCount < 15) return
                } else {
                    val showUntil = sPref.getLong("LeaveFeedbackUntil", 0)
                    // Returns while LeaveFeedbackUntil is more than 20 days (1,728,000 s) ahead of
                    // now.
                    if (showUntil - (20 * 24 * 3600) > System.currentTimeMillis() / 1000) return
                }

                sPref.edit {
                    putBoolean("LeaveFeedbackShown", true)
                    // The deadline is reset to now + 14 days (1,209,600 s) only while
                    // LeaveFeedbackCount is below 2.
                    if (displayCount < 2) {
                        putLong("LeaveFeedbackUntil", System.currentTimeMillis() / 1000 + (14 * 24 * 3600))
                    }
                }

                showLeaveFeedbackFragment()
            }
        }
    }

    /**
     * Children report here on resume, so these fields always hold the latest instances. Other
     * fragment types are ignored.
     */
    fun fragmentResumed(fragment: Fragment) {
        when (fragment) {
            is OrdersList_Fragment -> ordersListFragment = fragment
            is CurrentOrder_Fragment -> currentOrderFragment = fragment
            is Chat_Fragment -> chatFragment = fragment
            is HistoryFragment -> historyFragment = fragment
            is Settings_Fragment -> settingsFragment = fragment
            is Photo_Fragment -> photoFragment = fragment
            is Rating_Fragment -> ratingFragment = fragment
            is Feedback_Fragment -> feedbackFragment = fragment
        }
    }

    /**
     * Pops back to the root entry and switches to tab 1 only if the list fragment is STARTED.
     */
    fun showOrdersList() {
        val fm = childFragmentManager
        var stackEntryCount = fm.backStackEntryCount
        while (stackEntryCount > 1) {
            fm.popBackStack()
            --stackEntryCount
        }
        mDrawerToggle ?.isDrawerIndicatorEnabled = true
        ordersListFragment ?.run {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                switchTab(1)
            }
        }
    }

    fun takeOrShowOrder(orderId: Long) {
        showOrdersList()
        // The 100 ms delay lets the queued back-stack pops run first. ordersListFragment is read
        // when the callback fires.
        handler.postDelayed( {
            ordersListFragment ?.tryToTakeOrder(orderId)
        }, 100)
    }
}
