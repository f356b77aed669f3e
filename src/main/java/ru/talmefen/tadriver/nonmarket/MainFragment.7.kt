package ru.talmefen.tadriver.nonmarket

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainFragment : Fragment(), TalmefenService.TalmefenServiceCallbacks{
    private var ordersListFragment: OrdersList_Fragment? = null
    private var currentOrderFragment: CurrentOrder_Fragment? = null
    private var photoFragment: Photo_Fragment? = null
    private var settingsFragment: Settings_Fragment? = null
    private var backTimer: CountdownToZeroThread? = null
    private var currentOrdersList : MainMaterialActivity.OrdersListInterface? = null
    private var mMainMenuAdapter: DrawerMenuAdapter? = null
    private val handler: Handler = Handler(Looper.getMainLooper())
    private var isGPSTurnedOn = true
    private lateinit var gpsIndicatorReset: Runnable
    private var alert: AlertDialog? = null
    private fun showDriversServicesDialog(msg: Any, act: MainMaterialActivity) {
        try {
            val receivedString: String

            // The payload is a URL-encoded JSON array; it is decoded as UTF-8 before parsing.
            receivedString = URLDecoder.decode(msg as String, "UTF-8")
            val jsonArray = JSONArray(receivedString)
            val driverServices = ArrayList<DriverService>()
            run {
                var i = 0
                val len = jsonArray.length()
                while (i < len) {
                    val jsonObj = jsonArray[i]
                    val objToCheck = jsonObj as JSONObject
                    // Entries missing any of id, type, duration or price are skipped, not
                    // rejected.
                    if (objToCheck.has("id") && objToCheck.has("type") && objToCheck.has("duration") && objToCheck.has(
                            "price"
                        )
                    ) {
                        val id = objToCheck.optInt("id")
                        val type = objToCheck.optString("type")
                        // Duration arrives as a string. A non-numeric value throws
                        // NumberFormatException, a subclass of IllegalArgumentException caught
                        // below, so one bad entry drops the whole dialog.
                        val duration = objToCheck.optString("duration").toFloat()
                        val price = objToCheck.optString("price")
                        driverServices.add(
                            DriverService(
                                id,
                                type,
                                duration,
                                price
                            )
                        )
                    }
                    i++
                }
            }
            // With no valid entries, no dialog is shown.
            if (driverServices.isNotEmpty()) {
                val units = act.talmefenService!!.getUnits()
                // The currency label comes only from the first unit; with no units it is an empty
                // string.
                val currencyStr = if (units.size > 0) getString(CommonFunctions.getCurrencyId(units[0])) else ""
                val dialog = DriversServicesDialog(driverServices, currencyStr) { selectedServiceId ->
                    if(selectedServiceId == -1){
                        Toast.makeText(requireContext(), getString(R.string.choose_service), Toast.LENGTH_LONG).show()
                    } else {
                        // The callback returns a position in driverServices, not a service id, so
                        // it is mapped back here.
                        val originalServiceId = driverServices[selectedServiceId].id
                        act.talmefenService!!.buyPaidService(originalServiceId)
                    }
                }
                dialog.show(childFragmentManager, null)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    override fun onOrderStatusChange(newStatus: Int) {
        val act = activity as? MainMaterialActivity
        when {
            act != null -> {
                if (ordersListFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
                    val talmefenService = act.talmefenService
                    if (talmefenService != null) {
                        when (newStatus) {
                            // These statuses never switch to the current-order screen; all others
                            // do so only once boarding_time is set.
                            5, 100, 101, 7 -> {}
                            else -> {
                                val order = talmefenService.getCurrentOrder()
                                if(order != null && order.boarding_time != 0L) {
                                    showCurrentOrder(order.id)
                                }
                            }
                        }
                    }
                }
                // This runs independently of the branch above, so both fragments can react to one
                // status change.
                if (currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true)
                    currentOrderFragment?.orderStatusChanged(newStatus)
            }
        }
    }

    override fun onIdleWaitingThreshold(seconds_left: Int) {
        if (currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
            currentOrderFragment?.onIdleTimer(activity as MainMaterialActivity, seconds_left)
        }
    }

    override fun onDistanceUpdate(distance: Float, lastOkLocation: Location?, speed: Int, source: String?) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            if (source == "GPS" && lastOkLocation != null) {
                binding.headView.accuracyStr.text = lastOkLocation.accuracy.toInt().toString()
                // The accuracy text is tinted with a packed ARGB int.
                binding.headView.accuracyStr.setTextColor(-16761054)
                // Removing before posting restarts the 200 ms delay, so gpsIndicatorReset only
                // runs 200 ms after the last GPS fix.
                handler.removeCallbacks(gpsIndicatorReset)
                handler.postDelayed(gpsIndicatorReset, 200)
            }

            currentOrdersList?.let {
                if (it.isActive)
                    it.distanceUpdated(activity as MainMaterialActivity, lastOkLocation)
            }

            if (currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
                currentOrderFragment?.updateMap(activity as MainMaterialActivity, null)
            }
        }
    }

    override fun onUnreadMessagesChanged(count: Int) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            return
        }
        mMainMenuAdapter?.setUnreadCount(count)
        mMainMenuAdapter?.notifyDataSetChanged()

        // Clearing any pending blink first keeps repeated calls from stacking blink callbacks.
        handler.removeCallbacks(blinkNewMessageIcon)
        if (count > 0) {
            handler.postDelayed(blinkNewMessageIcon, 500)
            binding.headView.vNewMessageContainer.visibility = View.VISIBLE
        } else {
            handler.postDelayed({
                binding.headView.vNewMessageContainer.visibility = View.GONE
            }, 200)
        }
    }

    override fun onGPSStatusChanged(isEnabled: Boolean, mockDetected: Boolean) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            return
        }
        // A mocked location counts as GPS being off, even when the provider is enabled.
        isGPSTurnedOn = isEnabled && !mockDetected

        if (mockDetected && currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
            // A mock detected while the current order is shown closes that screen.
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        if (ordersListFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
            onOrdersListChanged()
            // The mock branch hides the enable-GPS button, since turning GPS on would not clear
            // this state.
            if (mockDetected) {
                ordersListFragment!!.tvGPSError.setText(R.string.mock_detected)
                ordersListFragment!!.enableGPS.visibility = View.GONE
                ordersListFragment!!.gpsDisabledLayout.visibility = View.VISIBLE
                ordersListFragment!!.switchTab(-1)
                ordersListFragment!!.filterGroup.visibility = View.GONE
                ordersListFragment!!.fabCurbAndBusy.hide()
            } else {
                ordersListFragment!!.gpsDisabledLayout.visibility = if (isEnabled) View.GONE else View.VISIBLE
                ordersListFragment!!.enableGPS.visibility = View.VISIBLE
                ordersListFragment!!.tvGPSError.setText(R.string.gps_disabled_error)
                ordersListFragment!!.filterGroup.visibility = if (isEnabled) View.VISIBLE else View.GONE

                if (isEnabled) {
                    ordersListFragment!!.filterToggleGroup.check(R.id.filterNew)
                    // currentTab == -1 means no tab is selected, which switchTab(-1) sets whenever
                    // GPS is unusable. Default filtering is restored only in that case.
                    if (ordersListFragment!!.currentTab == -1) {
                        ordersListFragment!!.switchDefaultFilteringMode()
                        ordersListFragment!!.showWaitButton()
                    }
                } else {
                    ordersListFragment!!.switchTab(-1)
                    ordersListFragment!!.fabCurbAndBusy.hide()
                }
            }
            val act = activity as MainMaterialActivity
            val talmefenService = act.talmefenService
            if (talmefenService != null) {
                // This uses isGPSTurnedOn rather than isEnabled, so a mock also blocks permit
                // waiting.
                ordersListFragment!!.togglePermitsWaiting(talmefenService.isPermitsWaitingForConfirmation, isGPSTurnedOn)
            }
            if (ordersListFragment!!.isMapEnabled)
                ordersListFragment!!.drawMapOverlay()
        }
    }

    override fun onNewOrderDialogWillBeShown() {
        if (currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
            currentOrderFragment?.newOrderDialogWillBeShown = true
        }
    }

    override fun onCarsListChanged(current_car_id: Long) {
        val act = activity as? MainMaterialActivity
        if(act != null) {
            val talmefenService = act.talmefenService
            if(talmefenService != null) {
                val carList = talmefenService.getCarList()
                for (info in carList) {
                    // Every matching car is written to the header, so with duplicate ids the last
                    // match wins.
                    if(info.id == current_car_id) {
                        binding.driverInfo.tvCarNumber.setText(info.nomer)
                        binding.driverInfo.tvCarInfo.setText(info.marka + " " + info.model)
                    }
                }
            }
        }
    }

    override fun onOrderChanged(changed_order: Order?) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            return
        }
        currentOrdersList?.let {
            if (it.isActive && changed_order != null)
                it.orderChanged(changed_order)
        }
    }

    override fun onWaitingForReceipt() {
        if (currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true)
            currentOrderFragment?.waitingForReceipt()
    }

    override fun onStopWaitingForReceipt() {
        if (currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
            currentOrderFragment?.stopWaitingForReceipt()
        }
    }

    override fun onReceipt(info: String?) {
        if (currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true)
            currentOrderFragment?.onReceipt(info)
    }

    override fun onWorkingStatusChanged(status: WorkingStatus) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            return
        }
        if (ordersListFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
            ordersListFragment?.switchWorkingStatus()
        }
    }

    fun onPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        val act = activity as MainMaterialActivity

        // Codes 6, 7 and 300 go to settings and 8 to the photo screen. Each is forwarded only
        // while that fragment is started.
        when (requestCode) {
            6, 7, 300 -> {
                if (settingsFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true)
                    settingsFragment?.onRequestPermissionResult(
                        act,
                        requestCode,
                        grantResults
                    )
            }
            8 -> {
                if (photoFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
                    // Only the first result is checked for request 8.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        photoFragment?.initPreview()
                    }
                }
            }
        }

        val missingPermissions : ArrayList<String> = arrayListOf()
        var msg = StringBuilder()
        // Results are scanned for every request code, so location and storage grants are handled
        // whatever request produced them.
        for (i in permissions.indices) {
            if (permissions[i] == Manifest.permission.ACCESS_FINE_LOCATION) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // A granted fine-location permission restarts the service.
                    act.restartService()
                } else {
                    msg.append(getString(R.string.gps_permission_denied_message))
                    missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            }
            if (permissions[i] == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                // A granted storage permission restarts the activity with the saved login,
                // password and IP.
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) { //permitted. Restart activity
                    val IPName = CommonFunctions.LoadIPFromSPrefs(act.sPref)
                    CommonFunctions.restartActivity(
                        act, act.sPref.getString("login", ""), act.sPref
                            .getString("password", ""), act.inKioskMode,
                        IPName
                    )
                } else {
                    // Denial messages are joined with newlines.
                    if (msg.isNotEmpty())
                        msg.append("\n")
                    msg.append(getString(R.string.write_external_storage_denied_message))
                    missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
        }
        // Any earlier alert is dismissed first, so only one permission dialog is visible at a
        // time.
        if (missingPermissions.size > 0) {
            alert?.dismiss()
            alert = AlertDialog.Builder(requireContext())
                .setTitle(resources.getString(R.string.permissions_missing_title))
                .setMessage(msg.append(getString(R.string.request_permission_again)).toString())
                .setPositiveButton(R.string.yes) { _, _ ->
                    ActivityCompat.requestPermissions(
                        act,
                        missingPermissions.toArray(arrayOfNulls(0)),
                        9
                    )
                }
                .setNeutralButton(R.string.cancel) { _, _ ->
                    if (!ExternalTaxometer.canBeShown(act)) {
                        val IPName = CommonFunctions.LoadIPFromSPrefs(act.sPref)
                        CommonFunctions.showServiceDialog(
                            act,
                            act.sPref.getString("login", ""),
                            act.sPref.getString("password", ""),
                            IPName,
                            23, null
                        )
                    }
                }
                .create()
            // The dialog must be answered with a button. Touching outside does not dismiss it.
            alert!!.setCanceledOnTouchOutside(false)
            alert!!.show()
        }
    }

    fun showBackTimer(timeout: Long) {
        // The up arrow is hidden while the countdown runs.
        val actionBar = (activity as MainMaterialActivity?)!!.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(false)
        binding.headView.tvBackTimer.visibility = View.VISIBLE
        // The starting value is shown before the first tick.
        binding.headView.tvBackTimer.text = timeout.toString()
        backTimer = CountdownToZeroThread(timeout, object : CountdownToZeroThread.Callback {
            override fun tick(value: Long) {
                binding.headView.tvBackTimer.text = value.toString()
            }

            override fun finish() {
                // When the countdown ends, the timer view's own click handler runs as if it were
                // tapped.
                binding.headView.tvBackTimer.callOnClick()
                backTimer = null
            }
        })
        backTimer!!.start()
    }

}
