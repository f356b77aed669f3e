/*
 * Selects which PayoutMethod fields are filled: card details or SBP ones.
 */
package ru.talmefen.tadriver.nonmarket

enum class PayoutMethodType {
    CARD,
    SBP
}
