/*
 * Parses a payout provider's settings from JSON: card and SBP flags, commissions and their
 * minimums, amount limits, minimum remains, currency, and the nested method and pending
 * transaction lists. Required keys are read with getters that throw JSONException when the key is
 * missing. Optional amounts fall back to TDecimal(0L, 0L), and currency falls back to "RUR". Every
 * element of the two nested arrays is passed to PayoutMethod.fromJSON or
 * PayoutPendingTransaction.fromJSON, so a failure in any one element aborts the whole parse.
 */
package ru.talmefen.tadriver.nonmarket

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

import kotlin.jvm.JvmStatic

/**
 * currency is the only var property, so it can be changed after parsing; every other field is
 * fixed at construction.
 */
data class PayoutProvider(
        val providerId: Int,

        val useCard: Boolean,
        val useSBP: Boolean,

        var currency: String,

        val commissionCard: TDecimal,
        val commissionCardMin: TDecimal,

        val commissionSBP: TDecimal,
        val commissionSBPMin: TDecimal,

        val minValue: TDecimal,
        val maxValue: TDecimal,

        val minRemains: TDecimal,

        val paymentMethods: ArrayList<PayoutMethod>,
        val pendingTransactions: ArrayList<PayoutPendingTransaction>
) {

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun fromJSON(json: JSONObject): PayoutProvider {
            val providerId = json.getInt("provider_id")

            // Only the integer 1 enables a method; 0, 2 or any other number disables it, and a
            // value that is not a number throws JSONException.
            val useCard = json.getInt("use_card") == 1
            val useSBP = json.getInt("use_sbp") == 1

            // Each amount is read as a Double and narrowed to Float before TDecimal.fromFloat, so
            // it carries only Float precision.
            val commissionCard = TDecimal.fromFloat(json.getDouble("commission_card").toFloat())
            val commissionSBP = TDecimal.fromFloat(json.getDouble("commission_sbp").toFloat())

            // has() is true even when the key holds an explicit JSON null, and then getDouble
            // throws instead of using the fallback.
            val commissionCardMin = if (json.has("commission_card_min"))
                TDecimal.fromFloat(json.getDouble("commission_card_min").toFloat())
            else
                TDecimal(0L, 0L)
            val commissionSBPMin = if (json.has("commission_sbp_min"))
                TDecimal.fromFloat(json.getDouble("commission_sbp_min").toFloat())
            else
                TDecimal(0L, 0L)

            val minValue = if (json.has("min_value"))
                TDecimal.fromFloat(json.getDouble("min_value").toFloat())
            else
                TDecimal(0L, 0L)
            // A missing max_value gives the same TDecimal(0L, 0L) as a missing min_value, so the
            // parsed pair alone cannot show whether a limit was sent.
            val maxValue = if (json.has("max_value"))
                TDecimal.fromFloat(json.getDouble("max_value").toFloat())
            else
                TDecimal(0L, 0L)

            val minRemains = if (json.has("min_remains"))
                TDecimal.fromFloat(json.getDouble("min_remains").toFloat())
            else
                TDecimal(0L, 0L)

            val currency = if (json.has("currency")) json.getString("currency") else "RUR"

            val paymentMethods = arrayListOf<PayoutMethod>()
            // Both "methods" and "pending_transactions" are required. An empty array gives an
            // empty list, and an element that is not an object fails the cast with
            // ClassCastException.
            json.getJSONArray("methods").apply {
                for (i in 0 until this.length()) {
                    paymentMethods.add(PayoutMethod.fromJSON(this[i] as JSONObject))
                }
            }

            val pendingTransactions = arrayListOf<PayoutPendingTransaction>()
            json.getJSONArray("pending_transactions").apply {
                for (i in 0 until this.length()) {
                    // A pending entry with an unknown type makes this method throw
                    // IllegalArgumentException as well.
                    pendingTransactions.add(PayoutPendingTransaction.fromJSON(this[i] as JSONObject))
                }
            }

            return PayoutProvider(
                    providerId = providerId,
                    useCard = useCard,
                    useSBP = useSBP,
                    currency = currency,
                    commissionCard = commissionCard,
                    commissionCardMin = commissionCardMin,
                    commissionSBP = commissionSBP,
                    commissionSBPMin = commissionSBPMin,
                    minValue = minValue,
                    maxValue = maxValue,
                    minRemains = minRemains,
                    paymentMethods = paymentMethods,
                    pendingTransactions = pendingTransactions
            )
        }
    }

}
