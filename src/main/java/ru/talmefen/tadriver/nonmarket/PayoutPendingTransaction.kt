/*
 * Builds one pending payout entry from a JSON object. The amount and creation time are read for
 * every entry, then either the card fields or the SBP fields are filled according to the "type"
 * string. The other method's fields stay null, so readers must check type before using cardPAN or
 * the two sbp fields.
 */
package ru.talmefen.tadriver.nonmarket

import org.json.JSONException
import org.json.JSONObject

data class PayoutPendingTransaction(
        val value: TDecimal,
        val created: String,
        val type: PayoutMethodType,
        val cardPAN: String?,
        val sbpPhone: String?,
        val sbpMemberTitle: String?
) {
    companion object {
        @Throws(JSONException::class)
        fun fromJSON(json: JSONObject): PayoutPendingTransaction {
            val value = TDecimal.fromFloat(json.getDouble("value").toFloat())
            // Every space in the created string becomes a line break, so "a b" turns into "a\nb";
            // the adapter puts this text into tvDate as is.
            val created = json.getString("created").replace(" ", "\n")

            // A type other than "card" or "sbp" throws IllegalArgumentException, which is not the
            // declared JSONException, so a caller catching only JSONException will miss it. A
            // missing key throws JSONException from getString.
            return when (json.getString("type")) {
                "card" -> {
                    val pan = json.getString("card_pan")

                    PayoutPendingTransaction(
                            value = value,
                            created = created,
                            type = PayoutMethodType.CARD,
                            cardPAN = pan,
                            sbpPhone = null,
                            sbpMemberTitle = null
                    )
                }
                "sbp" -> {
                    val phone = json.getString("sbp_phone")
                    val memberTitle = json.getString("sbp_memeber_title")

                    PayoutPendingTransaction(
                            value = value,
                            created = created,
                            type = PayoutMethodType.SBP,
                            cardPAN = null,
                            sbpPhone = phone,
                            sbpMemberTitle = memberTitle
                    )
                }
                else -> throw IllegalArgumentException("Неизвестный тип выплат")
            }
        }
    }
}
