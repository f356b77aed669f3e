/*
 * Turns chart x values, counted in days since the epoch, into date labels whose pattern depends on
 * the stats mode.
 */
package ru.talmefen.tadriver.nonmarket

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Formatter for line charts
 * @property mode which type of stats (day, week, month)
 */
class LineChartXAxisValueFormatter(val mode: StackMode) : IndexAxisValueFormatter() {
	private val dateTimeFormat: DateFormat = when (mode) {
		StackMode.DAY -> SimpleDateFormat("dd.MM", Locale.getDefault())
		StackMode.WEEK -> SimpleDateFormat("MMM/W", Locale.getDefault())
		StackMode.MONTH -> SimpleDateFormat("MMM yy", Locale.getDefault())
	}
	override fun getFormattedValue(value: Float): String {
		// The float is truncated to whole days, so 19000.7 labels the same as 19000, and the date
		// is formatted in the device's default time zone.
		val dayInMilliseconds = TimeUnit.DAYS.toMillis(value.toLong())
		val date = Date(dayInMilliseconds)
		return dateTimeFormat.format(date)
	}
}
