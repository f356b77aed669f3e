/*
 * Groups zones under an id and title. deepCopy builds new StopInfo objects, so count changes on
 * the copy leave the source unchanged.
 */
package ru.talmefen.tadriver.nonmarket

class StopsList (
    val id: Long,
    val title: String,
    val zones: ArrayList<StopInfo>
) {

    fun deepCopy(): StopsList {
        val result = StopsList(id, title, arrayListOf())
        for (item in zones) {
            result.zones.add(StopInfo(item.id, item.parent_id, item.zone_id, item.title, item.driversCount, item.ordersCount))
        }
        return result
    }
}
