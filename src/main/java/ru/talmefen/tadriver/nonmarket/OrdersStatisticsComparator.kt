/*
 * Orders HistoryFragment.OrdersStatisticsItem objects by ts, ascending; other types throw
 * ClassCastException.
 */
package ru.talmefen.tadriver.nonmarket

class OrdersStatisticsComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((a as HistoryFragment.OrdersStatisticsItem).ts, (b as HistoryFragment.OrdersStatisticsItem).ts)
}
