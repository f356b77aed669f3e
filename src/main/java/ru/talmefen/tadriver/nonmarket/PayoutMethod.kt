/*
 * Describes one payout destination, a card or an SBP phone, parsed from a JSON object by fromJSON.
 */
package ru.talmefen.tadriver.nonmarket

import org.json.JSONObject

data class PayoutMethod(
    val id: Int,
    val type: PayoutMethodType,
    val cardType: String? = null,
    val cardPAN: String? = null,
    val cardExpire: String? = null,
    val sbpPhone: String? = null,
    val sbpMemberTitle: String? = null
) {

    companion object {

        /**
         * getInt throws when "id" is missing. Missing string fields become empty strings through
         * optString, and any type other than "card" or "sbp" raises IllegalArgumentException.
         */
        fun fromJSON(json: JSONObject): PayoutMethod {

            val id = json.getInt("id")
            val type = json.optString("type")

            when (type) {
                "card" -> {
                    return PayoutMethod(
                        id,
                        PayoutMethodType.CARD,
                        json.optString("card_type"),
                        json.optString("pan"),
                        json.optString("expire")
                    )
                }
                "sbp" -> {
                    // A phone longer than four characters is masked to '*' plus its last four, so
                    // "123456789" becomes "*6789". Shorter values are kept as they are.
                    var phone = json.optString("phone")
                    if (phone.length > 4) {
                        phone = '*' + phone.substring(phone.length - 4)
                    }

                    // Card fields are left null for SBP methods.
                    return PayoutMethod(
                        id,
                        PayoutMethodType.SBP,
                        sbpPhone = phone,
                        sbpMemberTitle = json.optString("sbp_member_title")
                    )
                }
                else -> {
                    throw IllegalArgumentException("Неизвестный тип выплат")
                }
            }
        }
    }
}
