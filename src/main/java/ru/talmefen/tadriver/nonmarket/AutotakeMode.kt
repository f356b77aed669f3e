package ru.talmefen.tadriver.nonmarket

/**
 * Autotake as the server allows it: OFF not available, ON free, PAID until the bought period ends.
 */
enum class AutotakeMode {
    OFF,
    ON,
    PAID
}
