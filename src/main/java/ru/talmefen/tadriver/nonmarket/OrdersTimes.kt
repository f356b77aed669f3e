/*
 * Keeps a rolling record of order times, in seconds, that are no older than 24 hours, and persists
 * it as a JSON array in SharedPreferences. load reads the stored array, prunes it and rewrites it
 * if anything was dropped. addOrderTime prunes, appends and saves under the lock, and
 * getOrdersCount prunes before counting. Pruning only cuts a leading run of old entries, so times
 * must be kept in ascending order.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.LinkedList

/**
 * Building the Type from an anonymous TypeToken subclass keeps the generic argument, so Gson
 * parses into LinkedList<Long> rather than an erased list.
 */
inline fun <reified T> genericType(): Type = object : TypeToken<T>() {}.type

class OrdersTimes() {

    /**
     * Lock object for the synchronized blocks that prune and append to list.
     */
    private val syncObj = Object()
    private val list: LinkedList<Long> = LinkedList()

    constructor(items: LinkedList<Long>) : this() {
        this.list.addAll(items)
    }

    fun getOrdersCount(): Int {
        synchronized(syncObj) {
            removeOldTimes(list)
        }
        return list.size
    }

    /**
     * The time must be in seconds and not earlier than the last entry, because it is appended at
     * the end. Each call rewrites the whole list to preferences.
     */
    fun addOrderTime(time: Long, pref: SharedPreferences) {
        synchronized(syncObj) {
            removeOldTimes(list)
            list.add(time)
            save(list, pref)
        }
    }

    companion object {

        private const val SETTING_NAME = "ordersTimes"

        private fun save(list: LinkedList<Long>, pref: SharedPreferences) {
            val gson = Gson()
            val editor = pref.edit()
            val json: String = gson.toJson(list)
            editor.putString(SETTING_NAME, json)
            // apply() queues the write asynchronously instead of blocking the caller.
            editor.apply()
        }

        // Drops leading entries older than 24 hours (times are in seconds)
        private fun removeOldTimes(list: LinkedList<Long>) {
            // Cutoff in seconds; for example, with now at 100000 s the cutoff is 13600, and
            // entries below it are removed.
            val time = System.currentTimeMillis() / 1000 - 24 * 60 * 60
            // If no entry reaches the cutoff, index stays at size and the whole list is cleared.
            // An empty list gives 0 removals.
            var index = list.size
            for (i in 0 until list.size) {
                val item: Long = list[i]
                if (item >= time) {
                    index = i
                    break
                }
            }
            for (i in 0 until index) {
                list.removeFirst()
            }
        }

        @JvmStatic
        fun load(pref: SharedPreferences): OrdersTimes {
            val gson = Gson()
            // A missing key or a null value both become an empty string, which returns an empty
            // instance without calling Gson.
            val json = pref.getString(SETTING_NAME, "") ?: ""
            if (json.isEmpty())
                return OrdersTimes()
            val list: LinkedList<Long> = gson.fromJson(
                json,
                genericType<LinkedList<Long>>()
            )
            // The size is compared after pruning so that preferences are rewritten only when
            // entries expired.
            val originSize = list.size
            removeOldTimes(list)
            if (originSize != list.size) {
                //Если есть потери, то записываем список
                save(list, pref)
            }
            return OrdersTimes(list)
        }
    }
}
