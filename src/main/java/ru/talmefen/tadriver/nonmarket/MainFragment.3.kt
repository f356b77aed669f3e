package ru.talmefen.tadriver.nonmarket

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.util.Locale
import ru.talmefen.tadriver.nonmarket.databinding.ChooseCarDialogBinding
import ru.talmefen.tadriver.nonmarket.databinding.UnitsListBinding

/**
 * Main screen actions. Every dialog it opens goes through the single alert field, and each one
 * first dismisses the previous, so at most one of these dialogs is open at a time.
 */
class MainFragment : Fragment(), TalmefenService.TalmefenServiceCallbacks {

    private var currentOrdersList: MainMaterialActivity.OrdersListInterface? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The dialog currently open from this fragment. It is replaced, never stacked, and the next
     * dialog dismisses it.
     */
    private var alert: AlertDialog? = null

    fun setCurrentOrdersList(delegate: MainMaterialActivity.OrdersListInterface) {
        this.currentOrdersList = delegate
    }

    private fun showNoServerConnectionDialog(context: Context) {
        alert?.dismiss()
        alert = AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.no_server_connection))
                .setNegativeButton(getString(R.string.close), null)
                .create()
        alert?.show()
    }

    private fun rechargeAccount() {
        val activity = requireActivity() as MainMaterialActivity
        val talmefenService = activity.talmefenService
        // The dialog appears only when the service is null. If the service exists but isConnected
        // is false, the request is dropped with no message.
        if (talmefenService != null) {
            if (talmefenService.isConnected) {
                talmefenService.sendMessage("get_payment_announce")
            }
        } else {
            showNoServerConnectionDialog(activity)
        }
    }

    private fun buyShift() {
        val activity = activity as MainMaterialActivity
        val talmefenService = activity.talmefenService
        if (talmefenService != null) {
            if (talmefenService.isConnected) {
                talmefenService.sendMessage("get_shifts_variants")
            }
        } else {
            showNoServerConnectionDialog(activity)
        }
    }

    /**
     * Does nothing if the activity, service or payout provider is null. Payout options are
     * refreshed before the fragment is shown with the current balance.
     */
    private fun withdrawMoney() {
        (activity as MainMaterialActivity?)?.talmefenService?.let { service ->
            service.payoutProvider?.let { provider ->
                service.updatePayoutOptions()
                showWithdrawMoneyFragment(provider, service.balance)
            }
        }
    }

    private fun showConnectFriendVariants() {
        val activity = activity as MainMaterialActivity
        val talmefenService = activity.talmefenService
        if (talmefenService != null) {
            if (talmefenService.isConnected) {
                talmefenService.sendMessage("get_connect_friend_variants")
            }
        } else {
            showNoServerConnectionDialog(activity)
        }
    }

    private fun chooseCar() {
        val mainActivity = activity as MainMaterialActivity
        val talmefenService = mainActivity.talmefenService

        if (talmefenService == null) {
            showNoServerConnectionDialog(mainActivity)
            return
        }
        val activeCarId = talmefenService.getCurrentCarId()
        // A car id of 0 is handled like a missing service, and the car list is not opened.
        if (activeCarId == 0) {
            showNoServerConnectionDialog(mainActivity)
            return
        }
        val carsList = talmefenService.carList
        val context: Context = mainActivity
        val inflater = LayoutInflater.from(context) ?: return

        val dialogBinding: ChooseCarDialogBinding = ChooseCarDialogBinding.inflate(inflater, null, false)

        val adapter: ArrayAdapter<TalmefenService.CarInfo> =
            ArrayAdapter(mainActivity, android.R.layout.simple_list_item_1, carsList)
        dialogBinding.lvCars.adapter = adapter
        // Falls back to the first row when the active car is not in the list.
        var activeCarItemPosition = 0
        for (i in carsList.indices) {
            if (carsList[i].id == activeCarId) {
                activeCarItemPosition = i
                break
            }
        }
        val fCarItemPosition = activeCarItemPosition
        // Deferred by 200 ms so the list has laid out its rows before the selection and highlight
        // are applied.
        handler.postDelayed({
            dialogBinding.lvCars.setSelection(fCarItemPosition)
            val v = dialogBinding.lvCars.getChildAt(fCarItemPosition)
            v.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.colorAccent))
        }, 200)

        dialogBinding.lvCars.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            if (mainActivity.talmefenService != null) {
                val carInfo: TalmefenService.CarInfo = dialogBinding.lvCars.getItemAtPosition(position) as TalmefenService.CarInfo
                // Tapping the already active car does nothing and leaves the dialog open.
                if (carInfo.id != activeCarId) {
                    mainActivity.talmefenService?.chooseCar(carInfo.id)
                    alert?.dismiss()
                }
            }
        }

        alert?.dismiss()
        alert = AlertDialog.Builder(context)
            .setTitle(R.string.choose_car)
            .setView(dialogBinding.root)
            .setNeutralButton(R.string.cancel, null)
            .create()
        alert?.show()
    }

    private fun exitApp() {
        alert?.dismiss()
        // The activity's exit dialog is kept in alert so the next dialog dismisses it.
        alert = (activity as MainMaterialActivity).exitApp()
    }

    private fun logout() {
        (activity as? MainMaterialActivity)?.logout()
    }

    /**
     * Builds the confirmation text. Only non-zero rates are listed. When zonal_grid_id > 0, the
     * grid description replaces the plain tariff header.
     */
    private fun getTariffDescription(bordurTarif: Tarif, bordurTarifUnit: TAUnit): String {
        var tarif_description = getString(R.string.start_curb_order_quest) + "\n\t"
        val currency = getString(CommonFunctions.getCurrencyId(bordurTarifUnit))
        val min = getString(R.string.min)
        val km = getString(R.string.km)

        tarif_description += if (bordurTarif.zonal_grid_id > 0) {
            getString(R.string.curb_tariff_grids_description)
        } else {
            getString(R.string.tarif) + ":\n"
        }

        if (!bordurTarif.tarif_landing.isZero()) {
            tarif_description += "\t ${getString(R.string.landing3)} - ${bordurTarif.tarif_landing.toString()} $currency\n"
        }
        if (!bordurTarif.tarif_time.isZero()) {
            tarif_description += "\t ${getString(R.string.trip_time3)} - ${bordurTarif.tarif_time.toString()} $currency/$min\n"
        }
        if (!bordurTarif.tarif_time_suburb.isZero()) {
            tarif_description += "\t ${getString(R.string.trip_time_suburb)} - ${bordurTarif.tarif_time_suburb.toString()} $currency/$min\n"
        }
        // When a suburb distance rate exists, the city rate is labelled as in-city. Otherwise it
        // is shown as the only distance rate.
        if (!bordurTarif.tarif_distance_suburb.isZero()) {
            if (!bordurTarif.tarif_distance.isZero()) {
                tarif_description += "\t ${getString(R.string.in_city3)} - ${bordurTarif.tarif_distance.toString()} $currency/$km\n"
            }
            tarif_description += "\t ${getString(R.string.distance_suburb3)} - ${bordurTarif.tarif_distance_suburb.toString()} $currency/$km\n"
        } else if (!bordurTarif.tarif_distance.isZero()) {
            tarif_description += "\t ${getString(R.string.distance3)} - ${bordurTarif.tarif_distance.toString()} $currency/$km\n"
        }
        if (!bordurTarif.tarif_waiting.isZero()) {
            tarif_description += "\t ${getString(R.string.waiting3)} - ${bordurTarif.tarif_waiting.toString()} $currency/$min\n"
        }

        if (bordurTarif.free_distance > 0) {
            // Two decimals in the default locale, so 1.5 prints as "1.50", or "1,50" in
            // comma-decimal locales.
            tarif_description += "\t " + getString(R.string.free_distance) + " - " + String.format(Locale.getDefault(), "%.2f", bordurTarif.free_distance) + " " + km + "\n"
        }
        // Which free-time lines appear depends on freeTimeType. Any other type adds none.
        if (bordurTarif.freeTimeType == Tarif.FreeTimeType.TotalTime) {
            if (bordurTarif.free_total_time > 0) {
                // timeToStr receives the value times 60, so 5 is passed as 300.
                tarif_description += "\t ${getString(R.string.free_total_time)} - ${Tarif.timeToStr((bordurTarif.free_total_time * 60).toLong())} $min\n"
            }
        } else if (bordurTarif.freeTimeType == Tarif.FreeTimeType.TripAndWaiting) {
            if (bordurTarif.free_trip_time > 0) {
                tarif_description += "\t ${getString(R.string.free_trip_time)} - ${Tarif.timeToStr((bordurTarif.free_trip_time * 60).toLong())} $min\n"
            }
            if (bordurTarif.free_waiting_after_start > 0) {
                tarif_description += "\t ${getString(R.string.free_waiting)} - ${Tarif.timeToStr((bordurTarif.free_waiting_after_start * 60).toLong())} $min\n"
            }
        }
        return tarif_description
    }

    /**
     * Throws if talmefenService is null, because of the !! dereferences.
     */
    private fun startBordurOrder() {
        val mainActivity = activity as MainMaterialActivity
        val bordurUnits = mainActivity.talmefenService!!.bordurUnits
        var ordersCount = 0
        for (order in mainActivity.talmefenService!!.currentOrders) {
            // Any order with status >= 2 other than 7 blocks a new curb order outright, before
            // units are even listed.
            if (order.status >= 2 && order.status != 7) {
                alert?.dismiss()
                alert = AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.forbidden)
                    .setMessage(R.string.unfinished_order_str)
                    .setCancelable(false)
                    .setNegativeButton(R.string.close, null)
                    .create()
                alert?.show()
                return
            }
            // Counts orders with a positive status and no order_time. This count is later checked
            // against each unit's per-driver limit.
            if (order.status > 0 && order.order_time == 0L) {
                ordersCount++
            }
        }

        // More than one unit shows a picker, exactly one goes straight to confirmation, and none
        // shows a notice.
        if (bordurUnits.size > 1) {
            // A copy, so click positions index the same list the adapter shows and
            // confirmBordurOrderUnit receives.
            val bordur_tarifs = ArrayList(bordurUnits)
            val inflater = layoutInflater
            val dialogBinding: UnitsListBinding = UnitsListBinding.inflate(inflater, null, false)
            val unitsListView = dialogBinding.unitsListView
            unitsListView.adapter = ArrayAdapter(mainActivity, R.layout.unit_row, bordur_tarifs.toTypedArray())
            // согласие с условиями бордюрки
            val fragment = this
            unitsListView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                val talmefenService1 = mainActivity.talmefenService
                if (talmefenService1 != null) {
                    val order_tarif_unit = bordur_tarifs[position]
                    val tarif = talmefenService1.getBordurTarif(order_tarif_unit!!.id)
                    if (tarif != null) {
                        val tarif_description = getTariffDescription(tarif, order_tarif_unit)
                        val bordur_accounting = order_tarif_unit.bordur_accounting
                        // The limit belongs to the chosen unit. For example, a limit of 1 and one
                        // counted order means the driver is refused.
                        if (ordersCount >= order_tarif_unit.max_current_orders_per_driver) {
                            alert?.dismiss()
                            alert = AlertDialog.Builder(mainActivity)
                                .setTitle(R.string.forbidden)
                                .setMessage(R.string.unfinished_order_str)
                                .setCancelable(false)
                                .setNegativeButton(R.string.close, null)
                                .create()
                            alert?.show()
                            return@OnItemClickListener
                        }
                        alert?.dismiss()
                        alert = AlertDialog.Builder(mainActivity)
                            .setTitle(R.string.confirm)
                            .setMessage(tarif_description)
                            .setPositiveButton(R.string.yes2) { dialog, which ->
                                confirmBordurOrderUnit(fragment, bordur_accounting, mainActivity, talmefenService1,
                                    tarif, bordur_tarifs, position, dialog, which)
                            }
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                        alert?.show()
                    }
                }
            }
            alert?.dismiss()
            alert = AlertDialog.Builder(mainActivity)
                .setTitle(resources.getString(R.string.select_unit))
                .setView(dialogBinding.root)
                .setCancelable(false)
                .setNegativeButton(R.string.close, null)
                .create()
            alert?.show()
        } else if (bordurUnits.size > 0) {
            val talmefenService = mainActivity.talmefenService
            if (talmefenService != null) {
                val order_tarif_unit = bordurUnits[0]
                val tarif = talmefenService.getBordurTarif(order_tarif_unit!!.id)
                if (tarif != null) {
                    val tarif_description = getTariffDescription(tarif, order_tarif_unit)
                    val bordur_accounting = order_tarif_unit.bordur_accounting
                    if (ordersCount >= order_tarif_unit.max_current_orders_per_driver) {
                        alert?.dismiss()
                        alert = AlertDialog.Builder(mainActivity)
                            .setTitle(R.string.forbidden)
                            .setMessage(R.string.unfinished_order_str)
                            .setCancelable(false)
                            .setNegativeButton(R.string.close, null)
                            .create()
                        alert?.show()
                        return
                    }
                    alert?.dismiss()
                    alert = AlertDialog.Builder(mainActivity)
                        .setTitle(R.string.confirm)
                        .setMessage(tarif_description)
                        .setPositiveButton(R.string.yes2) { dialog, which ->
                            confirmBordurOrderSingle(
                                this, bordur_accounting, mainActivity, tarif, bordurUnits, talmefenService, dialog, which
                            )
                        }
                        .setNeutralButton(R.string.cancel, null)
                        .create()
                    alert?.show()
                }
            }
        } else {
            alert?.dismiss()
            alert = AlertDialog.Builder(mainActivity)
                .setMessage(R.string.no_bordur_tariffs)
                .setNegativeButton(R.string.close, null)
                .create()
            alert?.show()
        }
    }
}
