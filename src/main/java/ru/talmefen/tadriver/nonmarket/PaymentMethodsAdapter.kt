/*
 * Shows payment cards in a RecyclerView, with an optional trailing "+" row for a new card, and
 * highlights one selected row. Each ViewHolder reports its bindingAdapterPosition. The adapter's
 * lambdas turn that position into a selection change, reported to onSelected as an id, or into a
 * card id passed to onDeleted. When onDeleted is present, a long press reveals a delete panel
 * whose label counts down ten seconds.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ru.talmefen.tadriver.nonmarket.databinding.CardWidgetBinding

class PaymentMethodsAdapter(
    val context: Context,
    private val paymentTypes: ArrayList<PaymentCardInfo>,
    defaultPaymentId: Int,
    val addCard: Boolean,
    val onSelected: (newId: Int) -> Unit,
    private val onDeleted: ((id: Int) -> Unit)?
) : RecyclerView.Adapter<PaymentMethodsAdapter.ViewHolder>() {

    class ViewHolder(
        val binding: CardWidgetBinding,
        context: Context,
        onSelected: (newId: Int) -> Unit,
        onDeleted: ((id: Int) -> Unit)?
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Holds the countdown started by the latest long press on this holder.
         */
        private var removeTimer: CountDownTimer? = null
        /**
         * Reset on every bind: true for card rows and false for the "+" row. A long press on "+"
         * is therefore consumed without showing the panel.
         */
        var canBeDeleted: Boolean = true

        init {
            binding.root.setOnClickListener {
                onSelected(bindingAdapterPosition)
            }

            if (onDeleted != null) {
                binding.root.setOnLongClickListener {
                    if (!canBeDeleted)
                        return@setOnLongClickListener true
                    binding.llDeleteCard.visibility = View.VISIBLE
                    binding.tvRemoveCardLabel.text = context.getString(R.string.delete_payment, 10)
                    // The callback hides the panel when it receives 0 and otherwise rewrites the
                    // label with the remaining seconds. The 10 matches the first label text.
                    removeTimer = CountDownTimer(10) { secUntil ->
                        if (secUntil == 0) {
                            binding.llDeleteCard.visibility = View.GONE
                        } else {
                            binding.tvRemoveCardLabel.text = context.getString(R.string.delete_payment, secUntil)
                        }
                    }
                    removeTimer?.start()
                    true
                }

                binding.llDeleteCard.setOnClickListener {
                    // Passes a position; the adapter's lambda maps it to the card id.
                    onDeleted.invoke(bindingAdapterPosition)
                }
            }
        }
    }

    /**
     * Position of the highlighted row, not an id. It is -1 when defaultPaymentId matches no card,
     * so no row starts highlighted.
     */
    private var selectedItem: Int
    /**
     * Captured from the first bound holder before any colour change, and used to restore recycled
     * holders that were turned black or accent.
     */
    private var defaultTextColor: Int? = null
    private var defaultTextSize: Float? = null

    init {
        val pos = paymentTypes.indexOfFirst { t -> t.id == defaultPaymentId }
        selectedItem = pos
    }

    /**
     * For example, with 3 cards and addCard set, selecting row 3 (the "+" row) falls outside the
     * card range and returns 0. Any out-of-range selection returns 0 whether or not addCard is
     * set.
     */
    fun selectedItemId(): Int {
        return when {
            (selectedItem in 0 until paymentTypes.size) -> {
                paymentTypes[selectedItem].id
            }
            addCard -> {
                0
            }
            else -> 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        return ViewHolder(
            CardWidgetBinding.inflate(LayoutInflater.from(context), parent, false),
            parent.context,
            { newPosition ->
                if(newPosition != selectedItem) {
                    val oldPosition = selectedItem
                    selectedItem = newPosition
                    notifyItemChanged(newPosition)
                    notifyItemChanged(oldPosition)
                    onSelected(selectedItemId())
                }
            },
            if (onDeleted == null) null else ({ position ->
                onDeleted.invoke(paymentTypes[position].id)
            })
        )
    }

    override fun getItemCount(): Int {
        // The extra row is the "+" entry at index paymentTypes.size.
        return paymentTypes.size + (if(addCard) 1 else 0)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if (defaultTextColor == null)
            defaultTextColor = holder.binding.number.currentTextColor
        if (defaultTextSize == null)
            defaultTextSize = holder.binding.number.textSize

        if (position == selectedItem) {
            holder.binding.clRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))
            holder.binding.number.setTextColor(Color.BLACK)
            holder.binding.type.setTextColor(Color.BLACK)
        } else {
            holder.binding.clRoot.setBackgroundColor(Color.TRANSPARENT)
            if (defaultTextColor != null) {
                holder.binding.number.setTextColor(defaultTextColor!!)
                holder.binding.type.setTextColor(defaultTextColor!!)
            }
        }
        // Card rows restore the captured pixel text size, because a recycled holder may have been
        // enlarged to 20 sp as the "+" row.
        if (position < paymentTypes.size) {
            val paymentType = paymentTypes[position]
            holder.canBeDeleted = true
            with(holder.binding) {
                number.text = paymentType.title
                defaultTextSize?.let { number.setTextSize(TypedValue.COMPLEX_UNIT_PX, it) }
                type.text = paymentType.type
                ivSBPLogo.visibility = if (paymentType.isSBP) View.VISIBLE else View.GONE
            }
        } else if (position == paymentTypes.size) {
            holder.canBeDeleted = false
            with(holder.binding) {
                // An unselected "+" row uses accent-coloured text. A selected one keeps the black
                // text set above.
                if (position != selectedItem) {
                    val newCardTc = ContextCompat.getColor(context, R.color.colorAccent)
                    holder.binding.number.setTextColor(newCardTc)
                    holder.binding.type.setTextColor(newCardTc)
                }
                number.text = "+"
                number.textSize = 20f
                type.text = context.getString(R.string.new_card)
                ivSBPLogo.visibility = View.GONE
            }
        }
    }
}
