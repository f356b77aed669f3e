/*
 * One order history entry with time, id, price, currency, two distances, addresses and its
 * HistoryItem operations.
 */
package ru.talmefen.tadriver.nonmarket

data class HistoryListItem(
        val time: String,
        val orderId: Long,
        val orderPrice: String,
        val currency: String,
        val getDistance: Double,
        val orderDistance: Double,
        val addresses: ArrayList<String>,
        val items: ArrayList<HistoryItem>
)
