/*
 * Shows a vertical list of view modes, two rows or three when stops are included, and highlights
 * the selected one. Rows are plain TextViews built in code. onBindViewHolder fills each row by its
 * position. The click handler made in onCreateViewHolder and the public setSelected both change
 * the shared selected field and refresh the old and new rows. The code treats each ViewMode's raw
 * value as its row position, so refreshes and click lookups depend on raw values 0, 1 and 2
 * matching the rows. Only a click, not setSelected, calls onModeSelected.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

class ViewModesListAdapter(
    val context: Context,
    private val withStops: Boolean,
    theme: Resources.Theme,
    val onModeSelected: (ViewMode) -> Unit,
): RecyclerView.Adapter<ViewModesListAdapter.ViewHolder>() {
    /**
     * Reports the holder's absoluteAdapterPosition at click time rather than a position captured
     * at bind, so a recycled view reports the row it shows now.
     */
    class ViewHolder(val view: TextView, onSelected: (position: Int) -> Unit): RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener {
                onSelected(absoluteAdapterPosition)
            }
        }
    }

    /**
     * Theme colorPrimary: the text and icon colour of unselected rows, and also the background of
     * the selected row.
     */
    private val textColor: Int
    /**
     * Theme colorOnPrimary: used for the text and icon of the selected row so they stand out
     * against the colorPrimary background.
     */
    private val onSelectedColor: Int
    private var selected: ViewMode? = null

    init {
        val value = TypedValue()
        // With resolveRefs true the attribute is followed to its final value, so data holds a
        // colour int. The same TypedValue is reused for the second lookup after data has been
        // copied out.
        theme.resolveAttribute(R.attr.colorPrimary, value, true)
        textColor = value.data
        theme.resolveAttribute(R.attr.colorOnPrimary, value, true)
        onSelectedColor = value.data
    }

    /**
     * Marks a mode without calling onModeSelected. If it differs from the previous one, both rows
     * are refreshed by their raw positions. Setting the same mode again does nothing.
     */
    fun setSelected(mode: ViewMode) {
        val prev = selected
        selected = mode
        if (prev != mode) {
            if (prev != null)
                notifyItemChanged(prev.raw)
            notifyItemChanged(mode.raw)
        }
    }

    fun getSelected() = selected

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val textView = TextView(context)
        textView.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        textView.isAllCaps = true
        // The same pixel value from CommonFunctions.DPtoPX for 8F is used on all four sides and as
        // the gap to the icon.
        val padding = CommonFunctions.DPtoPX(textView.context, 8F)
        textView.setPadding(padding, padding, padding, padding)
        textView.compoundDrawablePadding = padding
        // Text sits toward the end and is centred vertically, beside the icon placed in the right
        // slot at bind time.
        textView.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        return ViewHolder(textView) { position ->
            val mode = ViewMode.values().firstOrNull { it.raw == position } ?: return@ViewHolder
            val prev = selected
            selected = mode
            if (prev != mode) {
                if (prev != null)
                    notifyItemChanged(prev.raw)
                notifyItemChanged(mode.raw)
            }
            onModeSelected(mode)
        }
    }

    override fun getItemCount(): Int {
        // Row 2 (stops) exists only when withStops is true; rows 0 and 1 always exist.
        return if (withStops) 3 else 2
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when(position) {
            0 -> { // list mode
                holder.view.text = context.getString(R.string.list_mode)
                val icon = R.drawable.ic_list_24

                holder.view.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0)
                // Both branches set the background, text colour and tint because holders are
                // reused. Without the else branch, a recycled row would keep a stale highlight.
                if (selected == ViewMode.LIST) {
                    holder.view.setBackgroundColor(textColor)
                    holder.view.setTextColor(onSelectedColor)
                    TextViewCompat.setCompoundDrawableTintList(holder.view, ColorStateList.valueOf(onSelectedColor))
                } else {
                    holder.view.setBackgroundColor(Color.TRANSPARENT)
                    holder.view.setTextColor(textColor)
                    TextViewCompat.setCompoundDrawableTintList(holder.view, ColorStateList.valueOf(textColor))
                }
            }
            1 -> { // map mode
                holder.view.text = context.getString(R.string.tab_map)
                val icon = R.drawable.ic_map

                holder.view.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0)
                if (selected == ViewMode.MAP) {
                    holder.view.setBackgroundColor(textColor)
                    holder.view.setTextColor(onSelectedColor)
                    TextViewCompat.setCompoundDrawableTintList(holder.view, ColorStateList.valueOf(onSelectedColor))
                } else {
                    holder.view.setBackgroundColor(Color.TRANSPARENT)
                    holder.view.setTextColor(textColor)
                    TextViewCompat.setCompoundDrawableTintList(holder.view, ColorStateList.valueOf(textColor))
                }
            }
            2 -> { // stops mode
                holder.view.text = context.getString(R.string.tab_stops)
                val icon = R.drawable.car_brake_parking

                holder.view.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0)
                if (selected == ViewMode.STOPS) {
                    holder.view.setBackgroundColor(textColor)
                    holder.view.setTextColor(onSelectedColor)
                    TextViewCompat.setCompoundDrawableTintList(holder.view, ColorStateList.valueOf(onSelectedColor))
                } else {
                    holder.view.setBackgroundColor(Color.TRANSPARENT)
                    holder.view.setTextColor(textColor)
                    TextViewCompat.setCompoundDrawableTintList(holder.view, ColorStateList.valueOf(textColor))
                }
            }

            else -> {}
        }
    }
}
