/*
 * Shows a driver's history in one of two views: a paged list of account operations grouped by
 * order, or statistics charts for money, distance and orders over a chosen date range. A period
 * choice in switchPeriod sets rangeStart and rangeEnd. requestStatUpdate, getStats and
 * addDetailsPage then send text commands through the host activity's talmefenService. The replies
 * come back through the public onHistory and onStatistics, which URL-decode a JSON payload and
 * fill the list adapter, the pie chart or the stacked bar chart. Bar data is kept per mode and
 * regrouped by day, week or month as the user zooms. Legend chips are views added to the root and
 * tracked by flowLegend's referenced ids.
 */
package ru.talmefen.tadriver.nonmarket

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.tabs.TabLayout
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToLong
import org.json.JSONException
import org.json.JSONObject
import ru.talmefen.tadriver.nonmarket.databinding.HistoryFragmentBinding

/**
 * Fragment whose view is inflated once and then reused. The range, the chart mode and the per-mode
 * bar data live in fields, so they survive view reuse. The host must call onHistory and
 * onStatistics with server replies and forward touches to onTouchEvent.
 */
class HistoryFragment : Fragment() {
    /**
     * Throws if read while _binding is null, which means before onCreateView has inflated the
     * layout.
     */
    private val binding get() = _binding!!
    /**
     * Assigned only in onCreateView. While it is non-null, onCreateView returns the existing root
     * instead of inflating again.
     */
    private var _binding: HistoryFragmentBinding? = null
    /**
     * Main-thread handler. After a state restore it posts the delayed statistics request, so the
     * request runs after onCreateView has finished setting up toggles and tabs.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Start of the requested range. Both ends are formatted as yyyy-MM-dd in outgoing requests, so
     * only the calendar day is sent.
     */
    private var rangeStart = Date()
    /**
     * Starts as the same Date instance as rangeStart. The single-day periods also assign the same
     * instance, which makes rangeStart != rangeEnd false for them.
     */
    private var rangeEnd = rangeStart
    /**
     * Row count reported by the server in a history reply. A page with fewer entries than this is
     * treated as the last one.
     */
    private var rowsCount = 0
    /**
     * Set while a history page request is outstanding. addDetailsPage ignores new calls until
     * onHistory clears it or list mode is re-entered.
     */
    private var pageRequested = false
    /**
     * Passed to the adapter with each page so it knows whether to offer loading more. Reset
     * whenever page 0 is requested.
     */
    private var lastPage = false
    /**
     * Index into R.array.history_periods. Values 0 to 6 are fixed ranges computed in switchPeriod,
     * and 7 is the custom range picked with MaterialDatePicker.
     */
    private var periodType = 0
    /**
     * Created in onCreateView. onHistory dereferences it with !!, so replies must not arrive
     * before the view exists.
     */
    private var listAdapter: HistoryNewAdapter? = null
    /**
     * Statistics tab currently shown. It selects which request names, legend builders and
     * regrouping functions are used, and it is assigned at the end of switchTab.
     */
    private var currentChartMode = ChartMode.MONEY
    /**
     * Pie labels in percent mode. 12.345 becomes "12.3 %", with the decimal separator taken from
     * the default locale.
     */
    private val percentFormatter = object : ValueFormatter() {
        override fun getFormattedValue(value: Float): String =
            String.format(Locale.getDefault(), "%.1f %%", value)
    }
    /**
     * Money values with two decimals plus the currency suffix. onStatistics sets the suffix before
     * parsing each reply; it may be empty, leaving a trailing space. 1234.5 gives "1234.50 "
     * followed by the currency.
     */
    private val moneyFormatter = object : ValueFormatter() {
        private var currency = ""

        // Mutates shared state read by every chart and legend that uses moneyFormatter, so it must
        // run before values are formatted.
        fun setCurrency(currency: String) {
            this.currency = currency
        }

        override fun getFormattedValue(value: Float): String =
            String.format(Locale.getDefault(), "%.2f", value) + " " + currency
    }
    /**
     * Distance values with one decimal plus the unit string that onCreateView sets from
     * R.string.km. 3.14 gives "3.1" followed by the unit.
     */
    private val distanceFormatter = object : ValueFormatter() {
        private var km = ""

        fun setKM(km: String) {
            this.km = km
        }

        override fun getFormattedValue(value: Float): String =
            String.format(Locale.getDefault(), "%.1f", value) + " " + km
    }
    /**
     * Truncates toward zero with toInt, so 2.9 is shown as "2". Used for order counts.
     */
    private val piecesFormatter = object : ValueFormatter() {
        override fun getFormattedValue(value: Float): String = value.toInt().toString()
    }
    /**
     * Shared click handler for every button built by makePeriodSelectionList. The view tag holds
     * the period index, and false makes the switch send a fresh request.
     */
    private val periodSelectListener: View.OnClickListener = View.OnClickListener { v: View ->
        val period = v.tag as Int
        switchPeriod(period, false)
    }
    /**
     * Configures the pie appearance once per inflation. Values are drawn outside slices later in
     * onStatistics, which is why the side offsets are wide. It returns without changes if the host
     * is not a MainMaterialActivity.
     */
    private fun setupPieChart(){
        val mainActivity = activity as MainMaterialActivity? ?: return
        binding.pieChart.run {
            this.description.isEnabled = false
            setDrawCenterText(true)
            setDrawEntryLabels(false)
            rotationAngle = 315f
            isRotationEnabled = true
            isDrawHoleEnabled = true
            holeColor = Color.TRANSPARENT
            transparentCircleAlpha = 0
            holeRadius=48f
            // The 32-unit left and right offsets leave room for the value labels and lines drawn
            // outside the slices.
            setExtraOffsets(32f,8f,32f,8f)
            // Entry labels are disabled on the next lines, but their colour still follows
            // selected_schema: black when it is 0, white otherwise.
            setEntryLabelColor(if (mainActivity.selected_schema == 0) Color.BLACK else Color.WHITE)
            setEntryLabelTextSize(14f)
            legend.isEnabled = false
        }
    }

    /**
     * Configures the stacked bar chart. X values are whole days since the epoch, produced with
     * TimeUnit.SECONDS.toDays in the group functions. Only vertical zoom is disabled, so
     * horizontal pinch changes the visible span and can trigger regrouping.
     */
    private fun setupDayChart(){
        val mainActivity = activity as MainMaterialActivity? ?: return
        binding.dayChart.run {
            description.isEnabled = false
            legend.isEnabled = false

            setPinchZoom(false)
            setDrawGridBackground(false)
            setDrawBarShadow(false)
            setDrawValueAboveBar(false)
            isScaleYEnabled = false
            // Tapping any segment highlights the whole stacked bar. The entry passed to the
            // listener is then the BarEntry that carries the statistics item in its data.
            isHighlightFullBarEnabled=true
            setExtraBottomOffset(8f)

            // Routes a selected bar to the legend builder for the current mode. The cast to
            // BarEntry relies on the chart holding only bar data built by the group functions.
            setOnChartValueSelectedListener(object:OnChartValueSelectedListener{
                override fun onValueSelected(e: Entry?, h: Highlight?) {
                    when(currentChartMode){
                        ChartMode.MONEY -> updateMoneyLegend(e as BarEntry)
                        ChartMode.DISTANCE -> updateDistanceLegend(e as BarEntry)
                        ChartMode.ORDERS -> updateOrdersLegend(e as BarEntry)
                    }
                }

                // On deselection each legend builder receives null. It hides the selected-date
                // title and shows label-only chips.
                override fun onNothingSelected() {
                    when(currentChartMode){
                        ChartMode.MONEY -> updateMoneyLegend(null)
                        ChartMode.DISTANCE -> updateDistanceLegend(null)
                        ChartMode.ORDERS -> updateOrdersLegend(null)
                    }
                }
            })

            setOnChartGestureListener(object:OnChartGestureListener{
                override fun onChartGestureStart(
                    me: MotionEvent?,
                    lastPerformedGesture: ChartTouchListener.ChartGesture?
                ) {}
                override fun onChartGestureEnd(
                    me: MotionEvent?,
                    lastPerformedGesture: ChartTouchListener.ChartGesture?
                ) {}
                override fun onChartLongPressed(me: MotionEvent?) { }
                override fun onChartDoubleTapped(me: MotionEvent?) { }
                override fun onChartSingleTapped(me: MotionEvent?) { }
                override fun onChartFling(me1: MotionEvent?, me2: MotionEvent?, velocityX: Float, velocityY: Float) { }
                // Zooming changes the visible span, which may change the grouping. Regrouping
                // rebuilds the data only when the resulting StackMode differs from lastStackMode.
                override fun onChartScale(me: MotionEvent?, scaleX: Float, scaleY: Float) {
                    // Visible span in days is the full x range divided by the zoom factor. A
                    // 120-day axis at scaleX 2 gives 60 days, which selects WEEK grouping.
                    val displayedRangeInDays=binding.dayChart.xAxis.mAxisRange/binding.dayChart.scaleX
                    when(currentChartMode){
                        ChartMode.MONEY -> groupMoneyData(displayedRangeInDays)
                        ChartMode.DISTANCE -> groupDistanceData(displayedRangeInDays)
                        ChartMode.ORDERS -> groupOrdersData(displayedRangeInDays)
                    }
                }
                override fun onChartTranslate(me: MotionEvent?, dX: Float, dY: Float) { }
            })

            with(axisLeft) {
                // The y axis starts at 0. Money earnings are clamped at 0 when parsed, so stacks
                // do not go below the axis.
                axisMinimum = 0f
                textColor = if (mainActivity.selected_schema == 0) Color.BLACK else Color.WHITE
                textSize = 14f
            }
            axisRight.isEnabled = false
            xAxis.apply {
                position = XAxis.XAxisPosition.BOTTOM
                // TimeUnit.DAYS.toDays(1) is 1, so labels step at least one x unit, which is one
                // day.
                granularity = TimeUnit.DAYS.toDays(1).toFloat()
                textSize = 14f
                // Initial day-label formatter. The group functions replace it whenever the
                // grouping changes.
                valueFormatter=LineChartXAxisValueFormatter(StackMode.DAY)
                textColor = if (mainActivity.selected_schema != 0) Color.WHITE else Color.BLACK
            }
        }
    }

    /**
     * Only enables or disables the days button. It does not change which of the total/days buttons
     * is checked.
     */
    private fun toggleDayCharts(isEnabled:Boolean){
        binding.radioButtonDays.isEnabled = isEnabled
    }

    /**
     * Applies a period index: it sets periodType and the range, writes the range into the period
     * button, hides the dropdown and, unless softSwitch is true, requests new data for the current
     * view. softSwitch is used on creation to restore only the label. An index beyond the period
     * array only updates periodType.
     */
    private fun switchPeriod(period: Int, softSwitch: Boolean) {
        periodType = period
        val periodNames = resources.getStringArray(R.array.history_periods)
        // Periods whose index is not in the string array are ignored apart from periodType having
        // been assigned.
        if (period < periodNames.size) {
            val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            when (period) {
                0 -> {
                    val periodName = periodNames[period]
                    // Today. Both ends are the same Date instance, so the toggleDayCharts call
                    // below disables the days button.
                    rangeStart = Date()
                    rangeEnd = rangeStart
                    binding.selectPeriodBtn.text = getString(R.string.history_period, periodName)
                    binding.periodListBG.visibility = View.GONE
                    if (!softSwitch) requestStatUpdate()

                    // Kotlin != calls Date.equals, which compares milliseconds. Equal ends mean a
                    // single day, for which the days chart is disabled.
                    toggleDayCharts(rangeStart != rangeEnd)
                    return
                }
                1 -> {
                    val periodName = periodNames[period]
                    // Yesterday, computed as now minus 86,400,000 ms (24 hours). The time of day
                    // is kept but dropped when the date is formatted for the request.
                    rangeStart = Date(System.currentTimeMillis() - 86400000L)
                    rangeEnd = rangeStart
                    binding.selectPeriodBtn.text = getString(R.string.history_period, periodName)
                    binding.periodListBG.visibility = View.GONE
                    if (!softSwitch) requestStatUpdate()

                    toggleDayCharts(rangeEnd !=rangeStart)
                    return
                }
                2 -> {
                    val calendar = Calendar.getInstance()
                    // Moves to the Monday of the calendar's current week while keeping the time of
                    // day. For a Wednesday the 10th the range becomes Monday the 8th to Sunday the
                    // 14th.
                    calendar[Calendar.DAY_OF_WEEK] = Calendar.MONDAY
                    rangeStart = calendar.time
                    val periodName = dateFormat.format(rangeStart)
                    // Adding 6 to DAY_OF_WEEK advances the date by six days, giving the Sunday
                    // after the chosen Monday.
                    calendar.add(Calendar.DAY_OF_WEEK, 6)
                    rangeEnd = calendar.time
                    val rangeText = "$periodName - ${dateFormat.format(rangeEnd)}"
                    binding.selectPeriodBtn.text = getString(R.string.history_period, rangeText)
                    binding.periodListBG.visibility = View.GONE
                    if (!softSwitch) requestStatUpdate()

                    toggleDayCharts(rangeStart != rangeEnd)
                    return
                }
                3 -> {
                    val calendar = Calendar.getInstance()
                    calendar[Calendar.DAY_OF_WEEK] = Calendar.MONDAY
                    // Previous week: this week's Monday minus seven days, then six days further
                    // for the end.
                    calendar.add(Calendar.DAY_OF_MONTH, -7)
                    rangeStart = calendar.time
                    val periodName = dateFormat.format(rangeStart)
                    calendar.add(Calendar.DAY_OF_MONTH, 6)
                    rangeEnd = calendar.time
                    val rangeText = "$periodName - ${dateFormat.format(rangeEnd)}"
                    binding.selectPeriodBtn.text = getString(R.string.history_period, rangeText)
                    binding.periodListBG.visibility = View.GONE
                    if (!softSwitch) requestStatUpdate()

                    toggleDayCharts(rangeStart != rangeEnd)
                    return
                }
                4 -> {
                    val calendar = Calendar.getInstance()
                    // Last seven days including today. For the 10th the range is the 4th to the
                    // 10th.
                    calendar.add(Calendar.DAY_OF_MONTH, -6)
                    rangeStart = calendar.time
                    val periodName = dateFormat.format(rangeStart)
                    calendar.add(Calendar.DAY_OF_MONTH, 6)
                    rangeEnd = calendar.time
                    val rangeText = "$periodName - ${dateFormat.format(rangeEnd)}"
                    binding.selectPeriodBtn.text = getString(R.string.history_period, rangeText)
                    binding.periodListBG.visibility = View.GONE
                    if (!softSwitch) requestStatUpdate()

                    toggleDayCharts(rangeStart != rangeEnd)
                    return
                }
                5 -> {
                    val calendar = Calendar.getInstance()
                    // Current month: the 1st to the month's actual last day, for example 29 for
                    // February in a leap year.
                    calendar[Calendar.DAY_OF_MONTH] = 1
                    rangeStart = calendar.time
                    val periodName = dateFormat.format(rangeStart)
                    calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMaximum(Calendar.DATE)
                    rangeEnd = calendar.time
                    val rangeText =
                        periodName + " - " + dateFormat.format(rangeEnd)
                    binding.selectPeriodBtn.text = getString(R.string.history_period, rangeText)
                    binding.periodListBG.visibility = View.GONE
                    if (!softSwitch) requestStatUpdate()

                    toggleDayCharts(rangeStart != rangeEnd)
                    return
                }
                6 -> {
                    val calendar = Calendar.getInstance()
                    // Setting the 1st before subtracting a month keeps the day valid. On 31 March
                    // this gives 1 February rather than rolling over, and the end is then set to
                    // that month's last day.
                    calendar[Calendar.DAY_OF_MONTH] = 1
                    calendar.add(Calendar.MONTH, -1)
                    rangeStart = calendar.time
                    val periodName = dateFormat.format(rangeStart)
                    calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMaximum(Calendar.DATE)
                    rangeEnd = calendar.time

                    val rangeText =
                        periodName + " - " + dateFormat.format(rangeEnd)
                    binding.selectPeriodBtn.text =
                        getString(R.string.history_period, rangeText)
                    binding.periodListBG.visibility = View.GONE
                    if (!softSwitch) requestStatUpdate()

                    toggleDayCharts(rangeStart != rangeEnd)
                    return
                }
                // Custom range. On a soft switch it only relabels the restored rangeStart and
                // rangeEnd; it neither requests nor toggles the days button. Otherwise it opens a
                // date-range picker and changes nothing until the positive button is pressed.
                7 -> {
                    binding.periodListBG.visibility = View.GONE
                    if (softSwitch) {
                        val rangeText =
                            dateFormat.format(rangeStart) + " - " + dateFormat.format(rangeEnd)
                        binding.selectPeriodBtn.text =
                            getString(R.string.history_period, rangeText)
                    } else {
                        val picker = MaterialDatePicker.Builder.dateRangePicker().build()
                        // The selection pair's two ends are read with !!, and each is wrapped as a
                        // Date in milliseconds. The request and the days-button state follow only
                        // after a confirmed choice.
                        picker.addOnPositiveButtonClickListener { selection ->
                            rangeStart = Date(selection.first!!)
                            rangeEnd = Date(selection.second!!)
                            val rangeText =
                                dateFormat.format(rangeStart) + " - " + dateFormat.format(rangeEnd)
                            binding.selectPeriodBtn.text =
                                getString(R.string.history_period, rangeText)
                            requestStatUpdate()

                            toggleDayCharts(rangeStart != rangeEnd)
                        }
                        picker.show(childFragmentManager, picker.toString())
                        return
                    }
                }
            }
        }
    }

    /**
     * Refreshes whichever view is visible. In statistics mode it builds the request name from the
     * tab and the total/days toggle, and these names match the branches in onStatistics. In list
     * mode it reloads the list from page 0.
     */
    private fun requestStatUpdate(){
        if (binding.modeToggleGroup.checkedButtonId == R.id.modeStat) {
            when(currentChartMode){
                ChartMode.MONEY -> {
                    if (binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonTotal)
                        getStats("money_total")
                    else
                        getStats("money_days")
                }
                ChartMode.DISTANCE -> {
                    if (binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonTotal)
                        getStats("distance_total")
                    else
                        getStats("distance_days")
                }
                ChartMode.ORDERS -> {
                    if (binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonTotal)
                        getStats("orders_total")
                    else
                        getStats("orders_days")
                }
            }
        } else
            addDetailsPage(0)
    }

    /**
     * Saves view mode, tab, total/days choice, range in epoch milliseconds and period index.
     * onCreateView reads the range early and the toggle states at its end.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(IS_VIEW_MODE_CHART, binding.modeToggleGroup.checkedButtonId == R.id.modeStat)
        outState.putInt(CHART_TAB, currentChartMode.raw)
        outState.putBoolean(IS_CHART_MODE_TOTAL, binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonTotal)
        outState.putLong(RANGE_START, rangeStart.time)
        outState.putLong(RANGE_END, rangeEnd.time)
        outState.putInt(PERIOD_TYPE, periodType)
    }

    /**
     * Adds one text button per entry of R.array.history_periods to the dropdown. Each button's tag
     * is its index. Padding is 12 dp horizontally and 6 dp vertically. It runs only when the view
     * is inflated, so buttons are not duplicated on reuse.
     */
    private fun makePeriodSelectionList() {
        val periodNames = resources.getStringArray(R.array.history_periods)
        val buttonLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val px12 = CommonFunctions.DPtoPX(requireContext(), 12f)
        for (i in periodNames.indices) {
            val periodText = periodNames[i]
            val periodButton = TextView(requireContext(), null, R.style.Widget_Material3_Button_TextButton).apply {
                layoutParams = buttonLayoutParams
                text = periodText
                tag = i
                setPadding(px12, px12/2,px12, px12/2)
                setOnClickListener(periodSelectListener)
            }
            binding.periodsListView.addView(periodButton)
        }
    }

    /**
     * Builds the screen once. The order matters: the range is restored and labelled before
     * listeners exist, and listeners are attached before the saved toggle states are re-applied,
     * so those re-applied checks reach the listeners.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A reused view keeps its current state; savedInstanceState is not read again on this
        // path.
        if (_binding != null)
            return binding.root

        // If the host is not a MainMaterialActivity, a blank View is returned and nothing is
        // inflated.
        val activity = this.activity as MainMaterialActivity? ?: return View(context)

        _binding = HistoryFragmentBinding.inflate(inflater, container, false)

        makePeriodSelectionList()

        // The period button toggles the dropdown. onTouchEvent closes it when a touch lands
        // outside it.
        binding.selectPeriodBtn.setOnClickListener {
            binding.periodListBG.visibility =
                if (binding.periodListBG.visibility == View.VISIBLE)
                    View.GONE
                else
                    View.VISIBLE
        }

        // Restores the range and period, then posts one request 200 ms later. It runs after the
        // toggle and tab states below have been restored, so it loads data for whatever view they
        // select.
        if (savedInstanceState != null) {
            rangeStart = Date(savedInstanceState.getLong(RANGE_START))
            rangeEnd = Date(savedInstanceState.getLong(RANGE_END))
            periodType = savedInstanceState.getInt(PERIOD_TYPE)
            handler.postDelayed({ requestStatUpdate() }, 200)
        }

        // Soft switch: the button label is restored without a request. For period 7 the restored
        // custom dates are kept rather than recomputed.
        switchPeriod(periodType, true)

        // Only the newly checked button is handled. Statistics mode shows tabs and toggle and
        // requests data. List mode hides the charts and chips and clears pageRequested so a stale
        // flag cannot block the reload. It then loads page 0 if the service exists.
        binding.modeToggleGroup.addOnButtonCheckedListener {_, checkedId, isChecked ->
            if(isChecked) {
                if (checkedId == R.id.modeStat) {
                    binding.chartModeToggleGroup.visibility = View.VISIBLE
                    binding.srlHistory.visibility = View.GONE
                    binding.tlStatsModes.visibility = View.VISIBLE
                    requestStatUpdate()
                } else {
                    binding.chartModeToggleGroup.visibility = View.GONE
                    binding.pieChart.visibility = View.GONE
                    binding.dayChart.visibility = View.GONE

                    binding.srlHistory.visibility = View.VISIBLE
                    binding.accountOperationsGroup.visibility = View.GONE
                    binding.pieModePercent.visibility = View.GONE
                    binding.tlStatsModes.visibility = View.GONE

                    clearLegendView()
                    pageRequested = false
                    if (activity.talmefenService != null) {
                        addDetailsPage(0)
                    }
                }
            }
        }

        setupPieChart()
        setupDayChart()

        // Switches to the pie and requests the total for the current tab. The account bar is shown
        // only on the money tab.
        binding.radioButtonTotal.setOnClickListener{
            clearLegendView()

            binding.dayChart.visibility = View.GONE
            binding.chartSelectedTitle.visibility = View.GONE
            binding.accountOperationsGroup.visibility = if(currentChartMode == ChartMode.MONEY) View.VISIBLE else View.GONE
            binding.pieChart.visibility=View.VISIBLE
            when(currentChartMode){
                ChartMode.MONEY -> getStats("money_total")
                ChartMode.DISTANCE -> getStats("distance_total")
                ChartMode.ORDERS -> getStats("orders_total")
            }
        }

        // Switches to the bar chart and requests the per-day series for the current tab.
        // setFitBars pads the x range so end bars are not cut in half.
        binding.radioButtonDays.setOnClickListener{
            clearLegendView()

            binding.accountOperationsGroup.visibility=View.GONE
            binding.pieModePercent.visibility=View.GONE

            binding.pieChart.visibility=View.GONE
            binding.dayChart.visibility=View.VISIBLE
            binding.dayChart.setFitBars(true)

            when(currentChartMode){
                ChartMode.MONEY -> getStats("money_days")
                ChartMode.DISTANCE -> getStats("distance_days")
                ChartMode.ORDERS -> getStats("orders_days")
            }
        }

        // Programmatic checking does not fire the click listeners, so this selects the total view
        // without sending a request.
        binding.radioButtonTotal.isChecked = true

        // onLoadMore forwards the adapter's page number to addDetailsPage, whose pageRequested
        // guard drops calls while a page is pending. onReceipt sends "get_receipt" with the id
        // only when the service exists.
        listAdapter = HistoryNewAdapter(
            requireContext(),
            ArrayList(),
            object : HistoryNewAdapter.Callbacks {
                override fun onLoadMore(page: Int) {
                    addDetailsPage(page)
                }
                override fun onReceipt(receiptId: Long) {
                    if (activity.talmefenService != null)
                        activity.talmefenService.sendMessage("get_receipt $receiptId")
                }
            }
        )
        binding.historyList.adapter = listAdapter

        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        binding.historyList.layoutManager = layoutManager

        // Pull-to-refresh restarts the list at page 0. The spinner stops in onHistory, or at once
        // if the service is not connected.
        binding.srlHistory.setOnRefreshListener {
            addDetailsPage(0)
        }
        binding.srlHistory.setColorSchemeResources(
            R.color.chatBackgroundInDay1,
            R.color.chatBackgroundInDay2,
            R.color.chatBackgroundInDay3,
            R.color.chatBackgroundInDay4,
            R.color.chatBackgroundInDay5
        )

        // Sets the distance unit before any distance reply can be formatted.
        val kmMeasure = getString(R.string.km)
        distanceFormatter.setKM(kmMeasure)

        // Percent mode makes the pie compute shares and swaps in the percent formatter. Leaving it
        // restores the formatter for the current tab. data? makes it a no-op while the pie is
        // empty, for example just after getStats cleared it.
        binding.pieModePercent.addOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                binding.pieChart.data?.setValueFormatter(percentFormatter)
                binding.pieChart.setUsePercentValues(true)
            } else {
                binding.pieChart.data?.setValueFormatter(
                    when (currentChartMode) {
                        ChartMode.MONEY -> moneyFormatter
                        ChartMode.DISTANCE -> distanceFormatter
                        ChartMode.ORDERS -> piecesFormatter
                    }
                )
                binding.pieChart.setUsePercentValues(false)
            }
            binding.pieChart.invalidate()
        }

        // Tabs are added before selection so getTabAt(0) exists. switchTab is then called
        // directly, which sets the title and requests money totals even if selecting the tab did
        // not notify the listener.
        setupTabs()
        binding.tlStatsModes.selectTab(binding.tlStatsModes.getTabAt(0))
        switchTab(ChartMode.MONEY)

        // Re-applies saved choices. Selecting the saved tab goes through the listener to
        // switchTab, which resets to total, so the days choice is checked afterwards. Checking the
        // view mode fires the mode listener. Missing keys default to the chart view and total.
        savedInstanceState?.let { state ->
            binding.tlStatsModes.selectTab(binding.tlStatsModes.getTabAt(state.getInt(CHART_TAB)))
            if (!state.getBoolean(IS_CHART_MODE_TOTAL, true))
                binding.chartModeToggleGroup.check(R.id.radioButtonDays)
            binding.modeToggleGroup.check(
                if (state.getBoolean(IS_VIEW_MODE_CHART, true)) R.id.modeStat else R.id.modeList
            )
        }

        return binding.root
    }

    /**
     * Adds the three tabs in ChartMode.raw order, so getTabAt(raw) in onCreateView finds the saved
     * tab. Each tab's tag holds its ChartMode, and the listener reads it to switch.
     */
    private fun setupTabs() {
        val moneyTab = binding.tlStatsModes.newTab()
        moneyTab.text = getString(R.string.history_tab_money)
        moneyTab.tag = ChartMode.MONEY
        moneyTab.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_history_cash)

        binding.tlStatsModes.addTab(moneyTab)

        val distanceTab = binding.tlStatsModes.newTab()
        distanceTab.tag = ChartMode.DISTANCE
        distanceTab.text = getString(R.string.history_tab_distance)
        distanceTab.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_map_marker_distance)

        binding.tlStatsModes.addTab(distanceTab)

        val ordersTab = binding.tlStatsModes.newTab()
        ordersTab.tag = ChartMode.ORDERS
        ordersTab.text = getString(R.string.history_tab_orders)
        ordersTab.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_history_briefcase_check)

        binding.tlStatsModes.addTab(ordersTab)

        binding.tlStatsModes.addOnTabSelectedListener(object:TabLayout.OnTabSelectedListener{
            // Tabs without a ChartMode tag are ignored. Reselecting the current tab does nothing.
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.tag != null)
                    (tab.tag as? ChartMode)?.let {  switchTab(it) }
            }
            override fun onTabUnselected(tab: TabLayout.Tab) { }
            override fun onTabReselected(tab: TabLayout.Tab) {}
        }
        )
    }


    /**
     * Sets the card title and the account bar for the mode, forces the total view and requests
     * that mode's totals. currentChartMode changes only after the request is sent, which is safe
     * because getStats does not read it.
     */
    fun switchTab(mode: ChartMode){
        when(mode){
            ChartMode.MONEY -> {
                binding.firstCardTitle.text=getString(R.string.period_income_expenses)
                binding.accountOperationsGroup.visibility = View.VISIBLE
                binding.chartModeToggleGroup.check(R.id.radioButtonTotal)
                getStats("money_total")
            }

            ChartMode.DISTANCE -> {
                binding.firstCardTitle.text=getString(R.string.mileage)
                binding.accountOperationsGroup.visibility = View.GONE
                binding.chartModeToggleGroup.check(R.id.radioButtonTotal)
                getStats("distance_total")
            }

            ChartMode.ORDERS -> {
                binding.firstCardTitle.text=getString(R.string.orders)
                binding.accountOperationsGroup.visibility = View.GONE
                binding.chartModeToggleGroup.check(R.id.radioButtonTotal)
                getStats("orders_total")
            }
        }
        currentChartMode = mode
    }

    /**
     * Requests one history page as "get_history_new <start> <end> <page>", with dates in
     * yyyy-MM-dd. Page 0 resets lastPage and empties the adapter first. The refresh spinner stays
     * on until onHistory runs.
     */
    private fun addDetailsPage(page: Int) {
        // Only one page may be outstanding. Calls made while one is pending are dropped, not
        // queued.
        if (pageRequested)
            return

        val activity = this.activity as MainMaterialActivity? ?: return

        // Clearing happens before the connection check, so a reload while disconnected leaves an
        // empty list and a stopped spinner.
        if (page == 0) {
            lastPage = false
            listAdapter?.clear()
        }

        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        if (activity.talmefenService != null && activity.talmefenService.isConnected) {
            pageRequested = true
            activity.talmefenService.sendMessage(
                "get_history_new " + sdf.format(rangeStart) + " " + sdf.format(
                    rangeEnd
                ) + " " + page
            )
            binding.srlHistory.isRefreshing = true
        } else {
            binding.srlHistory.isRefreshing = false
        }
    }

    /**
     * Grouping currently drawn on the bar chart. null forces the next group call to rebuild;
     * getStats resets it with every request. The legend builders read it to choose the date
     * format, defaulting to DAY.
     */
    private var lastStackMode: StackMode? = null
    /**
     * Sends "get_statistics <what> <start> <end>" with yyyy-MM-dd dates. It then blanks both
     * charts and shows the progress bar, which onStatistics hides. When the service is missing or
     * disconnected it does nothing, so the old charts stay visible.
     */
    private fun getStats(what: String) {
        val activity = this.activity as? MainMaterialActivity ?: return

        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        if (activity.talmefenService != null && activity.talmefenService.isConnected) {
            activity.talmefenService.sendMessage(
                "get_statistics " + what.toString() + " " + sdf.format(
                    rangeStart
                ) + " " + sdf.format(rangeEnd)
            )
            lastStackMode=null
            binding.pieChart.centerText=null
            binding.pieChart.data=null
            binding.pieChart.invalidate()
            binding.updateChartPB.show()

            binding.dayChart.data=null
            binding.dayChart.invalidate()
        }
    }

    /**
     * Per-order summary read from the reply's "orders" array and keyed by order id. onHistory
     * copies it into the header of the list group for that order. Addresses are appended after
     * construction.
     */
    class HistoryOrderInfo(val total: String, val currency: String, val getDistance: Double, val orderDistance: Double) {
        var addresses = ArrayList<String>()
    }



    /**
     * Parses a history reply whose third space-separated token is URL-encoded JSON. Operations
     * that share a non-zero order_id are merged into one group, even when other rows come between
     * them. Rows with order_id 0, or with an order missing from "orders", form their own group.
     * Parse errors are caught, and the spinner and pageRequested are then reset.
     */
    fun onHistory(msg: String) {
        // dropLastWhile removes trailing empty tokens. The JSON token holds no spaces because it
        // is URL-encoded.
        val list = msg.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        try {
            val packed_json = list[2]
            val decoded_str = URLDecoder.decode(packed_json, "UTF-8")
            val jres = JSONObject(decoded_str)
            val hisArr = jres.optJSONArray("history")
            val orders = jres.optJSONArray("orders")
            if (hisArr == null || orders == null) return
            val page = jres.optInt("page")
            // Page 0 replaces the list content in the adapter and scrolls back to the top.
            val first = page == 0
            val histItems = ArrayList<HistoryListItem>()
            rowsCount = jres.optInt("rows")
            // A short page ends paging. With "rows" 20, a reply of 13 entries sets lastPage, while
            // exactly 20 leaves more pages possible.
            if (hisArr.length() < rowsCount) {
                lastPage = true
            }
            val orderedInfoMap = HashMap<Long, HistoryOrderInfo>()
            run {
                var i = 0
                val len = orders.length()
                while (i < len) {
                    val orderObj = orders.getJSONObject(i)
                    val total = orderObj.getString("total")
                    val currency = orderObj.getString("currency")
                    // distances rounded to one decimal place
                    val get_dist = (orderObj.getDouble("get_dist") * 10).roundToLong() / 10.0
                    // Same one-decimal rounding: 7.46 times 10 is 74.6, which rounds to 75 and
                    // divides back to 7.5.
                    val order_dist = (orderObj.getDouble("order_dist") * 10).roundToLong() / 10.0
                    val ordinfo = HistoryOrderInfo(total, currency, get_dist, order_dist)
                    val order_id = orderObj.getLong("id")
                    val addresses = orderObj.getJSONArray("addresses")
                    var a = 0
                    val alen = addresses.length()
                    while (a < alen) {
                        ordinfo.addresses.add(addresses.optString(a))
                        a++
                    }
                    orderedInfoMap[order_id] = ordinfo
                    i++
                }
            }
            var i = 0
            val len = hisArr.length()
            // Labelled so the backward search below can skip straight to the next history row
            // after merging.
            historyLoop@ while (i < len) {
                val hisObj = hisArr.getJSONObject(i)
                val operation = hisObj.optInt("operation")
                val comment = hisObj.optString("comment")
                val profit = hisObj.optString("profit")
                val balanceEnd = hisObj.optString("balanceEnd")
                // receiptId is read as a number; a missing or empty value gives 0.
                val receiptId = hisObj.optLong("receiptId")
                val historyItem = HistoryItem(operation, comment, profit, balanceEnd, receiptId)
                val order_id = hisObj.optLong("order_id")
                val time = hisObj.optString("time")
                if (order_id != 0L) {
                    // Searches existing groups from newest to oldest, so a row joins the most
                    // recent group for its order.
                    var q = histItems.size - 1
                    while (q >= 0) {
                        val current = histItems[q]
                        if (current.orderId == order_id) {
                            current.items.add(historyItem)
                            // The index must be advanced before continue@historyLoop, because the
                            // loop's own i++ at the end is skipped.
                            i++
                            continue@historyLoop
                        }
                        q--
                    }
                }
                var current: HistoryListItem?
                val ordinfo = orderedInfoMap[order_id]
                // A header with order data is built only when the id is non-zero and present in
                // the map. Otherwise the group gets empty totals, zero distances and no addresses.
                if (order_id != 0L && ordinfo != null) {
                    current = HistoryListItem(
                        time,
                        order_id,
                        ordinfo.total,
                        ordinfo.currency,
                        ordinfo.getDistance,
                        ordinfo.orderDistance,
                        ordinfo.addresses,
                        ArrayList()
                    )
                } else {
                    current = HistoryListItem(time, 0, "", "", 0.0, 0.0, ArrayList(), ArrayList())
                }
                current.items.add(historyItem)
                histItems.add(current)
                i++
            }
            // The adapter receives page, first and lastPage together so it can append or replace
            // and decide whether to load more.
            listAdapter!!.addItems(histItems, page, first, lastPage)
            if (first) binding.historyList.scrollToPosition(0)
        } catch (e: JSONException) {
        } catch (e: UnsupportedEncodingException) {
        }
        // Runs after both success and caught errors, so a failed reply still stops the spinner and
        // allows a new request.
        binding.srlHistory.isRefreshing = false
        pageRequested = false
    }






    /**
     * Rebuilds the two distance chips. With a bar selected, it shows that bar's date, formatted
     * for the current grouping, together with its values. With null it hides the title and shows
     * labels only. The chip order and colours match the stack order built in groupDistanceData.
     */
    private fun updateDistanceLegend(item:BarEntry?) {
        clearLegendView()

        binding.chartSelectedTitle.visibility = if (item == null) View.GONE else View.VISIBLE
        if (item != null) {
            val selectedMode = lastStackMode ?: StackMode.DAY

            val sdt = when (selectedMode) {
                StackMode.DAY -> SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                StackMode.WEEK -> {
                    val dateMask = getString(R.string.history_bar_selected_title_week)
                    SimpleDateFormat(dateMask, Locale.getDefault())
                }
                StackMode.MONTH -> SimpleDateFormat("MMMM yyyy", Locale.getDefault())
            }

            // Bars built by groupDistanceData carry a DistanceStatisticsItem, and its ts is in
            // seconds, hence the multiplication by 1000.
            val itemData = (item.data as DistanceStatisticsItem)
            val ts = Date(itemData.ts * 1000)
            binding.chartSelectedTitle.text =
                getString(R.string.history_bar_selected_title, sdt.format(ts))
        }

        val legendListViewIds = ArrayList<Int>()

        makeLegendView(
            legendListViewIds,
            (item?.data as? DistanceStatisticsItem)?.pickupDistance,
            distanceFormatter,
            getString(R.string.history_distance_chart_to_get),
            -6053819
        )

        makeLegendView(
            legendListViewIds,
            (item?.data as? DistanceStatisticsItem)?.orderDistance,
            distanceFormatter,
            getString(R.string.history_distance_chart_order),
            -12278967
        )

        // Hands the new chip ids to the Flow helper, which lays them out. clearLegendView uses the
        // same ids to remove the chips later.
        binding.flowLegend.setReferencedIds(legendListViewIds.toIntArray())
    }

    /**
     * One bar's values. ts is in epoch seconds and, after grouping, is the bucket start. add
     * mutates in place, so grouping works on copies to keep distanceDataItems unchanged.
     */
    data class DistanceStatisticsItem(val ts:Long,var pickupDistance:Float,var orderDistance:Float){
        fun add(other:DistanceStatisticsItem){
            pickupDistance+=other.pickupDistance
            orderDistance+=other.orderDistance
        }
    }

    /**
     * Per-day distance values from the last "distance_days" reply. Regrouping on zoom reads them
     * again, so they are replaced only by a new reply.
     */
    private var distanceDataItems = arrayListOf<DistanceStatisticsItem>()
    /**
     * Chooses a grouping from the visible span: under 35 days is daily, under 90 weekly, otherwise
     * monthly; 60 days gives WEEK. The data is rebuilt only when the grouping changes or
     * lastStackMode was reset. An empty list leaves the chart as it is.
     */
    private fun groupDistanceData(displayedRangeInDays: Float){
        if (distanceDataItems.isEmpty())
            return

        val stackMode = when {
            displayedRangeInDays < 35 -> StackMode.DAY
            displayedRangeInDays < 90 -> StackMode.WEEK
            else -> StackMode.MONTH
        }
        if (lastStackMode != stackMode) {
            lastStackMode = stackMode

            // Bucket length in seconds: 604,800 for a week and 86,400 for a day. Only the week
            // length enters the bucket arithmetic.
            val intervalLength = if (stackMode == StackMode.WEEK) 604800 else 86400
            // The week grid is anchored to the midnight that starts the Monday of the week that
            // contains rangeStart, as the days' ts are local day starts.
            val firstWeekStart = if (stackMode == StackMode.WEEK) {
                with(Calendar.getInstance()) {
                    time = rangeStart
                    set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                    time.time / 1000
                }
            } else {
                rangeStart.time / 1000
            }


            val stackedItems = arrayListOf<DistanceStatisticsItem>()
            if (stackMode == StackMode.DAY)
                stackedItems.addAll(distanceDataItems)
            else {
                val intervalsMap = HashMap<Long, DistanceStatisticsItem>()

                val calendar = Calendar.getInstance()
                distanceDataItems.forEach { item ->
                    val weekStart = if (stackMode == StackMode.WEEK) {
                        val offsetInSeconds = item.ts - firstWeekStart
                        firstWeekStart + (offsetInSeconds / intervalLength.toLong()) * intervalLength
                    } else {
                        // Monthly bucket: the item's date moved to the 1st of its month, keeping
                        // its time of day, in seconds. All items of one month share that key.
                        calendar.time = Date(item.ts * 1000)
                        calendar.set(Calendar.DAY_OF_MONTH, 1)
                        calendar.time.time / 1000
                    }


                    val stackedItem = intervalsMap[weekStart]
                    if (stackedItem != null)
                        stackedItem.add(item)
                    else
                        intervalsMap[weekStart] = item.copy(ts = weekStart)
                }
                stackedItems.addAll(intervalsMap.values)

                // HashMap values come in no set order, and bars are sorted by time so they run
                // left to right.
                if (stackedItems.size > 1)
                    stackedItems.sortBy { it.ts }
            }
            // The axis labels and the days-button caption follow the new grouping.
            binding.dayChart.xAxis.valueFormatter = LineChartXAxisValueFormatter(stackMode)
            binding.radioButtonDays.text = when (stackMode) {
                StackMode.DAY -> getString(R.string.history_chart_daily)
                StackMode.WEEK -> getString(R.string.history_chart_weekly)
                StackMode.MONTH -> getString(R.string.history_chart_monthly)
            }

            // The data is replaced and any highlight cleared below, so the legend is reset to
            // labels only.
            updateDistanceLegend(null)
            val barEntries = arrayListOf<BarEntry>()

            stackedItems.forEach { item ->
                val currentEntry = arrayListOf<Float>()
                currentEntry += item.pickupDistance
                currentEntry += item.orderDistance

                val timestamp = item.ts
                // X position is whole days since the epoch: ts 864,000 gives 10. Week and month
                // buckets also sit at their first day.
                val index = TimeUnit.SECONDS.toDays(timestamp).toFloat()

                barEntries += BarEntry(
                    index,
                    currentEntry.toFloatArray(),
                    null,
                    item
                )
            }

            // Stack colours in segment order, pickup then order distance, matching the chips in
            // updateDistanceLegend.
            val colors = arrayListOf<Int>(-6053819,-12278967)
            BarDataSet(barEntries, "").apply {
                setDrawIcons(false)
                setColors(colors)
                valueTextSize = 12f
                valueFormatter=distanceFormatter
            }.let {
                val dataSet = arrayListOf<IBarDataSet>()
                dataSet.add(it)

                BarData(dataSet).apply {
                    setValueTextColor(Color.WHITE)
                    // Bar width is in x units, which are days: 0.8 for a day, 6 for a week bucket
                    // and 28 for a month bucket.
                    barWidth = when (stackMode) {
                        StackMode.DAY -> 0.8f
                        StackMode.WEEK -> 6f
                        StackMode.MONTH -> 28f
                    }
                }.let {
                    binding.dayChart.data = it
                    // Clears any highlight left over from the replaced data, so the listener does
                    // not report a bar from the old set.
                    binding.dayChart.highlightValues(null)
                }
            }
        }
    }


    /**
     * One bar of order counts, stored as floats for the chart. Its add mutates in place, as with
     * DistanceStatisticsItem.
     */
    data class OrdersStatisticsItem(val ts:Long, var complete:Float, var canceled:Float, var offered:Float, var available:Float){
        fun add(other:OrdersStatisticsItem){
            complete+=other.complete
            canceled+=other.canceled
            offered+=other.offered
            available+=other.available
        }
    }

    /**
     * Per-day order counts from the last "orders_days" reply, kept for regrouping on zoom.
     */
    private var ordersDataItems = arrayListOf<OrdersStatisticsItem>()
    /**
     * Same grouping rules and thresholds as groupDistanceData, applied to order counts, with four
     * stack segments.
     */
    private fun groupOrdersData(displayedRangeInDays: Float){
        if (ordersDataItems.isEmpty())
            return

        val stackMode = when {
            displayedRangeInDays < 35 -> StackMode.DAY
            displayedRangeInDays < 90 -> StackMode.WEEK
            else -> StackMode.MONTH
        }
        if (lastStackMode != stackMode) {
            lastStackMode = stackMode

            val intervalLength = if (stackMode == StackMode.WEEK) 604800 else 86400
            val firstWeekStart = if (stackMode == StackMode.WEEK) {
                with(Calendar.getInstance()) {
                    time = rangeStart
                    set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                    time.time / 1000
                }
            } else {
                rangeStart.time / 1000
            }


            val stackedItems = arrayListOf<OrdersStatisticsItem>()
            if (stackMode == StackMode.DAY)
                stackedItems.addAll(ordersDataItems)
            else {
                val intervalsMap = HashMap<Long, OrdersStatisticsItem>()

                val calendar = Calendar.getInstance()
                ordersDataItems.forEach { item ->
                    val weekStart = if (stackMode == StackMode.WEEK) {
                        val offsetInSeconds = item.ts - firstWeekStart
                        firstWeekStart + (offsetInSeconds / intervalLength.toLong()) * intervalLength
                    } else {
                        calendar.time = Date(item.ts * 1000)
                        calendar.set(Calendar.DAY_OF_MONTH, 1)
                        calendar.time.time / 1000
                    }


                    val stackedItem = intervalsMap[weekStart]
                    if (stackedItem != null)
                        stackedItem.add(item)
                    else
                        intervalsMap[weekStart] = item.copy(ts = weekStart)
                }
                stackedItems.addAll(intervalsMap.values)

                if (stackedItems.size > 1)
                    stackedItems.sortBy { it.ts }
            }
            binding.dayChart.xAxis.valueFormatter = LineChartXAxisValueFormatter(stackMode)
            binding.radioButtonDays.text = when (stackMode) {
                StackMode.DAY -> getString(R.string.history_chart_daily)
                StackMode.WEEK -> getString(R.string.history_chart_weekly)
                StackMode.MONTH -> getString(R.string.history_chart_monthly)
            }
            updateOrdersLegend(null)
            val barEntries = arrayListOf<BarEntry>()

            stackedItems.forEach { item ->
                val currentEntry = arrayListOf<Float>()
                currentEntry += item.complete
                currentEntry +=  item.canceled
                currentEntry += item.offered
                currentEntry += item.available

                val timestamp = item.ts
                val index = TimeUnit.SECONDS.toDays(timestamp).toFloat()

                val yValues = currentEntry.toFloatArray()
                barEntries += BarEntry(
                    index,
                    yValues,
                    null,
                    item
                )
            }

            // Colours in segment order complete, canceled, offered, available, matching
            // updateOrdersLegend and the orders pie.
            val colors = arrayListOf<Int>(-12278967,-6077089,-5209535,-6053819)
            BarDataSet(barEntries, "").apply {
                setDrawIcons(false)
                setColors(colors)
                valueTextSize = 12f
                valueFormatter=piecesFormatter
            }.let {
                val dataSet = arrayListOf<IBarDataSet>()
                dataSet.add(it)

                BarData(dataSet).apply {
                    setValueTextColor(Color.WHITE)
                    barWidth = when (stackMode) {
                        StackMode.DAY -> 0.8f
                        StackMode.WEEK -> 6f
                        StackMode.MONTH -> 28f
                    }
                }.let {
                    binding.dayChart.data = it
                    binding.dayChart.highlightValues(null)
                }
            }
        }
    }

    /**
     * Rebuilds the four order chips. The formatter is null, so makeLegendView shows each count
     * truncated to an integer. Title and date handling match updateDistanceLegend.
     */
    private fun updateOrdersLegend(item: BarEntry?) {
        clearLegendView()

        binding.chartSelectedTitle.visibility = if (item == null) View.GONE else View.VISIBLE
        if (item != null) {
            val selectedMode = lastStackMode ?: StackMode.DAY

            val sdt = when (selectedMode) {
                StackMode.DAY -> SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                StackMode.WEEK -> {
                    val dateMask = getString(R.string.history_bar_selected_title_week)
                    SimpleDateFormat(dateMask, Locale.getDefault())
                }
                StackMode.MONTH -> SimpleDateFormat("MMMM yyyy", Locale.getDefault())
            }

            val itemData = (item.data as OrdersStatisticsItem)
            val ts = Date(itemData.ts * 1000)
            binding.chartSelectedTitle.text =
                getString(R.string.history_bar_selected_title, sdt.format(ts))
        }

        val legendListViewIds = ArrayList<Int>()

        makeLegendView(
            legendListViewIds,
            (item?.data as? OrdersStatisticsItem)?.complete,
            null,
            getString(R.string.history_orders_complete),
            -12278967
        )

        makeLegendView(
            legendListViewIds,
            (item?.data as? OrdersStatisticsItem)?.canceled,
            null,
            getString(R.string.history_orders_canceled),
            -6077089
        )

        makeLegendView(
            legendListViewIds,
            (item?.data as? OrdersStatisticsItem)?.offered,
            null,
            getString(R.string.history_orders_offered),
            -5209535
        )

        makeLegendView(
            legendListViewIds,
            (item?.data as? OrdersStatisticsItem)?.available,
            null,
            getString(R.string.history_orders_available),
            -6053819
        )

        binding.flowLegend.setReferencedIds(legendListViewIds.toIntArray())
    }

    /**
     * Rebuilds the money chips. The optional categories appear only when flagged in
     * moneyStatisticsVisibility, and earnings is always shown last. This keeps the same order and
     * colours as the stack segments built in groupMoneyData.
     */
    private fun updateMoneyLegend(item:BarEntry?){
        clearLegendView()

        binding.chartSelectedTitle.visibility = if (item == null) View.GONE else View.VISIBLE
        if (item != null) {
            val selectedMode = lastStackMode ?: StackMode.DAY

            val sdt = when (selectedMode) {
                StackMode.DAY -> SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                StackMode.WEEK -> {
                    val dateMask = getString(R.string.history_bar_selected_title_week)
                    SimpleDateFormat(dateMask, Locale.getDefault())
                }
                StackMode.MONTH -> SimpleDateFormat("MMMM yyyy", Locale.getDefault())
            }

            val itemData = (item.data as MoneyStatisticsItem)
            val ts = Date(itemData.ts * 1000)
            binding.chartSelectedTitle.text =
                getString(R.string.history_bar_selected_title, sdt.format(ts))
        }

        val legendListViewIds = ArrayList<Int>()

        if (moneyStatisticsVisibility.hasBuyShift){
            makeLegendView(
                legendListViewIds,
                (item?.data as? MoneyStatisticsItem)?.buyShift,
                moneyFormatter,
                getString(R.string.history_money_buy_shift),
                -6077089
            )
        }
        if (moneyStatisticsVisibility.hasCommissions){
            makeLegendView(
                legendListViewIds,
                (item?.data as? MoneyStatisticsItem)?.commissions,
                moneyFormatter,
                getString(R.string.history_money_commissions),
                -6053819
            )
        }
        if (moneyStatisticsVisibility.hasPenalties){
            makeLegendView(
                legendListViewIds,
                (item?.data as? MoneyStatisticsItem)?.penalties,
                moneyFormatter,
                getString(R.string.history_money_penalties),
                -6077115
            )
        }
        if (moneyStatisticsVisibility.hasAwards){
            makeLegendView(
                legendListViewIds,
                (item?.data as? MoneyStatisticsItem)?.awards,
                moneyFormatter,
                getString(R.string.history_money_awards),
                -12223325
            )
        }
        if (moneyStatisticsVisibility.hasPartners){
            makeLegendView(
                legendListViewIds,
                (item?.data as? MoneyStatisticsItem)?.partners,
                moneyFormatter,
                getString(R.string.history_money_partners),
                -7819199
            )
        }

        makeLegendView(
            legendListViewIds,
            (item?.data as? MoneyStatisticsItem)?.earnings,
            moneyFormatter,
            getString(R.string.history_money_earnings),
            -12278967
        )

        binding.flowLegend.setReferencedIds(legendListViewIds.toIntArray())
    }

    /**
     * One bar of money values. earnings is revenue minus the flagged deductions, clamped at 0 in
     * onStatistics. Fields not flagged are 0.
     */
    data class MoneyStatisticsItem(val ts:Long, var buyShift:Float, var commissions:Float, var penalties:Float, var awards:Float, var partners:Float, var earnings:Float){
        fun add(other:MoneyStatisticsItem){
            buyShift+=other.buyShift
            commissions+=other.commissions
            penalties+=other.penalties
            awards+=other.awards
            partners+=other.partners
            earnings+=other.earnings
        }
    }

    /**
     * Records which optional money categories the last "money_days" reply listed in has_fields.
     * The flags decide which stack segments, colours and chips exist, and they are cleared before
     * each parse.
     */
    private class MoneyStatisticsVisibility(){
        var hasBuyShift: Boolean = false
        var hasCommissions: Boolean = false
        var hasPenalties: Boolean = false
        var hasAwards: Boolean = false
        var hasPartners: Boolean = false

        fun clear(){
            hasBuyShift=false
            hasCommissions=false
            hasPenalties=false
            hasAwards=false
            hasPartners=false
        }
    }
    private var moneyStatisticsVisibility = MoneyStatisticsVisibility()

    /**
     * Per-day money values from the last "money_days" reply, kept for regrouping on zoom.
     */
    private var moneyDataItems = arrayListOf<MoneyStatisticsItem>()
    /**
     * Same grouping rules as groupDistanceData. Each stack holds only the flagged categories plus
     * earnings, so with two flags a bar has three segments. The colour list is built in the same
     * flag order so segments and colours line up.
     */
    private fun groupMoneyData(displayedRangeInDays: Float){
        if (moneyDataItems.isEmpty())
            return

        val stackMode = when {
            displayedRangeInDays < 35 -> StackMode.DAY
            displayedRangeInDays < 90 -> StackMode.WEEK
            else -> StackMode.MONTH
        }
        if (lastStackMode != stackMode) {
            lastStackMode = stackMode

            val intervalLength = if (stackMode == StackMode.WEEK) 604800 else 86400
            val firstWeekStart = if (stackMode == StackMode.WEEK) {
                with(Calendar.getInstance()) {
                    time = rangeStart
                    set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                    time.time / 1000
                }
            } else {
                rangeStart.time / 1000
            }


            val stackedItems = arrayListOf<MoneyStatisticsItem>()
            if (stackMode == StackMode.DAY)
                stackedItems.addAll(moneyDataItems)
            else {
                val intervalsMap = HashMap<Long, MoneyStatisticsItem>()

                val calendar = Calendar.getInstance()
                moneyDataItems.forEach { item ->
                    val weekStart = if (stackMode == StackMode.WEEK) {
                        val offsetInSeconds = item.ts - firstWeekStart
                        firstWeekStart + (offsetInSeconds / intervalLength.toLong()) * intervalLength
                    } else {
                        calendar.time = Date(item.ts * 1000)
                        calendar.set(Calendar.DAY_OF_MONTH, 1)
                        calendar.time.time / 1000
                    }


                    val stackedItem = intervalsMap[weekStart]
                    if (stackedItem != null)
                        stackedItem.add(item)
                    else
                        intervalsMap[weekStart] = item.copy(ts = weekStart)
                }
                stackedItems.addAll(intervalsMap.values)

                if (stackedItems.size > 1)
                    stackedItems.sortBy { it.ts }
            }
            binding.dayChart.xAxis.valueFormatter = LineChartXAxisValueFormatter(stackMode)
            binding.radioButtonDays.text = when (stackMode) {
                StackMode.DAY -> getString(R.string.history_chart_daily)
                StackMode.WEEK -> getString(R.string.history_chart_weekly)
                StackMode.MONTH -> getString(R.string.history_chart_monthly)
            }

            updateMoneyLegend(null)
            val barEntries = arrayListOf<BarEntry>()

            stackedItems.forEach { item ->
                val currentEntry = arrayListOf<Float>()
                if (moneyStatisticsVisibility.hasBuyShift)
                    currentEntry +=  item.buyShift
                if (moneyStatisticsVisibility.hasCommissions)
                    currentEntry += item.commissions
                if (moneyStatisticsVisibility.hasPenalties)
                    currentEntry += item.penalties
                if (moneyStatisticsVisibility.hasAwards)
                    currentEntry += item.awards
                if (moneyStatisticsVisibility.hasPartners)
                    currentEntry += item.partners

                currentEntry += item.earnings

                val timestamp = item.ts
                val index = TimeUnit.SECONDS.toDays(timestamp).toFloat()

                val yValues = currentEntry.toFloatArray()
                barEntries += BarEntry(
                    index,
                    yValues,
                    null,
                    item
                )
            }

            val colors = arrayListOf<Int>()
            if (moneyStatisticsVisibility.hasBuyShift)
                colors += -6077089
            if (moneyStatisticsVisibility.hasCommissions)
                colors += -6053819
            if (moneyStatisticsVisibility.hasPenalties)
                colors += -6077115
            if (moneyStatisticsVisibility.hasAwards)
                colors += -12223325
            if (moneyStatisticsVisibility.hasPartners)
                colors += -7819199

            colors += -12278967
            BarDataSet(barEntries, "").apply {
                setDrawIcons(false)
                setColors(colors)
                valueTextSize = 12f
                // Zero-valued segments get an empty label, so unflagged or empty parts do not
                // print "0.00" over the bar.
                valueFormatter= object : ValueFormatter() {
                    override fun getFormattedValue(value: Float): String {
                        if (value == 0f)
                            return ""
                        return moneyFormatter.getFormattedValue(value)
                    }
                }
            }.let {
                val dataSet = arrayListOf<IBarDataSet>()
                dataSet.add(it)

                BarData(dataSet).apply {
                    setValueTextColor(Color.WHITE)
                    barWidth = when (stackMode) {
                        StackMode.DAY -> 0.8f
                        StackMode.WEEK -> 6f
                        StackMode.MONTH -> 28f
                    }
                }.let {
                    binding.dayChart.data = it
                    binding.dayChart.highlightValues(null)
                }
            }
        }
    }
    /**
     * Handles a statistics reply: the third token is URL-encoded JSON, and "what" picks the
     * branch. The currency suffix comes from the first service unit with a non-empty currency,
     * else it is empty. Total branches fill the pie and chips; days branches fill the per-mode
     * list and group it. The view is shown only if the toggle still matches, since the user may
     * have switched meanwhile.
     */
    fun onStatistics(msg: String) {
        val list = msg.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val activity = this.activity as MainMaterialActivity? ?: return
        val currency = activity.talmefenService?.units
            ?.firstOrNull { it.currency.isNotEmpty() }
            ?.let { getString(CommonFunctions.getCurrencyId3(it.currency)) } ?: ""
        moneyFormatter.setCurrency(currency)
        try {
            if (list.size < 3) return

            // Text colour is black when selected_schema is 0 and white otherwise, matching the
            // chart setup.
            val isDarkTheme = activity.selected_schema == 0

            val textColor=if(isDarkTheme) Color.BLACK else Color.WHITE
            val decoded_str = URLDecoder.decode(list[2], "UTF-8")
            val jsonStat = JSONObject(decoded_str)
            val typeStat = jsonStat.optString("what")
            if (typeStat == "money_total") {
                clearLegendView()
                val legendListViewIds = ArrayList<Int>()

                val total_plus = jsonStat.optDouble("total_plus").toFloat()
                val total_minus =jsonStat.optDouble("total_minus").toFloat()
                // The progress bar shows income as a share of income plus expenses, scaled by 100
                // to keep cents. Plus 150.25 and minus 49.75 give max 20000 and progress 15025.
                // With both zero it shows 1 of 2, half full.
                if(total_minus == 0f && total_plus == 0f){
                    binding.moneyAccountIncome.max=2
                    binding.moneyAccountIncome.progress=1
                }
                else{
                    binding.moneyAccountIncome.max=((total_plus+total_minus)*100).toInt()
                    binding.moneyAccountIncome.progress=(total_plus*100).toInt()
                }
                binding.accountOperationsIncome.text=getString(R.string.account_income, moneyFormatter.getFormattedValue(total_plus))
                binding.accountOperationsExpenses.text=getString(R.string.account_expenses, moneyFormatter.getFormattedValue(total_minus))

                val yVals = ArrayList<PieEntry>()
                val colors = ArrayList<Int>()

                val revenue = jsonStat.optDouble("revenue").toFloat()
                val buyShift = jsonStat.optDouble("buy_shift").toFloat()
                val commissions = jsonStat.optDouble("commissions").toFloat()
                val penalties = jsonStat.optDouble("penalties").toFloat()
                val awards = jsonStat.optDouble("awards").toFloat()

                val partners = jsonStat.optDouble("partners").toFloat()
                // Example: revenue 1000, buy shift 100, commissions 150, penalties 50 give finalPP
                // 700. With awards 20 and partners 30 the centre total is 1050.
                val finalPP = revenue - buyShift - commissions - penalties
                val rev = revenue + awards + partners

                // Zero categories get neither a slice nor a chip. Slices, colours and chips are
                // appended together so they stay in the same order.
                if (buyShift != 0f) {
                    val cer = getString(R.string.history_money_buy_shift)
                    yVals.add(PieEntry(buyShift, cer))
                    colors.add(-6077089)

                    makeLegendView(legendListViewIds, buyShift, moneyFormatter, cer, -6077089)
                }

                if (commissions != 0f) {
                    val cer = getString(R.string.history_money_commissions)
                    yVals.add(PieEntry(commissions, cer))
                    colors.add(-6053819)

                    makeLegendView(legendListViewIds, commissions, moneyFormatter, cer, -6053819)
                }

                if (penalties != 0f) {
                    val cer = getString(R.string.history_money_penalties)
                    yVals.add(PieEntry(penalties, cer))
                    colors.add(-6077115)

                    makeLegendView(legendListViewIds, penalties, moneyFormatter, cer, -6077115)
                }

                if (awards != 0f) {
                    val cer = getString(R.string.history_money_awards)
                    yVals.add(PieEntry(awards, cer))
                    colors.add(-12223325)

                    makeLegendView(legendListViewIds, awards, moneyFormatter, cer, -12223325)
                }

                if (partners != 0f) {
                    val cer = getString(R.string.history_money_partners)
                    yVals.add(PieEntry(partners, cer))
                    colors.add(-7819199)

                    makeLegendView(legendListViewIds, partners, moneyFormatter, cer, -7819199)
                }
                // Positive earnings get an earnings slice. A negative result is drawn as an
                // expenses slice of its absolute value, for example -200 becomes a 200 slice.
                // Exactly 0 adds nothing.
                if (finalPP > 0f) {
                    val cer = getString(R.string.history_money_earnings)
                    yVals.add(PieEntry(finalPP, cer))
                    colors.add(-12278967)

                    makeLegendView(legendListViewIds, finalPP, moneyFormatter, cer, -12278967)
                }else if(finalPP<0f) {
                    val cer = getString(R.string.history_money_expenses)
                    yVals.add(PieEntry(abs(finalPP), cer))
                    colors.add(-4567995)

                    makeLegendView(legendListViewIds, abs(finalPP), moneyFormatter, cer, -4567995)
                }

                binding.flowLegend.setReferencedIds(legendListViewIds.toIntArray())

                PieDataSet(yVals, "").apply {
                    setDrawIcons(false)
                    xValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
                    yValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
                    valueLineColor = textColor
                    valueLinePart1Length = 0.3f
                    sliceSpace = 4f
                    selectionShift = 0f
                    setColors(colors)
                }.let {
                    val data = PieData(it)
                    with(data) {
                        setValueFormatter(moneyFormatter)
                        setValueTextSize(14f)
                        setValueTextColor(textColor)
                    }
                    // Unchecking before the new data is set means the percent listener, if it
                    // fires, acts on the old or empty pie. The new data keeps moneyFormatter.
                    binding.pieModePercent.isChecked = false

                    binding.pieChart.run {
                        this.data = data
                        centerText = generateCenterMoneyPieChartText(rev, textColor)
                        highlightValues(null)
                    }

                    // The pie is revealed only if total is still selected. A late reply after
                    // switching to days updates the pie data without showing it.
                    if(binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonTotal) {
                        binding.dayChart.visibility = View.GONE
                        binding.chartSelectedTitle.visibility = View.GONE
                        binding.accountOperationsGroup.visibility =
                            if (currentChartMode == ChartMode.MONEY) View.VISIBLE else View.GONE
                        binding.pieChart.visibility = View.VISIBLE
                        binding.pieModePercent.visibility = View.VISIBLE
                        binding.pieChart.animateY(500, Easing.EaseInOutQuad)
                    }
                }
            } else if(typeStat == "money_days") {
                // getJSONArray throws if has_fields is missing, which the catch below logs. The
                // codes "s", "c", "p", "a" and "b" set the flags, and unknown codes are ignored.
                val has_fields = jsonStat.getJSONArray("has_fields")
                moneyStatisticsVisibility.clear()
                moneyDataItems.clear()

                for (i in 0 until has_fields.length()){
                    when(has_fields.getString(i)){
                        "s" -> moneyStatisticsVisibility.hasBuyShift = true
                        "c" -> moneyStatisticsVisibility.hasCommissions = true
                        "p" -> moneyStatisticsVisibility.hasPenalties = true
                        "a" -> moneyStatisticsVisibility.hasAwards = true
                        "b" -> moneyStatisticsVisibility.hasPartners = true
                    }
                }

                val colors = ArrayList<Int>((has_fields.length() - 1).coerceAtLeast(0))
                val names = ArrayList<String>((has_fields.length() - 1).coerceAtLeast(0))

                if (moneyStatisticsVisibility.hasBuyShift){
                    colors += -6077089
                    names += getString(R.string.history_money_buy_shift)
                }
                if (moneyStatisticsVisibility.hasCommissions){
                    colors += -6053819
                    names += getString(R.string.history_money_commissions)
                }
                if (moneyStatisticsVisibility.hasPenalties){
                    colors += -6077115
                    names += getString(R.string.history_money_penalties)
                }
                if (moneyStatisticsVisibility.hasAwards){
                    colors += -12223325
                    names +=getString(R.string.history_money_awards)
                }
                if (moneyStatisticsVisibility.hasPartners){
                    colors += -7819199
                    names += getString(R.string.history_money_partners)
                }

                colors += -12278967
                names +=getString(R.string.history_money_earnings)

                updateMoneyLegend(null)

                val jarrstat = jsonStat.getJSONArray("stats")
                var min_item_ts: Long = Long.MAX_VALUE
                var max_item_ts:Long = Long.MIN_VALUE
                run {
                    var i = 0
                    val len = jarrstat.length()
                    while (i < len) {
                        val sitem = jarrstat.getJSONObject(i)
                        // amount starts as revenue, and each flagged deduction is subtracted.
                        // Unflagged fields are not read, so the reply need not contain them. A
                        // negative result is clamped at 0: revenue 50 with buy shift 80 gives 0.
                        var amount = sitem.getDouble("revenue").toFloat()
                        val buyShift = if (moneyStatisticsVisibility.hasBuyShift) sitem.getDouble("buy_shift").toFloat() else 0f
                        if (moneyStatisticsVisibility.hasBuyShift)
                            amount -= buyShift
                        val commissions = if (moneyStatisticsVisibility.hasCommissions) sitem.getDouble("commissions").toFloat() else 0f
                        if (moneyStatisticsVisibility.hasCommissions)
                            amount -= commissions
                        val penalties = if (moneyStatisticsVisibility.hasPenalties) sitem.getDouble("penalties").toFloat() else 0f
                        if (moneyStatisticsVisibility.hasPenalties)
                            amount -= penalties
                        val awards = if (moneyStatisticsVisibility.hasAwards) sitem.getDouble("awards").toFloat() else 0f
                        val partners = if (moneyStatisticsVisibility.hasPartners) sitem.getDouble("partners").toFloat() else 0f
                        if (amount < 0) amount = 0f
                        val ts: Long = sitem.getLong("ts")
                        if (ts < min_item_ts) min_item_ts = ts
                        if (ts > max_item_ts) max_item_ts = ts

                        moneyDataItems += MoneyStatisticsItem(ts, buyShift, commissions, penalties, awards, partners, amount)
                        ++i
                    }
                }
                // Span in whole days including both ends: days 10 to 49 give 40, which selects
                // WEEK. An empty stats array leaves the extremes at their initial values, but
                // groupMoneyData then returns at once on the empty list.
                val displayedRangeInDays=TimeUnit.SECONDS.toDays(max_item_ts)-TimeUnit.SECONDS.toDays(min_item_ts)+1
                groupMoneyData(displayedRangeInDays.toFloat())

                binding.dayChart.setFitBars(true)
                binding.dayChart.invalidate()

                if(binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonDays) {
                    binding.accountOperationsGroup.visibility = View.GONE
                    binding.pieChart.visibility = View.GONE
                    binding.dayChart.visibility = View.VISIBLE
                    binding.dayChart.animateY(500, Easing.EaseInOutQuad)
                }
            }
            else if(typeStat == "distance_days") {
                // Replaces the per-day distance list and groups it for the span of days present.
                // lastStackMode was reset by getStats, so the chart is rebuilt.
                val jarrstat = jsonStat.getJSONArray("stats")
                distanceDataItems.clear()
                var min_item_ts: Long = Long.MAX_VALUE
                var max_item_ts:Long = Long.MIN_VALUE
                var i = 0
                val len = jarrstat.length()
                while (i < len) {
                    val sitem = jarrstat.getJSONObject(i)
                    val pickup = sitem.getDouble("pickup").toFloat()
                    val distance = sitem.getDouble("distance").toFloat()
                    val ts: Long = sitem.getLong("ts")
                    if (ts < min_item_ts) min_item_ts = ts
                    if (ts > max_item_ts) max_item_ts = ts

                    distanceDataItems += DistanceStatisticsItem(ts, pickup, distance)
                    ++i
                }
                val displayedRangeInDays=TimeUnit.SECONDS.toDays(max_item_ts)-TimeUnit.SECONDS.toDays(min_item_ts)+1
                groupDistanceData(displayedRangeInDays.toFloat())

                binding.dayChart.setFitBars(true)
                binding.dayChart.invalidate()


                if(binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonDays) {
                    binding.accountOperationsGroup.visibility = View.GONE
                    binding.pieChart.visibility = View.GONE
                    binding.dayChart.visibility = View.VISIBLE
                    binding.dayChart.animateY(500, Easing.EaseInOutQuad)
                }
            }
            else if(typeStat == "distance_total") {
                clearLegendView()

                // The centre shows pickup plus order distance together; the slices below show them
                // separately.
                binding.pieChart.centerText = generateCenterDistancePieChartText(jsonStat.optDouble("distance_pick_up").toFloat() + jsonStat.optDouble("distance").toFloat(), textColor)

                val yVals = ArrayList<PieEntry>()
                val colors = ArrayList<Int>()
                val legendListViewIds = ArrayList<Int>()

                val pickupDistance = jsonStat.optDouble("distance_pick_up").toFloat()
                // Zero distances are skipped, so an all-zero reply leaves an empty pie with only
                // the centre text.
                if (pickupDistance != 0f) {
                    val ellipsedPickupName=getString(R.string.history_distance_chart_to_get)
                    yVals.add(PieEntry(pickupDistance, ellipsedPickupName))
                    colors.add(-6053819)

                    makeLegendView(legendListViewIds, pickupDistance, distanceFormatter, ellipsedPickupName, -6053819)
                }

                val dist = jsonStat.optDouble("distance").toFloat()
                if (dist != 0f) {
                    val ellipsedNameOrder=getString(R.string.history_distance_chart_order)
                    yVals.add(PieEntry(dist, ellipsedNameOrder))
                    colors.add(-12278967)

                    makeLegendView(legendListViewIds, dist, distanceFormatter, ellipsedNameOrder, -12278967)
                }

                binding.flowLegend.setReferencedIds(legendListViewIds.toIntArray())

                PieDataSet(yVals, "").apply {
                    setDrawIcons(false)
                    sliceSpace = 4f
                    selectionShift = 0f
                    xValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
                    yValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
                    valueLineColor = textColor
                    valueLinePart1Length = 0.3f
                    setColors(colors)
                }.let {
                    val data = PieData(it)
                    with(data) {
                        setValueFormatter(distanceFormatter)
                        setValueTextSize(14f)
                        setValueTextColor(textColor)
                    }
                    binding.pieModePercent.isChecked = false
                    binding.pieChart.data = data
                    binding.pieChart.invalidate()

                    if(binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonTotal) {
                        binding.dayChart.visibility = View.GONE
                        binding.chartSelectedTitle.visibility = View.GONE
                        binding.accountOperationsGroup.visibility =
                            if (currentChartMode == ChartMode.MONEY) View.VISIBLE else View.GONE
                        binding.pieChart.visibility = View.VISIBLE
                        binding.pieModePercent.visibility = View.VISIBLE
                        binding.pieChart.animateY(500, Easing.EaseInOutQuad)
                    }
                }
            }
            else if(typeStat == "orders_days") {
                // Replaces the per-day order list. getDouble throws on any missing count, which
                // ends parsing through the catch.
                val jarrstat = jsonStat.getJSONArray("stats")
                ordersDataItems.clear()
                var min_item_ts: Long = Long.MAX_VALUE
                var max_item_ts:Long = Long.MIN_VALUE
                var i = 0
                val len = jarrstat.length()
                while (i < len) {
                    val sitem = jarrstat.getJSONObject(i)
                    val complete = sitem.getDouble("complete").toFloat()
                    val canceled = sitem.getDouble("canceled").toFloat()
                    val offered = sitem.getDouble("offered").toFloat()
                    val available = sitem.getDouble("available").toFloat()
                    val ts: Long = sitem.getLong("ts")
                    if (ts < min_item_ts) min_item_ts = ts
                    if (ts > max_item_ts) max_item_ts = ts

                    ordersDataItems += OrdersStatisticsItem(ts, complete, canceled, offered, available)
                    ++i
                }
                val displayedRangeInDays=TimeUnit.SECONDS.toDays(max_item_ts)-TimeUnit.SECONDS.toDays(min_item_ts)+1
                groupOrdersData(displayedRangeInDays.toFloat())

                binding.dayChart.setFitBars(true)
                binding.dayChart.invalidate()


                if(binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonDays) {
                    binding.accountOperationsGroup.visibility = View.GONE
                    binding.pieChart.visibility = View.GONE
                    binding.dayChart.visibility = View.VISIBLE
                    binding.dayChart.animateY(500, Easing.EaseInOutQuad)
                }
            }
            else if(typeStat == "orders_total") {
                clearLegendView()

                // The orders centre text is a fixed string with no total.
                binding.pieChart.centerText = generateCenterOrdersPieChartText(textColor)

                val yVals = ArrayList<PieEntry>()
                val colors = ArrayList<Int>()
                val legendListViewIds = ArrayList<Int>()

                val complete = jsonStat.optDouble("complete").toFloat()
                if (complete != 0f) {
                    val ellipsedText=getString(R.string.history_orders_complete)
                    yVals.add(PieEntry(complete, ellipsedText))
                    colors.add(-12278967)

                    makeLegendView(legendListViewIds, complete, null, ellipsedText,  -12278967)
                }

                val canceled = jsonStat.optDouble("canceled").toFloat()
                if (canceled != 0f) {
                    val ellipsedText=getString(R.string.history_orders_canceled)
                    yVals.add(PieEntry(canceled, ellipsedText))
                    colors.add(-6077089)

                    makeLegendView(legendListViewIds, canceled, null, ellipsedText,  -6077089)
                }

                val offered = jsonStat.optDouble("offered").toFloat()
                if (offered != 0f) {
                    val ellipsedText=getString(R.string.history_orders_offered)
                    yVals.add(PieEntry(offered, ellipsedText))
                    colors.add(-5209535)

                    makeLegendView(legendListViewIds, offered, null, ellipsedText,  -5209535)
                }

                val available = jsonStat.optDouble("available").toFloat()
                if (available != 0f) {
                    val ellipsedText=getString(R.string.history_orders_available)
                    yVals.add(PieEntry(available, ellipsedText))
                    colors.add(-6053819)

                    makeLegendView(legendListViewIds, available, null, ellipsedText, -6053819)
                }

                binding.flowLegend.setReferencedIds(legendListViewIds.toIntArray())

                PieDataSet(yVals, "").apply {
                    setDrawIcons(false)
                    sliceSpace = 4f
                    selectionShift = 0f
                    xValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
                    yValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
                    valueLineColor = textColor
                    valueLinePart1Length = 0.3f
                    setColors(colors)
                }.let {
                    val data = PieData(it)
                    with(data) {
                        setValueFormatter(piecesFormatter)
                        setValueTextSize(14f)
                        setValueTextColor(textColor)
                    }
                    binding.pieModePercent.isChecked = false
                    binding.pieChart.data = data
                    binding.pieChart.invalidate()

                    if(binding.chartModeToggleGroup.checkedButtonId == R.id.radioButtonTotal) {
                        binding.dayChart.visibility = View.GONE
                        binding.chartSelectedTitle.visibility = View.GONE
                        binding.accountOperationsGroup.visibility =
                            if (currentChartMode == ChartMode.MONEY) View.VISIBLE else View.GONE
                        binding.pieChart.visibility = View.VISIBLE
                        binding.pieModePercent.visibility = View.VISIBLE
                        binding.pieChart.animateY(500, Easing.EaseInOutQuad)
                    }
                }
            }
        } catch (e: JSONException) {
            Log.d("TADriver", "!!!! Exception: $e")
        } catch (e: UnsupportedEncodingException) {
            Log.d("TADriver", "!!!! Exception: $e")
        }
        // Hides the chart progress bar after both success and logged parse errors.
        binding.updateChartPB.hide()
    }


    /**
     * Removes every legend chip that flowLegend references from the root layout, then empties the
     * references, so a rebuild does not stack new chips on old ones.
     */
    private fun clearLegendView() {
        binding.flowLegend.referencedIds.forEach { id ->
            binding.root.removeView(binding.root.findViewById(id))
        }
        binding.flowLegend.referencedIds = intArrayOf()
    }

    /**
     * Adds one chip to the root layout and appends its generated id to legendListViewIds for the
     * caller to pass to flowLegend. A null value shows the label only, and a null formatter
     * truncates to an integer. With label "X" and value 12.5 via moneyFormatter, the text is "X
     * 12.50" plus the currency, bolded after the label and its space.
     */
    private fun makeLegendView(
        legendListViewIds: ArrayList<Int>,
        value: Float?,
        formatter: ValueFormatter?,
        label: String,
        color: Int
    ) {
        val padding = CommonFunctions.DPtoPX(requireContext(), 4f)
        val textViewLayoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )

        val legendTextView = TextView(requireContext()).apply {
            layoutParams = textViewLayoutParams
            if (value != null){
                val format= formatter?.getFormattedValue(value) ?: value.toInt().toString()
                text = SpannableString("$label $format").apply {
                    setSpan(StyleSpan(Typeface.BOLD), label.length + 1, length, 0)
                }
            }
            else
                text=label

            setTextColor(Color.WHITE)

            // mutate gives this chip its own drawable state, so the colour filter does not tint
            // other users of the same resource.
            val textViewBackground = ContextCompat.getDrawable(
                requireContext(),
                R.drawable.statistics_legend_item_bg
            )?.mutate()
            textViewBackground?.colorFilter = PorterDuffColorFilter(
                color,
                PorterDuff.Mode.SRC_ATOP
            )
            background = textViewBackground
            setPadding(padding*2, padding, padding*2, padding)

            id=View.generateViewId()
            legendListViewIds+=id
        }

        binding.root.addView(legendTextView)
    }

    /**
     * Pie centre for money. The spans treat the first formattedValue.length characters as the
     * value, drawn at double size. Everything after the next character is drawn at 1.5 times as
     * the caption, and the whole text gets the given colour.
     */
    private fun  generateCenterMoneyPieChartText(value:Float, textColor:Int): SpannableString {
        val formattedValue=moneyFormatter.getFormattedValue(value)

        return SpannableString(getString(R.string.history_money_center, formattedValue)).apply {
            setSpan(RelativeSizeSpan(2f), 0, formattedValue.length, 0)
            setSpan(StyleSpan(Typeface.NORMAL), formattedValue.length+1, this.length, 0)
            setSpan(RelativeSizeSpan(1.5f), formattedValue.length+1, this.length, 0)
            setSpan(ForegroundColorSpan(textColor), 0, this.length, 0)
        }
    }

    private fun  generateCenterDistancePieChartText(value:Float, textColor:Int): SpannableString {
        // One decimal, dot turned into comma, ",0" removed: 12.0 becomes "12" and 12.5 becomes
        // "12,5".
        val format = String.format(Locale.getDefault(), "%.1f", value).replace(".", ",").replace(",0", "")
        val sourceString=getString(R.string.history_milage_center, format)
        // Text before the first newline is drawn at 2.3 times and the rest at 1.5 times. Without a
        // newline the index is -1, so the large span is skipped and the 1.5 span covers the whole
        // text.
        val newLineIndex = sourceString.indexOf('\n')

        return SpannableString(sourceString).apply {
            if (newLineIndex > 0)
                setSpan(RelativeSizeSpan(2.3f), 0, newLineIndex, 0)
            setSpan(StyleSpan(Typeface.NORMAL), newLineIndex+1, this.length, 0)
            setSpan(RelativeSizeSpan(1.5f), newLineIndex+1, this.length, 0)
            setSpan(ForegroundColorSpan(textColor), 0, this.length, 0)
        }
    }
    private fun  generateCenterOrdersPieChartText(textColor:Int): SpannableString {
        val sourceString=getString(R.string.history_orders_center)

        return SpannableString(sourceString).apply {
            setSpan(StyleSpan(Typeface.NORMAL), 0, this.length, 0)
            setSpan(RelativeSizeSpan(1.5f), 0, this.length, 0)
            setSpan(ForegroundColorSpan(textColor), 0, this.length, 0)
        }
    }

    /**
     * The host must forward its touch events here. While the period dropdown is open, a touch
     * outside its on-screen rectangle closes it. isAdded guards binding access when the fragment
     * is detached.
     */
    fun onTouchEvent(ev: MotionEvent) {
        if(isAdded && binding.periodListBG.visibility == View.VISIBLE){
            val r = Rect()
            binding.periodListBG.getGlobalVisibleRect(r)
            if(!r.contains(ev.rawX.toInt(), ev.rawY.toInt()))
                binding.periodListBG.visibility=View.GONE
        }
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreateView.
     */
    companion object {
        const val CHART_TAB="ChartTab"
        const val IS_VIEW_MODE_CHART="IsViewModeChart"
        const val IS_CHART_MODE_TOTAL="iSChartModeTotal"
        const val RANGE_START="RangeStart"
        const val RANGE_END="RangeEnd"
        const val PERIOD_TYPE = "PeriodType"
        const val STACK_NAME="History"
    }

    /**
     * raw is saved in the bundle and used as the tab index, so it must match the tab order in
     * setupTabs.
     */
    enum class ChartMode(val raw: Int) {MONEY(0), DISTANCE(1), ORDERS(2)}
}
