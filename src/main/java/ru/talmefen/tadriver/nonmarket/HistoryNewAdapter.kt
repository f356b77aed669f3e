/*
 * Shows a paged history list in which each row holds a time, optional order details with a route
 * of addresses, an end balance and a nested list of payment items. Pages come in through addItems,
 * which either replaces the whole list or appends only the page that directly follows the last
 * accepted one. Binding the last row asks the host for the next page through Callbacks.onLoadMore
 * until allLoaded is set. Receipt taps from the nested adapter go on to Callbacks.onReceipt. The
 * list passed to the constructor is the one that gets cleared and appended to.
 */
package ru.talmefen.tadriver.nonmarket

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.talmefen.tadriver.nonmarket.databinding.AddressesRowBinding
import ru.talmefen.tadriver.nonmarket.databinding.HistoryRowNewBinding

class HistoryNewAdapter(private val context: Context, private var items: ArrayList<HistoryListItem>, private val callback: Callbacks) :
  RecyclerView.Adapter<HistoryNewAdapter.ViewHolder>() {

  interface Callbacks {
    fun onLoadMore(page: Int)
    fun onReceipt(id: Long)
  }

  class ViewHolder(val binding: HistoryRowNewBinding) : RecyclerView.ViewHolder(binding.root)

  /**
   * Number of the last accepted page. It starts at 0 and goes back to 0 on every replace, so the
   * first page requested after a replace is page 1.
   */
  private var page = 0
  /**
   * Once true, onBindViewHolder stops requesting further pages.
   */
  private var allLoaded = false

  /**
   * Sends a removal notice only when rows were actually removed. Page and allLoaded are left as
   * they were.
   */
  fun clear() {
    val size = items.size
    items.clear()
    if (size != 0) notifyItemRangeRemoved(0, size)
  }

  /**
   * With replace, page is reset to 0 whatever page is passed. Otherwise only page + 1 is accepted:
   * after page 2, page 3 is appended, but a repeated 2 or a skipped 4 returns early without
   * changing allLoaded or notifying.
   */
  fun addItems(newItems: ArrayList<HistoryListItem>, page: Int, replace: Boolean, allLoaded: Boolean) {
    val lItemCount = items.size
    if (replace) {
      items.clear()
      this.page = 0
    } else if (page != this.page + 1) return
    else this.page = page
    this.allLoaded = allLoaded
    items.addAll(newItems)
    // Notifications match the old and new sizes. Replacing 10 rows with 6 marks rows 0..5 as
    // changed and removes 4 rows starting at index 6.
    if (replace) {
      if (items.size < lItemCount) {
        notifyItemRangeChanged(0, items.size)
        notifyItemRangeRemoved(items.size, lItemCount - items.size)
      } else if (items.size > lItemCount) {
        notifyItemRangeChanged(0, lItemCount)
        notifyItemRangeInserted(lItemCount, items.size - lItemCount)
      } else notifyItemRangeChanged(0, lItemCount)
    } else notifyItemRangeInserted(lItemCount, items.size - lItemCount)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val binding = HistoryRowNewBinding.inflate(LayoutInflater.from(context), parent, false)
    // Uses a reversed vertical layout, so the first payment item appears at the bottom of the
    // nested list.
    binding.paymentItems.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true)
    return ViewHolder(binding)
  }

  override fun getItemCount(): Int = items.size

  @SuppressLint("SetTextI18n")
  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    holder.binding.time.text = items[position].time

    // Remove previous addresses
    holder.binding.llAddresses.removeAllViews()

    // no order attached
    if (items[position].orderId == 0L) {
      holder.binding.orderSum.visibility = View.GONE
      holder.binding.distanceInfo.visibility = View.GONE
    } else {
      holder.binding.orderSum.apply {
        // Strips every ".00", so "150.00" shows as "150". A price of "0.00" becomes "0", which
        // hides the sum.
        val doubleValue = items[position].orderPrice.replace(".00", "")
        visibility = if (doubleValue != "0") View.VISIBLE else View.GONE
        text = doubleValue
          .plus(CommonFunctions.getCurrencyLocalized(context, items[position].currency))
      }
      holder.binding.distanceInfo.visibility = View.VISIBLE
      holder.binding.distanceInfo.text = HtmlCompat.fromHtml(
        context.getString(R.string.history_distance_info,
         items[position].getDistance, items[position].orderDistance), HtmlCompat.FROM_HTML_MODE_LEGACY)

      val inflater = LayoutInflater.from(context)
      // Picks an indicator from each address's position. One address gets SINGLE, and three
      // addresses get START, MIDDLE and END.
      items[position].addresses.indices.forEach {
        val binding = AddressesRowBinding.inflate(inflater, holder.binding.llAddresses, false).apply {
          if (it == 0) {
            if (items[position].addresses.size == 1) divIcon.setType(DestinationIndicatorView.IndicatorType.SINGLE)
            else divIcon.setType(DestinationIndicatorView.IndicatorType.START)
          } else if (it == items[position].addresses.size - 1) divIcon.setType(DestinationIndicatorView.IndicatorType.END)
          else divIcon.setType(DestinationIndicatorView.IndicatorType.MIDDLE)
          tvAddress.text = items[position].addresses[it]
        }
        holder.binding.llAddresses.addView(binding.root)
      }
    }

    // Assumes each entry has at least one payment item. An empty items list throws here.
    holder.binding.endBalance.text = items[position].items[0].endBalance
    // Builds a new nested adapter on every bind, so the nested list always shows this row's items.
    holder.binding.paymentItems.adapter = HistorySubviewAdapter(context, items[position].items) {
      callback.onReceipt(it)
    }

    // Can fire again if the last row is rebound before the next page arrives. The page check in
    // addItems then drops the duplicate page.
    if (!allLoaded && position == items.size - 1) {
      callback.onLoadMore(page + 1)
    }
  }

}
