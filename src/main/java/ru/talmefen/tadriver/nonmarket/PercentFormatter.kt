/*
 * Shows a chart value as a whole percent, truncating toward zero: 42.9 gives "42%".
 */
package ru.talmefen.tadriver.nonmarket

import com.github.mikephil.charting.formatter.ValueFormatter

class PercentFormatter : ValueFormatter()  {
    override fun getFormattedValue(value: Float): String {
        return value.toInt().toString() + "%"
    }
}
