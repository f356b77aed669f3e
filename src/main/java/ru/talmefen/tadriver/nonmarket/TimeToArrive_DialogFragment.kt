/*
 * Shows one order to the driver in a non-cancelable dialog, where they choose a pickup time from
 * generated minute buttons, optionally with a mini route map and a call-recording player. The
 * companion show() sets order, callback and isClarification on a new instance before showing it.
 * onCreateDialog builds the view from SelectTimeBinding, and onStart fills the time buttons, whose
 * clicks report through BoxAdapter.Callbacks. While the dialog is open, a ROBOT working status is
 * switched to WORKING and restored on pause or dismiss. mapMode and isMapUserTouched decide
 * whether the mini map keeps redrawing itself or stays where the driver left it.
 */
package ru.talmefen.tadriver.nonmarket

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.TransitionManager
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TableRow

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import java.util.Locale

import kotlin.jvm.JvmStatic

import org.osmdroid.api.IGeoPoint
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint

import ru.talmefen.tadriver.nonmarket.databinding.SelectTimeBinding

/**
 * Has no arguments bundle: every field is set only by show(), so an instance rebuilt by the
 * framework through the default constructor has a null order and shows the empty placeholder.
 */
class TimeToArrive_DialogFragment : DialogFragment() {
    /**
     * When null, onCreateDialog returns a placeholder, and onStart and onDismiss return early.
     */
    private var order: Order? = null
    private var callback: BoxAdapter.Callbacks? = null
    /**
     * Assigned in onCreateDialog; reading binding before then throws NullPointerException, which
     * is why updatePickupDistance reads _binding instead.
     */
    private var _binding: SelectTimeBinding? = null
    val binding: SelectTimeBinding
        get() = _binding!!
    /**
     * False means the small map; toggleTakeOrderMapSize flips it after choosing the constraints.
     */
    private var isMapExpanded = false
    /**
     * True only between ACTION_DOWN and ACTION_UP/CANCEL, so scroll and zoom events caused by code
     * (animateTo, zoomToBoundingBox) do not switch the mode to OTHER.
     */
    private var isMapUserTouched = false
    /**
     * Chooses which map button is highlighted and whether drawMap is asked to fit the view (only
     * in AUTO).
     */
    private var mapMode = MapMode.AUTO
    /**
     * Captured by pauseAutotake and read by resumeAutotake to decide whether ROBOT must be
     * restored.
     */
    private var lastWorkingStatus: WorkingStatus? = null

    /**
     * Makes the time buttons call onSpecifyOrderTime instead of onConfirmOrder, and shows
     * clarificationStr.
     */
    private var isClarification = false

    /**
     * Set only when an address needs correction; releaseRecord destroys and clears it, so later
     * release calls do nothing.
     */
    private var recordDelegate: PlayRecordButtonDelegate? = null

    /**
     * Bound to the main looper, so delayed map work runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated before the order check, so binding is non-null even when the placeholder dialog
        // is returned.
        _binding = SelectTimeBinding.inflate(layoutInflater, null, false)
        if (order == null)
            return AlertDialog.Builder(requireContext()).create() // фейковая заглушка диалогового окна
        // The dialog relies on MainMaterialActivity for the theme, prefs and talmefenService. Any
        // other host gets the empty placeholder.
        val act = activity as? MainMaterialActivity ?: return AlertDialog.Builder(requireContext()).create() // фейковая заглушка диалогового окна
        // selected_schema 0 picks the day theme; any other value picks the night theme. Not
        // cancelable, so only the buttons close the dialog.
        val dialog = AlertDialog.Builder(requireContext(), if (act.selected_schema == 0) R.style.DayThemeDialog_Big else R.style.NightThemeDialog_Big)
            .setView(binding.root)
            .setCancelable(false)
            .create()
        // Takes race_id from the first address with need_correction == 1; with flags 0,1,1 the
        // second address wins and the loop stops there.
        var listenThisCallButton = false
        var race_id  = 0L
        for (i in order!!.addresses.indices) {
            if (order!!.addresses[i].need_correction == 1) {
                listenThisCallButton = true
                race_id = order!!.addresses[i].race_id
                break
            }
        }
        var _playBtnDelegate: PlayRecordButtonDelegate? = null

        if (isClarification) {
            binding.clarificationStr.visibility = View.VISIBLE
        } else {
            binding.clarificationStr.visibility = View.GONE
        }

        // A positive exchange_provider hides the timer and shows the external-order title.
        if (order!!.exchange_provider > 0) {
            binding.timerStr.visibility = View.GONE
            binding.tvExternalTitle.visibility = View.VISIBLE
        } else {
            binding.tvExternalTitle.visibility = View.GONE
        }

        // With an empty description the card keeps its layout-defined visibility.
        if (order!!.tariff_description.isNotEmpty()) {
            binding.cvTariffDescription.visibility = View.VISIBLE
            binding.tvTariffDescription.text = order!!.tariff_description
        }

        // The recording branch ignores order_time: the player loads the record for race_id from
        // the address stored in prefs, and the time table stays visible.
        if (listenThisCallButton) {
            val listenUrl = CommonFunctions.LoadIPFromSPrefs(act.sPref)
            _playBtnDelegate = PlayRecordButtonDelegate(binding.ibListen, binding.tvRecordTimer, binding.pbLoadRecording, binding.clTakeOrder, listenUrl, act)
            recordDelegate = _playBtnDelegate
            _playBtnDelegate.setRecord(race_id, true)
            _playBtnDelegate.loadRecord()
            binding.ibListen.show()
            binding.pbLoadRecording.visibility = View.VISIBLE
            binding.tvRecordTimer.visibility = View.VISIBLE
            CommonFunctions.boldTextView(binding.tvTitle, act.selected_schema)
            binding.tvTitle.text = act.resources.getString(R.string.how_much_time_str)
            binding.timeVariantsTable.visibility = View.VISIBLE
        } else {
            // A deferred order (order_time > 0) gets a white title on the theme's
            // deferredBackground colour and hides the time table, leaving the take_order button
            // set below as the way to accept.
            if (order!!.order_time > 0) {
                binding.tvTitle.setTextColor(Color.WHITE)
                val typedValue = TypedValue()
                act.theme.resolveAttribute(R.attr.deferredBackground, typedValue, true)
                val deferredBackgroundColor = typedValue.data
                binding.tvTitle.setTextColor(Color.WHITE)
                binding.tvTitle.setBackgroundColor(deferredBackgroundColor)
                binding.tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_watch_later, 0,0,0)
                binding.tvTitle.text = act.getString(R.string.defferred_order_title, CommonFunctions.getOrderTimeStr(order!!.order_time, order!!.timeZoneOffset, Locale.getDefault()))
                binding.timeVariantsTable.visibility = View.GONE
            } else {
                binding.tvTitle.text = act.resources.getString(R.string.how_much_time_str)
                binding.timeVariantsTable.visibility = View.VISIBLE
                CommonFunctions.boldTextView(binding.tvTitle, act.selected_schema)
            }
        }
        // Shared layout params passed to generateAddressesList for the address rows.
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        // The exact distance is used only if it was updated less than 30000 ms ago. For example,
        // at 12 s it is shown in green, and at 45 s distance_to_get (divided by 1000) is shown in
        // amber as an approximate figure.
        if (order!!.pickup_distance > 0 && System.currentTimeMillis() - order!!.pickup_distance_update_time < 30000) {
            updatePickupDistance(order!!.pickup_distance)
        } else if (order!!.distance_to_get > 0){
            binding.tvPickupDistance.text = getString(R.string.order_distance_approx, order!!.distance_to_get / 1000)
            binding.tvPickupDistance.setTextColor(Color.rgb(219, 167, 44))
            binding.tvPickupDistance.visibility = View.VISIBLE
        } else {
            binding.tvPickupDistance.visibility = View.GONE
        }

        CommonFunctions.generateAddressesList(order!!, act.selected_schema, binding.llAddresses, lp, layoutInflater, null)

        //проверка, если нет координат хотя бы одного из адресов, то не рисуем маленькую карту
        var hasCoordinates = false
        // The map needs more than one address, each with a non-zero lat and lon. A single-address
        // order never shows it, and the stale-distance refresh below is requested only inside this
        // branch.
        if (order!!.addresses.size > 1) {
            hasCoordinates = true
            for (address in order!!.addresses) {
                if (address.lon == 0.0 || address.lat == 0.0) {
                    hasCoordinates = false
                    break
                }
            }
            // Asks the service to recompute the distance when the stored value is 30 s old or
            // older.
            if(System.currentTimeMillis() - order!!.pickup_distance_update_time >= 30000)
                act.talmefenService?.updatePickupDistance(order!!)
        }

        // Without a map, svMain takes the freed space: in landscape its start margin is removed
        // and it fills the width, in portrait its top margin is removed and it fills the height.
        if (!hasCoordinates) {
            binding.miniMap.visibility = View.GONE
            binding.bEnlargeMap.visibility = View.GONE
            val params = binding.svMain.layoutParams as ConstraintLayout.LayoutParams
            if (act.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.leftMargin = 0
                params.marginStart = params.leftMargin
                params.width = ConstraintLayout.LayoutParams.MATCH_PARENT
            } else {
                params.topMargin = 0
                params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            }
        } else {
            binding.miniMap.visibility = View.VISIBLE
            binding.bEnlargeMap.visibility = View.VISIBLE
            CommonFunctions.initMap(act, binding.miniMap,  act.talmefenService.isOurTileServerAvailable())
            // Shifts the map centre by 40 pixels on the y axis.
            binding.miniMap.setMapCenterOffset(0,-40)

            // Posted 100 ms later on the main handler, so the path is drawn after onCreateDialog
            // has returned.
            handler.postDelayed(
                {
                    CommonFunctions.getTripPath(
                        act,
                        act.talmefenService.lastOKlocation,
                        order as Order,
                        binding.miniMap
                    )
                },
                100
            )
        }
        binding.bEnlargeMap.setOnClickListener { toggleTakeOrderMapSize() }
        // Returns false so the map still receives the event for panning; the listener only records
        // whether a finger is down.
        binding.miniMap.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN)
                isMapUserTouched = true
            else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL)
                isMapUserTouched = false
            return@setOnTouchListener false
        }
        // Pan or zoom done by the finger moves the mode to OTHER, which stops the AUTO fitting in
        // updateMap.
        binding.miniMap.addMapListener(object : MapListener {
            override fun onScroll(event: ScrollEvent?): Boolean {
                if (isMapUserTouched)
                    setMapMode(MapMode.OTHER)
                return false
            }

            override fun onZoom(event: ZoomEvent?): Boolean {
                if (isMapUserTouched)
                    setMapMode(MapMode.OTHER)
                return false
            }
        })
        // Button zooms also count as manual control, so they set OTHER.
        binding.bMapZoomIn.setOnClickListener{
            binding.miniMap.controller.zoomIn()
            setMapMode(MapMode.OTHER)
        }
        binding.bMapZoomOut.setOnClickListener{
            binding.miniMap.controller.zoomOut()
            setMapMode(MapMode.OTHER)
        }
        binding.bMapShowRoute.setOnClickListener{ showWholeRoute() }
        binding.bMapShowDriver.setOnClickListener{ showMapDriver() }
        binding.bMapAutoScale.setOnClickListener{ setMapMode(MapMode.AUTO) }

        // Both buttons release the player, but only while recordDelegate is still the delegate
        // made here. Neither calls a callback.
        if (listenThisCallButton) {
            val playBtnDelegate = _playBtnDelegate!!
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, act.resources.getString(R.string.cancel)) { _, _ ->
                if (recordDelegate === playBtnDelegate) releaseRecord()
            }
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, act.resources.getString(R.string.complain)) { _, _ ->
                if (recordDelegate === playBtnDelegate) releaseRecord()
            }
        } else {
            // A null listener means Cancel just closes the dialog. Take order exists only for
            // deferred orders and confirms with 0 minutes and true as the flag.
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, act.resources.getString(R.string.cancel), null as DialogInterface.OnClickListener?)
            if (order!!.order_time > 0)
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, act.resources.getString(R.string.take_order)){ _, _ ->
                    callback?.onConfirmOrder(order as Order, 0, true)
                }
        }
        dialog.setCanceledOnTouchOutside(false)
        // Passes this fragment, whose public updatePickupDistance can change the distance label
        // after creation.
        callback?.onChooseTimeDialogShow(order, this)
        /* Авторазмер диалогового окна  */
        val listen = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val scrollHeight = binding.svMain.measuredHeight
                val buttonsHeight = binding.clTakeOrder.measuredHeight
                if (buttonsHeight < scrollHeight) {
                    val params = binding.svMain.layoutParams as ConstraintLayout.LayoutParams?
                    params!!.topMargin = binding.root.measuredHeight - buttonsHeight
                    binding.svMain.layoutParams.height = buttonsHeight
                }
                binding.root.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }
        if (act.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                binding.root.viewTreeObserver.addOnGlobalLayoutListener(listen)

        // Runs last, once the dialog is fully built; resumeAutotake undoes it.
        pauseAutotake(act)
        return dialog
    }

    private fun releaseRecord() {
        recordDelegate?.destroy()
        recordDelegate = null
    }

    /**
     * Remembers the status even when nothing changes. It downgrades ROBOT to WORKING only when the
     * service has no current order.
     */
    private fun pauseAutotake(act: MainMaterialActivity) {
        lastWorkingStatus = act.talmefenService.workingStatus
        if (lastWorkingStatus == WorkingStatus.ROBOT && act.talmefenService.currentOrder == null) {
            act.talmefenService.setWorkingStatus(WorkingStatus.WORKING, false)
        }
    }

    /**
     * Runs from both onPause and onDismiss, so ROBOT may be set twice. Any status other than ROBOT
     * at open is left untouched.
     */
    private fun resumeAutotake() {
        if (lastWorkingStatus == WorkingStatus.ROBOT) {
            (activity as? MainMaterialActivity)?.talmefenService?.setWorkingStatus(
                WorkingStatus.ROBOT,
                false
            )
        }
    }

    /**
     * Has the order refresh its trip path, then draws it from the last known location. The fit
     * flag is true only in AUTO mode.
     */
    private fun updateMap(act: MainMaterialActivity) {
        order?.updateTripPath {
            CommonFunctions.drawMap(
                act,
                binding.miniMap,
                act.talmefenService.lastOKlocation,
                it,
                mapMode == MapMode.AUTO
            )
        }
    }

    /**
     * Clones the current constraints and starts a transition. Collapsing ties the map's bottom
     * (portrait) or right (landscape) edge to svMain, and expanding ties it to the parent. The
     * five map control buttons are visible only when expanded.
     */
    private fun toggleTakeOrderMapSize() {
        val cs = ConstraintSet()
        cs.clone(binding.root)
        TransitionManager.beginDelayedTransition(binding.root as ViewGroup)
        if (isMapExpanded) {
            binding.bEnlargeMap.setImageResource(R.drawable.ic_zoom_out_map)
            if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE)
                cs.connect(binding.miniMap.id, ConstraintSet.BOTTOM, binding.svMain.id, ConstraintSet.TOP)
            else
                cs.connect(binding.miniMap.id, ConstraintSet.RIGHT, binding.svMain.id, ConstraintSet.LEFT)
            cs.setVisibility(binding.bMapZoomIn.id, View.GONE)
            cs.setVisibility(binding.bMapZoomOut.id, View.GONE)
            cs.setVisibility(binding.bMapShowRoute.id, View.GONE)
            cs.setVisibility(binding.bMapShowDriver.id, View.GONE)
            cs.setVisibility(binding.bMapAutoScale.id, View.GONE)
        } else {
            binding.bEnlargeMap.setImageResource(R.drawable.ic_zoom_in_map)
            if(resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE)
                cs.connect(binding.miniMap.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            else
                cs.connect(binding.miniMap.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            cs.setVisibility(binding.bMapZoomIn.id, View.VISIBLE)
            cs.setVisibility(binding.bMapZoomOut.id, View.VISIBLE)
            cs.setVisibility(binding.bMapShowRoute.id, View.VISIBLE)
            cs.setVisibility(binding.bMapShowDriver.id, View.VISIBLE)
            cs.setVisibility(binding.bMapAutoScale.id, View.VISIBLE)
        }
        // Re-apply the current map mode once the resize transition has finished
        handler.postDelayed({
            when (mapMode) {
                MapMode.CAR -> showMapDriver()
                MapMode.ROUTE -> showWholeRoute()
                MapMode.AUTO ->
                    (activity as? MainMaterialActivity)?.let {
                        updateMap(it)
                    }
                MapMode.OTHER -> {}
            }
        }, 1000)
        // Flipped before applyTo, so the next call takes the opposite branch.
        isMapExpanded = !isMapExpanded
        cs.applyTo(binding.root)
    }

    /**
     * Needs the service and at least two route points. The start values are Integer extremes as
     * doubles, so any real coordinate replaces them. The min/max box is scaled by 1.35 for a
     * margin: a 0.10° latitude span becomes about 0.135° around the same centre.
     */
    private fun showWholeRoute() {
        if ((activity as? MainMaterialActivity)?.talmefenService == null)
            return
        if (order == null || order!!.routePoints.size < 2)
            return
        var north = Integer.MIN_VALUE.toDouble()
        var east = Integer.MIN_VALUE.toDouble()
        var south = +Integer.MAX_VALUE.toDouble()
        var west = +Integer.MAX_VALUE.toDouble()
        for (point in order!!.routePoints) {
            if (point.latitude < south) south = point.latitude
            if (point.latitude > north) north = point.latitude
            if (point.longitude < west) west = point.longitude
            if (point.longitude > east) east = point.longitude
        }
        val bb = BoundingBox(north, east, south, west).increaseByScale(1.35f)
        binding.miniMap.zoomToBoundingBox(bb, true)
        setMapMode(MapMode.ROUTE)
    }

    /**
     * Animates to the last location at zoom 17 over 200 ms, unless it is missing or has latitude
     * 0.0. The mode still becomes CAR either way.
     */
    private fun showMapDriver() {
        val act = activity as? MainMaterialActivity ?: return
        if (act.talmefenService == null) return
        val location = act.talmefenService.lastOKlocation
        if (location != null && location.latitude != 0.0)
            binding.miniMap.controller.animateTo(
                GeoPoint(location.latitude, location.longitude) as IGeoPoint?,
                17.0, 200
            )
        setMapMode(MapMode.CAR)
    }

    /**
     * When the fragment is detached it returns before touching mapMode. The active mode's button
     * gets the work_mode tint and the others get colorAccent; OTHER highlights none. Only AUTO
     * also redraws the map.
     */
    private fun setMapMode(newMapMode: MapMode) {
        val context = context ?: return
        val act = activity as? MainMaterialActivity ?: return
        mapMode = newMapMode
        Log.d("TADRIVER", "mapModeSet: $newMapMode")
        when (mapMode) {
            MapMode.CAR -> {
                ViewCompat.setBackgroundTintList(binding.bMapShowRoute, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
                ViewCompat.setBackgroundTintList(binding.bMapShowDriver, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.work_mode)))
                ViewCompat.setBackgroundTintList(binding.bMapAutoScale, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
            }
            MapMode.ROUTE -> {
                ViewCompat.setBackgroundTintList(binding.bMapShowRoute, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.work_mode)))
                ViewCompat.setBackgroundTintList(binding.bMapShowDriver, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
                ViewCompat.setBackgroundTintList(binding.bMapAutoScale, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
            }
            MapMode.AUTO -> {
                ViewCompat.setBackgroundTintList(binding.bMapShowRoute, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
                ViewCompat.setBackgroundTintList(binding.bMapShowDriver, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
                ViewCompat.setBackgroundTintList(binding.bMapAutoScale, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.work_mode)))
                updateMap(act)
            }
            MapMode.OTHER -> {
                ViewCompat.setBackgroundTintList(binding.bMapShowRoute, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
                ViewCompat.setBackgroundTintList(binding.bMapShowDriver, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
                ViewCompat.setBackgroundTintList(binding.bMapAutoScale, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
            }
        }
    }

    /**
     * The recording is released even for a placeholder dialog. The close callback and status
     * restore need an order.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        releaseRecord()
        order ?: return
        callback?.onChooseTimeDialogClose(order as Order)
        resumeAutotake()
    }

    /**
     * Any pause (leaving the screen, rotation) dismisses the dialog, so it never survives into a
     * new activity instance. onDismiss then calls resumeAutotake again.
     */
    override fun onPause() {
        super.onPause()
        resumeAutotake()
        dismiss()
    }

    /**
     * Rebuilds the time buttons on every start, using the order's pickup_duration to pick the
     * highlighted one.
     */
    override fun onStart() {
        super.onStart()
        order ?: return
        makePickupVariants((order as Order).pickup_duration)
    }

    /**
     * Public so the callback owner can push new distances. It returns silently before binding
     * exists, divides the value by 1000, and marks it green as exact.
     */
    fun updatePickupDistance(pickupDistance: Float) {
        val tv = _binding?.tvPickupDistance ?: return
        tv.text = tv.context.getString(R.string.order_distance, pickupDistance / 1000)
        tv.setTextColor(Color.rgb(0, 170, 0))
        tv.visibility = View.VISIBLE
    }

    /**
     * Minutes come from the button tag set in makePickupVariants. The dialog is closed first, then
     * the order is confirmed with false as the flag and reported as chosen.
     */
    private class ButtonClickListener(
        var order: Order,
        val alert: Dialog?,
        var callbacks: BoxAdapter.Callbacks?
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            if (alert?.isShowing == true)
                alert.dismiss()
            callbacks?.onConfirmOrder(order, (v.tag as String).toInt(), false)
            callbacks?.onOrderChosen(order, false)
        }
    }

    /**
     * Clarification variant: it sends the chosen minutes through onSpecifyOrderTime instead of
     * confirming.
     */
    private class ButtonClickListener2(
        var order: Order,
        val alert: Dialog?,
        var callbacks: BoxAdapter.Callbacks?
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            if (alert?.isShowing == true)
                alert.dismiss()
            callbacks?.onSpecifyOrderTime(order, (v.tag as String).toInt())
            callbacks?.onOrderChosen(order, false)
        }
    }

    /**
     * Splits the unit's comma list, skipping entries that are not numbers or are ≤ 0. Buttons go
     * in rows of 3, or 4 in landscape. The first value strictly above pickupDuration gets the
     * default-button layout. For example, "5,10,x,15,20" with duration 12 gives rows 5 10 15 / 20
     * with 15 highlighted. A duration of 0 highlights nothing.
     */
    fun makePickupVariants(pickupDuration: Int){
        if (order == null) return
        val str = order!!.unit.boarding_time_variants
        val times = str.split(",").toTypedArray()
        val screenOrientation = resources.configuration.orientation
        var numInLine = 3

        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE)
            numInLine = 4

        val listener: View.OnClickListener = ButtonClickListener(
            order as Order,
            dialog,
            callback)

        val listener2: View.OnClickListener = ButtonClickListener2(
            order as Order,
            dialog,
            callback)

        var layout: TableRow? = null
        // Cleared first, so repeated onStart calls do not duplicate the buttons.
        binding.timeVariantsTable.removeAllViews()

        var k = 0
        var proposedAlreadyExists = false

        for (time in times) {
            try {
                if (Integer.parseInt(time) <= 0)
                    continue
            } catch (e: Exception) {
                continue
            }

            // k counts only accepted values, so skipped entries leave no gaps in the rows.
            if (k % numInLine == 0) {
                layout = TableRow(requireContext())
                binding.timeVariantsTable.addView(layout)
            }

            var layoutResid = R.layout.select_time_btn

            if (pickupDuration != 0 && !proposedAlreadyExists && pickupDuration < time.toInt()) {
                proposedAlreadyExists = true
                layoutResid = R.layout.select_time_default_btn
            }

            // Inflated with the row as parent so its layout params apply, without attaching;
            // addView attaches it.
            val button = layoutInflater.inflate(layoutResid, layout, false) as Button
            button.tag = time
            button.text = time + getString(R.string.min)
            if (isClarification) {
                button.setOnClickListener(listener2)
            } else {
                button.setOnClickListener(listener)
            }
            layout?.addView(button)
            k++
        }
    }

    companion object {
        @JvmStatic
        fun show(currentOrder: Order, callback: BoxAdapter.Callbacks, fm: FragmentManager, isClarification: Boolean) {
            val f = TimeToArrive_DialogFragment()
            f.callback = callback
            f.order = currentOrder
            f.isClarification = isClarification

            f.show(fm, "TimeToArriveDialog")
            // show() commits the transaction asynchronously, so dialog may still be null here; the
            // safe calls then skip the resize.
            f.dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }
}
