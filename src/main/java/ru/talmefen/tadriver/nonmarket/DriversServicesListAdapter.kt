/*
 * Shows driver services in a RecyclerView as a single-choice list, with title, hours and price in
 * the given currency. A row click checks that row's box and stores its position. Only the
 * previously chosen row is rebound, so its box clears. Callers read the choice through
 * checkedItem.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ru.talmefen.tadriver.nonmarket.databinding.DriverServiceDialogItemBinding

class DriversServicesListAdapter(val context: Context, val items: ArrayList<DriverService>,
                                 val currency: String) : RecyclerView.Adapter<DriversServicesListAdapter.ViewAdapter>() {
    /**
     * Position of the chosen row, or -1 while nothing is chosen.
     */
    private var _checkedItem = -1

    val checkedItem get() = _checkedItem

    class ViewAdapter(val binding: DriverServiceDialogItemBinding,
                      val itemClicked: (position: Int) -> Unit) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener {
                binding.checked.isChecked = true
                itemClicked(absoluteAdapterPosition)
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return items.size
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewAdapter {
        // create a new view
        val inflater = LayoutInflater.from(context)
        val binding = DriverServiceDialogItemBinding.inflate(inflater, parent, false)

        return ViewAdapter(binding, { position ->
            val prev = _checkedItem
            _checkedItem = position
            // The new row is not rebound here because its click handler already checked it; -1
            // means there is no earlier choice to clear.
            if (prev != -1)
                notifyItemChanged(prev)
        })
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewAdapter, position: Int) {
        val item = items[position]
        // Only type orders_auto_pickup gets a title; any other type shows an empty title.
        holder.binding.serviceTitle.text = if (item.type == "orders_auto_pickup")
            context.getString(R.string.driver_service_orders_auto_pickup)
        else
            ""
        holder.binding.serviceHours.text = context.getString(R.string.hours_short, item.durationHours.toString())
        holder.binding.servicePrice.text = "${item.price} $currency"

        // The box is set on every bind so a recycled view does not keep another row's state.
        holder.binding.checked.isChecked = position == _checkedItem
    }
}
