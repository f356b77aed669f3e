/*
 * Lists three view modes, each paired with a fixed raw integer.
 */
package ru.talmefen.tadriver.nonmarket

enum class ViewMode(val raw: Int) {
    LIST(0),
    MAP(1),
    STOPS(2)
}
