/*
 * Formats chart values as money with two decimals and appends the currency from setCurrency
 * without a space. A zero fraction is dropped, so 5.0 gives "5" and 5.5 gives "5.50".
 */
package ru.talmefen.tadriver.nonmarket

import com.github.mikephil.charting.formatter.ValueFormatter

import java.text.DecimalFormat

class MoneyFormatter : ValueFormatter() {

    val mFormat: DecimalFormat
    private var currency = ""

    init {
        mFormat = DecimalFormat("0.00")
    }

    fun setCurrency(currency: String) {
        this.currency = currency
    }

    override fun getFormattedValue(value: Float): String? {
        return mFormat.format(value.toDouble()).replace(".00", "").replace(",00", "") + currency
    }
}
