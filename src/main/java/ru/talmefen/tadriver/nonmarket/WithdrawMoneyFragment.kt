/*
 * Lets the user pick a saved card or SBP payout method, enter a sum and request a withdrawal from
 * the current payout provider, while showing limits, commission and pending transactions. The
 * provider and balance are stored on the instance by create or updateInfo, and refresh rebuilds
 * the lists and restores the selection from the "DefaultPayoutId" preference. recalcCommission
 * then checks the typed sum against the range from getMinMax and switches the pay button. User
 * actions become text commands sent through the activity's talmefenService, and replies arrive as
 * URL-encoded JSON through the public on… handlers, which update the views and mostly request
 * "get_payout_options" again. A method id of 0 marks a card or SBP method still being added, and
 * -2 marks no stored selection.
 */
package ru.talmefen.tadriver.nonmarket

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.talmefen.tadriver.nonmarket.databinding.WithdrawMoneyFragmentBinding

class WithdrawMoneyFragment : Fragment() {
    companion object {
        const val STACK_NAME = "WITHDRAW_MONEY_FRAGMENT"

        /**
         * The provider and balance are set directly on the new instance; no views exist yet, so
         * they are drawn when onCreateView calls refresh.
         */
        fun create(payoutProvider: PayoutProvider, balance: Float): WithdrawMoneyFragment {
            val fragment = WithdrawMoneyFragment()

            fragment.payoutProvider = payoutProvider
            fragment.balance = balance

            return fragment
        }
    }

    private var _binding: WithdrawMoneyFragmentBinding? = null
    /**
     * Non-null view of the binding; it throws if used while _binding is null, which is the case
     * before onCreateView and after onDestroy.
     */
    private val binding get() = _binding!!

    private var payoutProvider: PayoutProvider? = null
    /**
     * Either one of the provider's saved methods or a placeholder with id 0 for a card or SBP
     * method that is being added.
     */
    private var selectedPayoutMethod: PayoutMethod? = null
    private var balance: Float = 0f

    /**
     * Kept while the add-SBP dialog is open so that SBP replies can be forwarded to it; the
     * dialog's onDismissed callback clears it.
     */
    internal var addSBPMethodDialogFragment: WithdrawMoneyAddSBPMethodDialogFragment? = null

    /**
     * Replaces the provider data and balance, then redraws everything, which also re-reads the
     * stored default method.
     */
    fun updateInfo(payoutProvider: PayoutProvider, balance: Float) {
        this.payoutProvider = payoutProvider
        this.balance = balance

        refresh()
    }

    /**
     * Called by the methods adapter when an entry is tapped. It looks the id up among the saved
     * methods, shows the sum field again (it is hidden while a new method is added), stores the id
     * as the default for later refreshes, and recomputes the commission only if the id matched a
     * saved method.
     */
    private fun changeSelectedPaymentMethod(selectedId: Int) {
        val activity = activity as? MainMaterialActivity ?: return
        val payoutProvider = this.payoutProvider ?: return

        selectedPayoutMethod = payoutProvider.paymentMethods.find { it.id == selectedId }
        binding.payButton.text = getString(R.string.withdraw_money)
        binding.summText.visibility = View.VISIBLE
        binding.tvCurrency.visibility = View.VISIBLE

        val editor = activity.sPref.edit()
        editor.putInt("DefaultPayoutId", selectedId)
        editor.apply()

        if (selectedPayoutMethod != null) {
            recalcCommission()
        }
    }

    private fun refresh() {
        val activity = activity as? MainMaterialActivity ?: return
        val payoutProvider = this.payoutProvider ?: return

        binding.tvCurrency.text = CommonFunctions.getCurrencyLocalized(requireContext(), payoutProvider.currency)

        // -2 is the fallback when no default is stored; it is also the id handed to the adapter
        // when nothing is selected.
        var selectedId = activity.sPref.getInt("DefaultPayoutId", -2)
        selectedPayoutMethod = payoutProvider.paymentMethods.find { it.id == selectedId }

        // A stored id that is not in the list falls back to the last method. Example: stored 7,
        // list ids [3, 5] gives selection 5; this choice is not written back to preferences.
        if (payoutProvider.paymentMethods.isNotEmpty() && selectedPayoutMethod == null) {
            selectedPayoutMethod = payoutProvider.paymentMethods.last()
            selectedId = selectedPayoutMethod!!.id
        }

        binding.payButton.isEnabled = payoutProvider.paymentMethods.isNotEmpty()

        // Reached only when the provider has no saved methods: a placeholder with id 0 is chosen,
        // card before SBP, or none if neither type is enabled, and the sum input stays hidden
        // until a method is added.
        if (selectedPayoutMethod == null) {
            if (payoutProvider.useCard) {
                selectedPayoutMethod = PayoutMethod(0, PayoutMethodType.CARD)
            } else if (payoutProvider.useSBP) {
                selectedPayoutMethod = PayoutMethod(0, PayoutMethodType.SBP)
            }

            binding.payButton.isEnabled = false
            binding.summText.visibility = View.GONE
            binding.tvCurrency.visibility = View.GONE
            selectedId = -2
        } else {
            binding.summText.visibility = View.VISIBLE
            binding.tvCurrency.visibility = View.VISIBLE
            binding.payButton.isEnabled = true
        }

        // Only methods of an enabled type whose two display fields are both present are listed;
        // the fourth argument is true for SBP entries (phone and bank title) and false for cards
        // (PAN and brand).
        val paymentCardsList = arrayListOf<PaymentCardInfo>()
        for (p in payoutProvider.paymentMethods) {
            val cardNumber = p.cardPAN
            val cardBrand = p.cardType

            if (payoutProvider.useCard && p.type == PayoutMethodType.CARD && cardNumber != null && cardBrand != null) {
                paymentCardsList.add(PaymentCardInfo(p.id, cardNumber, cardBrand, false))
            }

            val sbpPhone = p.sbpPhone
            val sbpTitle = p.sbpMemberTitle
            if (payoutProvider.useSBP && p.type == PayoutMethodType.SBP && sbpPhone != null && sbpTitle != null) {
                paymentCardsList.add(PaymentCardInfo(p.id, sbpPhone, sbpTitle, true))
            }
        }

        // The first callback selects a method; the second asks the service to remove the method
        // with the given id.
        binding.paymentsList.adapter = PaymentMethodsAdapter(requireContext(), paymentCardsList, selectedId, false, { changeSelectedPaymentMethod(it) }) {
            val talmefenService = activity.talmefenService
            talmefenService?.sendMessage("remove_payout_method $it")
        }
        binding.bAddCard.visibility = if (payoutProvider.useCard) View.VISIBLE else View.GONE
        binding.bAddSBP.visibility = if (payoutProvider.useSBP) View.VISIBLE else View.GONE

        binding.pendingTransactiosList.adapter = PayoutPendingTransactionsAdapter(requireContext(), payoutProvider.pendingTransactions)
        if (payoutProvider.pendingTransactions.isEmpty()) {
            binding.pendingTransactiosList.visibility = View.GONE
            binding.tvNoPendingTransactions.visibility = View.VISIBLE
        } else {
            binding.pendingTransactiosList.visibility = View.VISIBLE
            binding.tvNoPendingTransactions.visibility = View.GONE
        }

        binding.balance.text = TDecimal.fromFloat(balance).toString()

        // Runs last so that the sum field, pay button and commission text follow the new
        // selection; it can override the enabled state set above.
        recalcCommission()

    }

    /**
     * The action depends on the selection: a new card asks for a binding link, a new SBP method
     * sends nothing, and a saved method sends "do_payout" with provider id, method id and the raw
     * sum text.
     */
    private fun doPayout() {
        val payoutProvider = this.payoutProvider ?: return
        val selectedMethod = selectedPayoutMethod ?: return

        val activity = activity as MainMaterialActivity
        val talmefenService = activity.talmefenService

        talmefenService?.let {
            when {
                selectedMethod.id == 0 && selectedMethod.type == PayoutMethodType.CARD -> it.sendMessage("get_payout_card_binding_link ${payoutProvider.providerId}")
                selectedMethod.id == 0 && selectedMethod.type == PayoutMethodType.SBP -> {
                    // nothing to send for a new SBP method
                }
                else -> {
                    // This return leaves doPayout, so an invalid sum leaves the inputs unlocked
                    // and nothing is sent.
                    if (!recalcCommission()) {
                        return
                    }

                    it.sendMessage("do_payout ${payoutProvider.providerId} ${selectedMethod.id} ${binding.summText.text}")
                }
            }

            // Inputs are locked and old messages are hidden while a reply is awaited; this runs
            // only if talmefenService is non-null.
            binding.payButton.isEnabled = false
            binding.summText.isEnabled = false
            binding.errorContainer.visibility = View.GONE
            binding.resultContainer.visibility = View.GONE
        }
    }

    /**
     * Parses the decoded JSON; on "ok" it opens the returned link through showHTMLFragment,
     * otherwise it shows error_msg or a generic failure text. Malformed JSON or bad encoding is
     * only logged, and the inputs are unlocked after those errors too.
     */
    fun onCardBindingLink(info: String) {
        binding.payButton.isEnabled = true

        try {
            val json = JSONObject(URLDecoder.decode(info, "UTF-8"))
            val result = json.optString("result")

            val activity = activity as MainMaterialActivity

            if (result == "ok") {
                val url = json.optString("link")

                activity.showHTMLFragment(url, "payout-portal.example", false)

                binding.errorContainer.visibility = View.GONE
            } else {
                val errMsg = if (json.has("error_msg")) {
                    json.optString("error_msg")
                } else {
                    getString(R.string.withdraw_money_failed)
                }

                binding.errorText.text = errMsg
                binding.errorContainer.visibility = View.VISIBLE
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        binding.payButton.isEnabled = true
        binding.summText.isEnabled = true
    }

    /**
     * "ok" carries the new balance and the paid value, shown with the localized currency;
     * "pending" shows a waiting note; any other result shows error_msg or a generic failure text.
     * Afterwards the inputs are unlocked and the payout options are requested again.
     */
    fun onPayoutComplete(info: String) {
        try {
            val json = JSONObject(URLDecoder.decode(info, "UTF-8"))
            val result = json.optString("result")

            if (result == "ok") {
                val currency = CommonFunctions.getCurrencyLocalized(requireContext(), payoutProvider?.currency)

                // optDouble gives NaN if the key is missing. The stored balance is what getMinMax
                // uses for the next range.
                balance = json.optDouble("balance").toFloat()

                binding.balance.text = CommonFunctions.floatToPriceString(balance)
                val value = json.optDouble("value").toFloat()

                binding.resultContainer.visibility = View.VISIBLE
                binding.result.text = getString(R.string.withdraw_money_complete, CommonFunctions.floatToPriceString(value) + currency, CommonFunctions.floatToPriceString(balance) + currency)
            } else if (result == "pending") {
                binding.resultContainer.visibility = View.VISIBLE
                binding.result.text = getString(R.string.withdraw_money_pending)
            } else {
                val errMsg = if (json.has("error_msg")) {
                    json.optString("error_msg")
                } else {
                    getString(R.string.withdraw_money_failed)
                }

                binding.errorText.text = errMsg
                binding.errorContainer.visibility = View.VISIBLE
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        binding.payButton.isEnabled = true
        binding.summText.isEnabled = true

        val activity = activity as MainMaterialActivity
        val talmefenService = activity.talmefenService
        talmefenService?.sendMessage("get_payout_options")
    }

    /**
     * Only an "err" result shows a message; every path then reloads the payout options so the list
     * can reflect the removal.
     */
    fun onPaymentDeleted(info: String) {
        try {
            val json = JSONObject(URLDecoder.decode(info, "UTF-8"))
            val result = json.optString("result")

            if (result == "err") {
                binding.errorText.text = getString(R.string.withdraw_method_remove_failed)
                binding.errorContainer.visibility = View.VISIBLE
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        val activity = activity as MainMaterialActivity
        val talmefenService = activity.talmefenService
        talmefenService?.sendMessage("get_payout_options")
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The binding is inflated only once per instance and reused if the view is built again.
        if (_binding == null) {
            _binding = WithdrawMoneyFragmentBinding.inflate(inflater, container, false)
        }

        val activity = activity as MainMaterialActivity
        // The keyboard then overlays the screen without resizing the layout.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        // Saved methods scroll sideways; pending transactions are listed vertically.
        binding.paymentsList.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)

        binding.pendingTransactiosList.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)

        // Switches to a card placeholder and hides the sum input before asking for a binding link
        // for this provider.
        binding.bAddCard.setOnClickListener {
            payoutProvider?.let { payoutProvider ->
                selectedPayoutMethod = PayoutMethod(0, PayoutMethodType.CARD)
                binding.summText.visibility = View.GONE
                binding.tvCurrency.visibility = View.GONE
                binding.payButton.isEnabled = false

                activity.talmefenService?.sendMessage("get_payout_card_binding_link ${payoutProvider.providerId}")
            }
        }

        // Switches to an SBP placeholder and opens the add dialog; on success the new method id
        // becomes the default, so the reloaded options select it.
        binding.bAddSBP.setOnClickListener {
            val payoutProvider = payoutProvider ?: return@setOnClickListener // добавить сбп

            selectedPayoutMethod = PayoutMethod(0, PayoutMethodType.SBP)
            binding.summText.visibility = View.GONE
            binding.tvCurrency.visibility = View.GONE
            binding.payButton.isEnabled = false

            addSBPMethodDialogFragment = WithdrawMoneyAddSBPMethodDialogFragment.show(payoutProvider.providerId, childFragmentManager, object : AddSBPPayoutCallbacks {
                override fun onSBPMethodAdded(methodId: Int) {
                    val editor = activity.sPref.edit()
                    editor.putInt("DefaultPayoutId", methodId)
                    editor.apply()

                    val talmefen = activity.talmefenService
                    talmefen?.sendMessage("get_payout_options")
                }

                override fun onDismissed() {
                    addSBPMethodDialogFragment = null
                }
            })
        }

        // Each edit re-checks the sum and updates the button and the commission text.
        binding.summText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                recalcCommission()
            }

            override fun afterTextChanged(s: Editable) {}
        })

        binding.payButton.setOnClickListener {
            doPayout()
        }

        binding.bRefresh.setOnClickListener {
            val talmefen = activity.talmefenService
            talmefen?.sendMessage("get_payout_options")
        }

        // First fill of the views from the provider and balance set before the view existed.
        refresh()

        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    /**
     * Gives the allowed sum range. The lower bound is zero when the provider sets no minimum,
     * otherwise the larger of the provider minimum and the fixed commission minimum. The upper
     * bound is the balance minus minRemains, capped by the provider maximum when one is set.
     * Example: min 100, fix 150 gives 150; max 0, balance 1000, minRemains 10 gives 990; max 500
     * gives 500. With no provider both bounds are zero.
     */
    private fun getMinMax(commissionMinFix: TDecimal): Pair<TDecimal, TDecimal> {
        val payoutProvider = this.payoutProvider
        if (payoutProvider == null) {
            return Pair(TDecimal(), TDecimal())
        }

        var minValue: TDecimal
        var maxValue: TDecimal

        val providerMin = payoutProvider.minValue

        minValue = if (providerMin.isZero()) {
            TDecimal()
        } else if (TDecimal.compare(commissionMinFix, providerMin) != 1) {
            providerMin
        } else {
            commissionMinFix
        }

        val providerMax = payoutProvider.maxValue

        maxValue = if (providerMax.isZero()) {
            TDecimal.sub(TDecimal.fromFloat(balance), payoutProvider.minRemains)
        } else {
            // The cap is compared as Float, but the value returned stays a TDecimal.
            if (providerMax.toFloat() < (balance - payoutProvider.minRemains.toFloat())) providerMax
            else TDecimal.sub(TDecimal.fromFloat(balance), payoutProvider.minRemains)
        }

        return Pair(minValue, maxValue)
    }

    /**
     * Picks the percent and fixed minimum for the selected type, then validates the sum and writes
     * the commission text. It returns false at once for a placeholder id 0, leaving the views as
     * they are, and otherwise returns true only when the text parses and lies inside the range.
     * With no method selected, both commission values stay zero.
     */
    private fun recalcCommission(): Boolean {
        var commissionPercent = TDecimal()
        var commissionMinFix = TDecimal()
        val currency = CommonFunctions.getCurrencyLocalized(requireContext(), payoutProvider?.currency)

        selectedPayoutMethod?.let { selectedMethod ->
            payoutProvider?.let { provider ->
                if (selectedMethod.id == 0) {
                    return false
                }

                if (selectedMethod.type == PayoutMethodType.CARD) {
                    commissionPercent = provider.commissionCard
                    commissionMinFix = provider.commissionCardMin
                } else if (selectedMethod.type == PayoutMethodType.SBP) {
                    commissionPercent = provider.commissionSBP
                    commissionMinFix = provider.commissionSBPMin
                }
            }
        }


        val minMax = getMinMax(commissionMinFix)

        val minVal = minMax.first
        val maxVal = minMax.second

        // Example: min 150 and minRemains 10 gives a shown requirement of 160.
        if (TDecimal.compare(maxVal, minVal) != 1) { // минимальная выплата больше всего баланса
            binding.summText.isEnabled = false
            binding.comissionInfo.text = getString(R.string.withdraw_money_low_balance, TDecimal.add(minVal, payoutProvider?.minRemains ?: TDecimal()).toString())
            binding.comissionInfo.visibility = View.VISIBLE
            return false
        }

        binding.summText.isEnabled = true

        // Empty or non-numeric text only disables the button; no field error is shown.
        val valueToWithdraw = binding.summText.text.toString().toFloatOrNull()
        var success = true

        if (valueToWithdraw == null) {
            binding.payButton.isEnabled = false
            success = false
        } else if (valueToWithdraw <= 0 || valueToWithdraw < minVal.toFloat()) {
            binding.summLayout.error = getString(R.string.min_sum_error, minVal, currency)
            binding.payButton.isEnabled = false
            success = false
        } else if (valueToWithdraw > maxVal.toFloat()) {
            binding.summLayout.error = getString(R.string.max_sum_error, maxVal, currency)
            binding.payButton.isEnabled = false
            success = false
        } else {
            binding.summLayout.error = null
            binding.summLayout.isErrorEnabled = false
            binding.payButton.isEnabled = true
        }

        // An invalid sum counts as 0 here, so a commission is still computed, but the net amount
        // is shown as "?".
        val valueToWithdrawDec = TDecimal.fromFloat(valueToWithdraw ?: 0f)

        // Commission is sum × percent / 100, raised to the fixed minimum. Example: 1000 at 2%
        // gives 20, below a 30 minimum, so 30 is used and the net is 970.
        var commissionVal = TDecimal.div(TDecimal.mul(valueToWithdrawDec, commissionPercent), TDecimal(100L, 0L))
        if (TDecimal.compare(commissionVal, commissionMinFix) == -1) {
            commissionVal = commissionMinFix
        }

        val clearValue = TDecimal.sub(valueToWithdrawDec, commissionVal)

        val commissionInfoText = if (commissionMinFix.isZero()) {
            getString(R.string.commission_info, commissionPercent.toString(), if (success) clearValue.toString() else "?", currency)
        } else {
            getString(R.string.commission_info_with_min_fix, commissionPercent.toString(), commissionMinFix.toString(), currency, if (success) clearValue.toString() else "?", currency)
        }

        // The string resources are rendered as HTML.
        binding.comissionInfo.text = HtmlCompat.fromHtml(commissionInfoText, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // Hidden when the sum is invalid or the method has neither a percent nor a fixed
        // commission.
        binding.comissionInfo.visibility = if (!success || selectedPayoutMethod?.id == 0 || (commissionPercent.isZero() && commissionMinFix.isZero())) {
            View.GONE
        } else {
            View.VISIBLE
        }

        return success
    }

    /**
     * SBP replies are passed to the open add dialog and dropped when no dialog is open.
     */
    @Throws(JSONException::class)
    fun onSBPMembersInfo(json: JSONArray) {
        addSBPMethodDialogFragment?.onSBPMembersInfo(json)
    }

    fun onAddSBPMethodAdded(json: JSONObject) {
        addSBPMethodDialogFragment?.onAddSBPMethodAdded(json)
    }
}
