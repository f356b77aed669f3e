/*
 * Holds one purchasable driver service: id, type, duration in hours and price text.
 */
package ru.talmefen.tadriver.nonmarket

data class DriverService(
    val id: Int,
    val type: String,
    val durationHours: Float,
    val price: String
)
