/*
 * Maps between positions in a fixed table of distances (200 to 15000) and the distances
 * themselves, clamping out-of-range positions to the table's ends.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Context

class DistanceMatcher {
    companion object {
        /**
         * Ascending order is relied on by getClosestHigherDistance, which returns the first entry
         * at least as large.
         */
        val matcher = arrayOf(
            200,
            300,
            400,
            500,
            600,
            700,
            800,
            900,
            1000,
            1200,
            1400,
            1600,
            1800,
            2000,
            2500,
            3000,
            3500,
            4000,
            4500,
            5000,
            6000,
            7000,
            8000,
            9000,
            10000,
            11000,
            12000,
            13000,
            14000,
            15000
        )

        @JvmStatic
        fun match(value: Int): Int {
            return when {
                value < 0 -> matcher[0]
                value >= matcher.size -> matcher[matcher.size - 1]
                else -> matcher[value]
            }
        }
        @JvmStatic
        fun distanceToString(context: Context, position: Int): String {
            val values = context.resources.getStringArray(R.array.notification_distances)
            return when {
                position < 0 -> values[0]
                position >= values.size -> values[values.size - 1]
                else -> values[position]
            }
        }
        @JvmStatic
        fun matchBack(distance: Int): Int {
            return matcher.indexOf(distance)
        }
        @JvmStatic
        fun getClosestHigherDistance(distance: Int): Int {
            run loop@ {
                for (i in 0 until matcher.size) {
                    if (matcher[i] >= distance) return i
                }
            }
            return -1
        }
    }
}
