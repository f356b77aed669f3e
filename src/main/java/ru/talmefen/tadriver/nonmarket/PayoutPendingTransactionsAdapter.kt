/*
 * Shows a list of pending payout transactions in a RecyclerView, with one row binding per item.
 * onCreateViewHolder inflates a row using the adapter's context. onBindViewHolder fills in the
 * date, the amount and a method line, and shows the details view only for SBP entries. Rows are
 * read from transactions by position, so any change to that list needs the matching RecyclerView
 * notify call.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import ru.talmefen.tadriver.nonmarket.databinding.PayoutPendingTransactionRowBinding

class PayoutPendingTransactionsAdapter(
        val context: Context,
        val transactions: ArrayList<PayoutPendingTransaction>
) : RecyclerView.Adapter<PayoutPendingTransactionsAdapter.ViewHolder>() {

    override fun getItemCount(): Int = transactions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return ViewHolder(PayoutPendingTransactionRowBinding.inflate(inflater, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val transaction = transactions[position]

        holder.binding.tvDate.text = transaction.created
        holder.binding.tvValue.text = transaction.value.toString()

        val type: String
        var details: String

        if (transaction.type == PayoutMethodType.SBP) {
            // If the phone is null, the label is followed by a bare trailing space; the card
            // branch does the same for a null PAN.
            type = context.getString(R.string.sbp) + " " + (transaction.sbpPhone ?: "")
            details = transaction.sbpMemberTitle ?: ""

            // Visibility is set in both branches because holders are reused. Without this, a row
            // recycled from an SBP entry would keep its details visible for a card entry.
            holder.binding.paymentDetails.visibility = View.VISIBLE
        } else {
            type = context.getString(R.string.card) + " " + (transaction.cardPAN ?: "")
            details = ""

            holder.binding.paymentDetails.visibility = View.GONE
        }

        holder.binding.tvType.text = type
        holder.binding.paymentDetails.text = details
    }

    class ViewHolder(val binding: PayoutPendingTransactionRowBinding) : RecyclerView.ViewHolder(binding.root)

}
