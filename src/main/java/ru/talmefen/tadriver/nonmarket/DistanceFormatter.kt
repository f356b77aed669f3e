/*
 * Formats chart values as distances with one decimal place, followed by a space and the unit text
 * set through setKM.
 */
package ru.talmefen.tadriver.nonmarket

import com.github.mikephil.charting.formatter.ValueFormatter

import java.text.DecimalFormat

class DistanceFormatter : ValueFormatter() {

    val mFormat: DecimalFormat
    private var km = ""

    init {
        mFormat = DecimalFormat("0.0")
    }

    fun setKM(km: String) {
        this.km = km
    }

    override fun getFormattedValue(value: Float): String? {
        // 12.34 gives "12.3 km", with the decimal mark set by the default locale; before setKM is
        // called the result ends in a space.
        return mFormat.format(value.toDouble()) + " $km"
    }
}
