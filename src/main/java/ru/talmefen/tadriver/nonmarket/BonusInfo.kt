package ru.talmefen.tadriver.nonmarket

/**
 * One autotake bonus line. distance is the radius in metres the bonus needs, 0 when it has none.
 */
data class BonusInfo(val distance: Int, val text: String)
