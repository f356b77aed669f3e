/*
 * Lists the payment operations of one history entry, turning each numeric operation type into a
 * localized description and an icon, and coloring the text by the sign of the sum. Theme colors
 * are resolved once in init from the given context. The receipt button gets its click listener
 * once per view holder. That listener reads the receipt id from the button's tag, which
 * onBindViewHolder sets for rows that have a receipt, and passes it to onReceiptClick.
 */
package ru.talmefen.tadriver.nonmarket

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import ru.talmefen.tadriver.nonmarket.databinding.HistoryRowBinding

class HistorySubviewAdapter(
                            context: Context,
                            val items: ArrayList<HistoryItem>,
                            val onReceiptClick: (receiptId: Long) -> Unit
                           ) : RecyclerView.Adapter<HistorySubviewAdapter.ViewHolder>() {

  /**
   * Kept for inflating rows, looking up strings and resolving theme attributes.
   */
  private val context: Context
  private val goodColor: Int
  private val badColor: Int
  private val balanceColor: Int

  /**
   * One TypedValue is reused for all three lookups, which is fine because data is read right after
   * each call. goodColor and balanceColor both come from colorOnSurface, and badColor comes from
   * colorError.
   */
  init {
    this.context = context
    val typedValue = TypedValue()
    context.theme.resolveAttribute(R.attr.colorOnSurface, typedValue, true);
    goodColor = typedValue.data
    context.theme.resolveAttribute(R.attr.colorError, typedValue, true);
    badColor = typedValue.data
    context.theme.resolveAttribute(R.attr.colorOnSurface, typedValue, true);
    balanceColor = typedValue.data
  }

  class ViewHolder(val binding: HistoryRowBinding) : RecyclerView.ViewHolder(binding.root)

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val binding = HistoryRowBinding.inflate(LayoutInflater.from(context), parent, false)
    /**
     * Set once per holder rather than per bind. The tag is cast to Long, and it is only set while
     * the button is visible.
     */
    binding.ibReceipt.setOnClickListener { view ->
      onReceiptClick(view.tag as Long)
    }
    return ViewHolder(binding)
  }

  override fun getItemCount(): Int = items.size

  @SuppressLint("SetTextI18n")
  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    // Types in 100..199 and 200..299 have specific texts and icons, with a group fallback. For
    // example, 150 gets the history_operation_100 text with a wallet-plus icon, and 208 gets
    // history_operation_200 with a wallet-minus icon. Types in 300..399 put the comment into a
    // template with no icon. Exactly 400 uses its own template with a wallet-edit icon. Any other
    // type shows the raw comment.
    val (commentStr, commentIcon) =
      when (items[position].operationType) {
        in 100..199 -> when (items[position].operationType) {
          101 -> context.getString(R.string.history_operation_101) to R.drawable.ic_history_wallet_plus
          102 -> context.getString(R.string.history_operation_102) to R.drawable.ic_history_wallet_plus
          103 -> context.getString(R.string.history_operation_103) to R.drawable.ic_history_wallet_plus
          104 -> context.getString(R.string.history_operation_104) to R.drawable.ic_history_percent
          105 -> context.getString(R.string.history_operation_105) to R.drawable.ic_history_credit_card_refund
          106 -> context.getString(R.string.history_operation_106) to R.drawable.ic_history_wallet_plus
          107 -> context.getString(R.string.history_operation_107) to R.drawable.ic_history_percent_circle
          108 -> context.getString(R.string.history_operation_108) to R.drawable.ic_history_credit_card_refund
          109 -> context.getString(R.string.history_operation_109) to R.drawable.ic_history_percent_circle
          110 -> context.getString(R.string.history_operation_110) to R.drawable.ic_history_wallet_plus
          111 -> context.getString(R.string.history_operation_111) to R.drawable.ic_history_percent_circle
          112 -> context.getString(R.string.history_operation_112) to R.drawable.ic_history_percent_circle
          113 -> context.getString(R.string.history_operation_113) to R.drawable.ic_history_percent_circle
          else -> context.getString(R.string.history_operation_100) to R.drawable.ic_history_wallet_plus
        }
        in 200..299 -> when (items[position].operationType) {
          201 -> context.getString(R.string.history_operation_201) to R.drawable.ic_history_cash
          202 -> context.getString(R.string.history_operation_202) to R.drawable.ic_history_briefcase_check
          203 -> context.getString(R.string.history_operation_203) to R.drawable.ic_history_red_card
          204 -> context.getString(R.string.history_operation_204) to R.drawable.ic_history_red_card
          205 -> context.getString(R.string.history_operation_205) to R.drawable.ic_history_infinity
          206 -> context.getString(R.string.history_operation_206) to R.drawable.ic_history_routes
          207 -> context.getString(R.string.history_operation_207) to R.drawable.ic_history_infinity
          210 -> context.getString(R.string.history_operation_210) to R.drawable.ic_history_credit_card_minus
          211 -> context.getString(R.string.history_operation_211) to R.drawable.ic_history_briefcase_check
          212 -> context.getString(R.string.history_operation_212) to R.drawable.ic_history_canceled
          213 -> context.getString(R.string.history_operation_213) to R.drawable.ic_history_canceled
          231 -> context.getString(R.string.history_operation_231) to R.drawable.ic_history_wallet_minus
          232 -> context.getString(R.string.history_operation_232) to R.drawable.ic_history_wallet_minus
          else -> context.getString(R.string.history_operation_200) to R.drawable.ic_history_wallet_minus
        }
        in 300..399 -> context.getString(R.string.history_operation_300, items[position].comment) to 0
        400 -> context.getString(R.string.history_operation_400, items[position].comment) to R.drawable.ic_history_wallet_edit
        else -> items[position].comment to 0
      }
    holder.binding.commentStr.text = commentStr
    // An icon of 0 means no drawable. It is cleared explicitly because recycled holders would
    // otherwise keep the previous row's icon.
    if (commentIcon != 0) {
      holder.binding.commentStr.setCompoundDrawablesWithIntrinsicBounds(commentIcon, 0, 0, 0)
    } else {
      holder.binding.commentStr.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
    }
    // Both branches set visibility, so a recycled holder never shows a stale receipt button.
    if (items[position].receiptId != 0L) {
      holder.binding.ibReceipt.visibility = View.VISIBLE
      holder.binding.ibReceipt.tag = items[position].receiptId
    } else {
      holder.binding.ibReceipt.visibility = View.GONE
    }
    holder.binding.profitStr.text = items[position].sum
    // The sum is parsed as a float, and unparsable text counts as 0. So "-50" takes the error
    // color, while "0" or non-numeric text takes the normal color.
    if (((items[position].sum).toFloatOrNull() ?: 0f) >= 0f) {
      holder.binding.profitStr.setTextColor(goodColor)
      holder.binding.commentStr.setTextColor(goodColor)
      // Tints the operation icon to match the text color of the row.
      TextViewCompat.setCompoundDrawableTintList(holder.binding.commentStr, ColorStateList.valueOf(goodColor))
    } else {
      holder.binding.profitStr.setTextColor(badColor)
      holder.binding.commentStr.setTextColor(badColor)
      TextViewCompat.setCompoundDrawableTintList(holder.binding.commentStr, ColorStateList.valueOf(badColor))
    }

  }

}
