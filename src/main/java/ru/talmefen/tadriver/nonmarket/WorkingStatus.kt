/*
 * Maps integer codes 0, 1 and 2 to REST, WORKING and ROBOT; fromInt turns any other value into
 * REST.
 */
package ru.talmefen.tadriver.nonmarket

enum class WorkingStatus {
    REST,
    WORKING,
    ROBOT,
    ;

    companion object {
        @JvmStatic
        fun fromInt(value: Int): WorkingStatus {
            return when (value) {
                0 -> REST
                1 -> WORKING
                2 -> ROBOT
                else -> REST
            }
        }
    }
}
