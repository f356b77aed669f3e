/*
 * Adapter for a single-choice, filterable list of SBPMemberInfo titles. filtered holds the rows
 * currently shown, and selectedPos indexes filtered, not members. Setting filter rebuilds filtered
 * and moves the selection to the same member's new row, or clears it if that row is hidden. A row
 * tap moves the selection and redraws the old and new rows. getSelectedItem returns the selected
 * member or null.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ru.talmefen.tadriver.nonmarket.databinding.SpinnerItemBinding

/**
 * A theme of 0 gives unselected rows black text, and any other value gives them white text.
 */
class SBPMembersAdapter(val context: Context, val members: ArrayList<SBPMemberInfo>, val theme: Int) : RecyclerView.Adapter<SBPMembersAdapter.ViewHolder>() {
    var selectedPos = -1
    /**
     * This is a separate copy, so filtering never changes members.
     */
    private var filtered = ArrayList<SBPMemberInfo>().also { it.addAll(members) }

    /**
     * Matching is a case-insensitive substring test on the title, and an empty filter shows all
     * members. For example, with Alpha, Beta and Gamma and Gamma selected, filter "m" leaves only
     * [Gamma] at position 0. Filter "b" hides Gamma and sets -1.
     */
    var filter: String = ""
        set(value) {
            field = value
            var foundSelection: SBPMemberInfo? = null
            if(selectedPos >= 0) {
                foundSelection = filtered[selectedPos]
            } else {
                selectedPos = -1
            }

            filtered.clear()
            for(idx in members.indices) {
                if(value.isEmpty() || members[idx].title.contains(
                        value,
                        ignoreCase = true
                    )
                ) {
                    filtered.add(members[idx])
                }
                // Keep the previously selected member selected if it is still visible
                if(foundSelection != null && foundSelection.id == members[idx].id) {
                    // The member was just appended, so its new position is the last index of
                    // filtered.
                    selectedPos = if(value.isEmpty() || members[idx].title.contains(
                                    value,
                                    ignoreCase = true
                                ))
                        filtered.size - 1
                    else
                        -1
                }
            }

            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(SpinnerItemBinding.inflate(LayoutInflater.from(context), parent, false)) {
            val oldIndex = selectedPos
            if(oldIndex != it) {
                selectedPos = it
                notifyItemChanged(oldIndex)
                notifyItemChanged(selectedPos)
            }
        }

    override fun getItemCount(): Int {
        return filtered.size
    }

    fun getSelectedItem(): SBPMemberInfo? {
        return if(selectedPos >= 0) filtered[selectedPos] else null
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = filtered[position]
        // The selected row gets the accent background and black text, whatever the theme.
        if(position == selectedPos) {
            holder.binding.root.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))
            holder.binding.root.setTextColor(Color.BLACK)
        } else {
            holder.binding.root.setBackgroundColor(Color.TRANSPARENT)
            if(theme == 0)
                holder.binding.root.setTextColor(Color.BLACK)
            else
                holder.binding.root.setTextColor(Color.WHITE)
        }
        holder.binding.root.text = item.title
    }

    class ViewHolder(val binding: SpinnerItemBinding, onSelected: (position: Int) -> Unit) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener {
                // The position is read at click time, so it reflects the current list.
                onSelected(bindingAdapterPosition)
            }
        }
    }
}
