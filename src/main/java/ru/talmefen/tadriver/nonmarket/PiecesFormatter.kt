/*
 * Shows a chart value as a whole count, truncating the fraction: 3.7 gives "3".
 */
package ru.talmefen.tadriver.nonmarket

import com.github.mikephil.charting.formatter.ValueFormatter

class PiecesFormatter : ValueFormatter()  {
    override fun getFormattedValue(value: Float): String {
        return value.toInt().toString()
    }
}
