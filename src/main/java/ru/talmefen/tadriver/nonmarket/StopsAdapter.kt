/*
 * Shows one or more StopsList groups as RecyclerView rows. With one list, each position is a zone;
 * with several, each list gives a header row followed by its zones. The adapter keeps deep copies
 * in items, which updateInfo compares against and edits in place. Several methods repeat the same
 * walk from position to row, so they must stay in step. The nested classes make headers fill a
 * grid row, add a bottom margin to the last row and centre a smooth-scroll target.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class StopsAdapter(
    stopsLists: ArrayList<StopsList>,
    var currentZone: Long,
    private val context: Context,
    private val isNightTheme: Boolean,
    val callback: Callback
): RecyclerView.Adapter<StopsAdapter.ViewHolder>() {

    companion object {
        const val VIEW_TYPE_HEADER = 0
        const val VIEW_TYPE_DATA = 1
    }

     /**
      * These copies are separate from the lists the caller passed, so the count updates in
      * updateInfo and updateDriverCount never touch the caller's objects.
      */
     var items: ArrayList<StopsList> = arrayListOf()
     val inflater: LayoutInflater

    init {
        for (item in stopsLists) {
            items += item.deepCopy()
        }
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (viewType == VIEW_TYPE_HEADER) {
            return ViewHolder(inflater.inflate(R.layout.stops_header, parent, false), VIEW_TYPE_HEADER, context, isNightTheme)
        } else {
            return ViewHolder(inflater.inflate(R.layout.stops_item, parent, false), VIEW_TYPE_DATA, context, isNightTheme)
        }
    }

    // With several lists, every list takes a header row followed by its zones.
    override fun getItemViewType(position: Int): Int {
        // With one list there are no headers, so every position is a data row. An empty items list
        // also falls through to VIEW_TYPE_DATA.
        if (items.size > 1) {
            var index = 0
            for (item in items) {
                if (position == index) {
                    return VIEW_TYPE_HEADER
                }
                index++
                if (position < index + item.zones.size) {
                    return VIEW_TYPE_DATA
                }
                index += item.zones.size
            }
        }
        return VIEW_TYPE_DATA
    }

    override fun getItemCount(): Int {
        // Example: lists with 3 and 2 zones give 3+1 + 2+1 = 7 rows, while a single list with 4
        // zones gives 4.
        if (items.size == 1) {
            return items[0].zones.size
        } else if (items.size > 1) {
            var count = 0
            for (item in items) {
                count += item.zones.size + 1
            }
            return count
        } else {
            return 0
        }
    }

    /**
     * Returns every position showing zoneId, since the same zone may sit in several lists. The
     * index++ before each inner loop steps over that list's header. Example: lists [a,b] and [c]
     * lay out as header 0, a 1, b 2, header 3, c 4, so c's zone gives [4].
     */
    fun getZonePositions(zoneId: Long): ArrayList<Int> {
        val result = arrayListOf<Int>()
        if (items.size == 0) {
            return result
        }
        var index = 0
        if (items.size > 1) {
            for (item in items) {
                index++
                for (stopInfo in item.zones) {
                    if (stopInfo.zone_id == zoneId) {
                        result.add(index)
                    }
                    index++
                }
            }
        } else {
            for (stopInfo in items[0].zones) {
                if (stopInfo.zone_id == zoneId) {
                    result.add(index)
                }
                index++
            }
        }
        return result
    }

    /**
     * Uses the same walk as getItemViewType. A header position sets only the title and returns.
     * Example with [a,b],[c] and position 4: index becomes 1, 4 is not below 3, index becomes 3;
     * then index becomes 4, 4 is below 5, so zones[0] (c) is bound.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var index = 0
        var stopInfo: StopInfo? = null
        if (items.size > 1) {
            for (item in items) {
                if (index == position) {
                    holder.title?.text = item.title
                    return
                }
                index++
                if (position < index + item.zones.size) {
                    stopInfo = item.zones[position - index]
                    break
                }
                index += item.zones.size
            }
        } else {
            stopInfo = items[0].zones[position]
        }
        stopInfo?.let { stopItem ->
            val title = if (stopItem.zone_id == 0L) context.getString(R.string.out_of_stop) else stopItem.title
            holder.title?.text = title
            holder.driversCount?.text = stopItem.driversCount.toString()
            holder.ordersCount?.text = stopItem.ordersCount.toString()
            if (stopItem.ordersCount > 0) {
                holder.ordersBG?.setBackgroundColor(0xffdba72c.toInt())
            } else {
                // Colour 0 clears the highlight. This is needed because recycled holders may still
                // carry the colour from an earlier row.
                holder.ordersBG?.setBackgroundColor(0)
            }
            if (stopItem.zone_id == currentZone) {
                holder.currentZoneFrame?.setBackgroundResource(R.drawable.current_stop_background)
            } else {
                // The frame is cleared here for the same reason: a recycled holder may have shown
                // the current zone before.
                holder.currentZoneFrame?.background = null
            }
            // The listener is set again on each bind, so the click reports the StopInfo now shown
            // rather than one from an earlier binding.
            holder.itemView.setOnClickListener {
                callback.zoneClicked(stopItem)
            }
        }
    }

    /**
     * Matches by identity (===), so it finds only objects held in items now and returns -1 for
     * anything else. The position walk is the same as in getZonePositions.
     */
    private fun getItemPosition(item: StopInfo): Int {
        var index = 0
        if (items.size == 1) {
            for (stopItem in items[0].zones) {
                if (stopItem === item) {
                    return index
                }
                index++
            }
        } else {
            for (listItem in items) {
                index++
                for (stopItem in listItem.zones) {
                    if (stopItem === item) {
                        return index
                    }
                    index++
                }
            }
        }
        return -1
    }

    /**
     * Any change of shape replaces items with fresh copies, refreshes the whole list and returns
     * an empty result. A change of shape means a different list count, list id, zone count or zone
     * id at the same index. Otherwise only ordersCount is copied into the existing objects, so
     * other field changes are not shown. Returns the positions whose orders rose. Example: 1→3 is
     * notified and returned, while 3→1 is only notified.
     */
    fun updateInfo(new_items: ArrayList<StopsList>): ArrayList<Int> {
        val changedZones = arrayListOf<StopInfo>()
        val detectedZones = arrayListOf<StopInfo>()
        val result = arrayListOf<Int>()
        if (items.size != new_items.size) {
            items = new_items.mapTo(arrayListOf()) { it.deepCopy() }
            notifyDataSetChanged()
            return result
        }
        for (i in 0 until new_items.size) {
            if (items[i].id != new_items[i].id) {
                items = new_items.mapTo(arrayListOf()) { it.deepCopy() }
                notifyDataSetChanged()
                return result
            }
            if (items[i].zones.size != new_items[i].zones.size) {
                items = new_items.mapTo(arrayListOf()) { it.deepCopy() }
                notifyDataSetChanged()
                return result
            }
            for (j in 0 until items[i].zones.size) {
                if (items[i].zones[j].id != new_items[i].zones[j].id) {
                    items = new_items.mapTo(arrayListOf()) { it.deepCopy() }
                    notifyDataSetChanged()
                    return result
                }
                if (items[i].zones[j].ordersCount != new_items[i].zones[j].ordersCount) {
                    changedZones.add(items[i].zones[j])
                    if (items[i].zones[j].ordersCount < new_items[i].zones[j].ordersCount) {
                        detectedZones.add(items[i].zones[j])
                    }
                    items[i].zones[j].ordersCount = new_items[i].zones[j].ordersCount
                }
            }
        }
        // Positions are looked up after the loop. The recorded objects are the same ones still
        // held in items, so the identity search in getItemPosition finds them.
        for (stopInfo in changedZones) {
            val index = getItemPosition(stopInfo)
            if (index != -1) {
                notifyItemChanged(index)
            }
        }
        for (stopInfo in detectedZones) {
            val index = getItemPosition(stopInfo)
            if (index != -1) {
                result.add(index)
            }
        }
        return result
    }

    /**
     * Sets driversCount on every row with this zone_id and notifies each one. The positions follow
     * the header-skipping walk of getZonePositions. An empty items list returns at once.
     */
    fun updateDriverCount(zoneId: Long, driversCount: Int) {
        if (items.size == 0) {
            return
        }
        var index = 0
        if (items.size > 1) {
            for (zoneItem in items) {
                index++
                for (stopItem in zoneItem.zones) {
                    if (stopItem.zone_id == zoneId) {
                        stopItem.driversCount = driversCount
                        notifyItemChanged(index)
                    }
                    index++
                }
            }
        } else {
            for (stopItem in items[0].zones) {
                if (stopItem.zone_id == zoneId) {
                    stopItem.driversCount = driversCount
                    notifyItemChanged(index)
                }
                index++
            }
        }
    }

    /**
     * Header holders look up only the title. Their other views stay null, so the safe calls in
     * onBindViewHolder skip them. The day or night icons are chosen once, when the holder is
     * created.
     */
    class ViewHolder(itemView: View, type: Int, context: Context, isNightTheme: Boolean): RecyclerView.ViewHolder(itemView) {

        var backgroundView: View? = null
        var currentZoneFrame: View? = null
        val title: TextView? = itemView.findViewById(R.id.tvTitle)
        private var driversBG: ImageView? = null
        var ordersBG: ImageView? = null
        var driversCount: TextView? = null
        var ordersCount: TextView? = null
        var isOrdersAnimating: Boolean = false

        init {
            if (type == VIEW_TYPE_DATA) {
                backgroundView = itemView.findViewById(R.id.vBackground)
                currentZoneFrame = itemView.findViewById(R.id.vCurrentZoneFrame)

                driversBG = itemView.findViewById<ImageView>(R.id.ivDriversBG)
                driversBG?.setImageDrawable(if (isNightTheme) {
                    AppCompatResources.getDrawable(context, R.drawable.ic_car_stops_night)
                } else {
                    AppCompatResources.getDrawable(context, R.drawable.ic_car_stops_day)
                })

                ordersBG = itemView.findViewById<ImageView>(R.id.ivOrdersBG)
                ordersBG?.setImageDrawable(if (isNightTheme) {
                    AppCompatResources.getDrawable(context, R.drawable.ic_coin_stops_night)
                } else {
                    AppCompatResources.getDrawable(context, R.drawable.ic_coin_stops_day)
                })

                driversCount = itemView.findViewById(R.id.tvDriversCount)
                ordersCount = itemView.findViewById(R.id.tvOrdersCount)
            }
        }
    }

    class CenterSmoothScroller(context: Context): LinearSmoothScroller(context) {
        /**
         * Returns the gap between the centre of the box and the centre of the view, ignoring
         * snapPreference, so the target ends up centred. Example: box 0..1000 (centre 500) and
         * view 100..300 (centre 200) give 300.
         */
        override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int = (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2)
    }

    class LastItemDecorator(private val spanSize: Int, private val margin: Int): RecyclerView.ItemDecoration() {
        /**
         * Adds the bottom margin to the last spanSize positions, but only when the last list's
         * zone count divides evenly by spanSize. The cast requires the attached adapter to be a
         * StopsAdapter. Example: spanSize 3 with 6 zones in the last list gives the margin; with 5
         * zones it does not.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val count = parent.adapter?.run { itemCount } ?: 0
            val items = (parent.adapter as StopsAdapter).items
            if (items.size > 0) {
                if (position >= count - spanSize) {
                    if (items[items.size - 1].zones.size % spanSize == 0) {
                        outRect.bottom = margin
                    }
                }
            }
        }
    }

    class SpanSize(val adapter: StopsAdapter, private val defaultSpan: Int): GridLayoutManager.SpanSizeLookup() {
        /**
         * Headers take defaultSpan columns so they fill a grid row; data rows take one cell.
         */
        override fun getSpanSize(position: Int): Int {
            if (adapter.getItemViewType(position) == VIEW_TYPE_HEADER) {
                return defaultSpan
            } else {
                return 1
            }
        }
    }

    /**
     * zoneClicked receives the adapter's own copied StopInfo, not the caller's original object.
     */
    interface Callback {
        fun zoneClicked(zone: StopInfo)
    }
}
