/*
 * Holds one balance operation: type code, comment, sum, resulting balance and receipt id.
 */
package ru.talmefen.tadriver.nonmarket

data class HistoryItem(
        val operationType: Int,
        val comment: String,
        val sum: String,
        val endBalance: String,
        val receiptId: Long,
)
