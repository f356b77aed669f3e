/*
 * Orders HistoryFragment.MoneyStatisticsItem objects by ts, ascending; other types throw
 * ClassCastException.
 */
package ru.talmefen.tadriver.nonmarket

class MoneyStatisticsComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((a as HistoryFragment.MoneyStatisticsItem).ts, (b as HistoryFragment.MoneyStatisticsItem).ts)
}
