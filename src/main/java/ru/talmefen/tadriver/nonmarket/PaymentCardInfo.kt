/*
 * One payment card shown by PaymentMethodsAdapter, flagged when it is SBP.
 */
package ru.talmefen.tadriver.nonmarket

data class PaymentCardInfo(val id: Int, val title: String, val type: String, val isSBP: Boolean)
