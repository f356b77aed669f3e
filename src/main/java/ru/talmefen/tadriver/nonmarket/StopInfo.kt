/*
 * Holds a stop's ids and title, with mutable driver and order counts that start at zero.
 */
package ru.talmefen.tadriver.nonmarket

class StopInfo(val id: Long, val parent_id: Long, val zone_id: Long, val title: String, var driversCount: Int = 0, var ordersCount: Int = 0)
