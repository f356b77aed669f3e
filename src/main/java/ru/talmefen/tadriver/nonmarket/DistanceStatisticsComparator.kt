/*
 * Orders HistoryFragment.DistanceStatisticsItem objects by ts, ascending; any other type throws
 * ClassCastException.
 */
package ru.talmefen.tadriver.nonmarket

class DistanceStatisticsComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((a as HistoryFragment.DistanceStatisticsItem).ts, (b as HistoryFragment.DistanceStatisticsItem).ts)
}
