/*
 * Top-up screen for the account balance. The server-supplied data (company info, currency,
 * commission percentage, saved cards and two flags) is set by create or updateInfo, and refresh
 * draws it. onCreateView restores the last sum, the save-card flag and the receipt email from
 * sPref before its first refresh. doPayment sends a text command through talmefenService and locks
 * the pay button with a spinner. The button stays locked until paymentInvoice gets the JSON reply,
 * which then leaves the screen, opens a payment link or shows an error. recalcComission runs on
 * each sum edit and decides whether paying is allowed.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import ru.talmefen.tadriver.nonmarket.databinding.RechargeAccountFragmentBinding
import org.json.JSONObject

class RechargeAccountFragment : Fragment() {
    /**
     * Backing field for the view binding. The binding getter throws while it is null, that is,
     * before the first onCreateView and after onDestroy.
     */
    private var _binding:  RechargeAccountFragmentBinding?= null
    private val binding get() = _binding!!
    /**
     * These fields hold server data set by create or updateInfo and are read by refresh and
     * recalcComission.
     */
    private var companyInfo = ""
    private var currency = ""
    /**
     * This is a percentage taken off the entered sum. For example, 1000 with 2.5 shows 975.0.
     */
    private var commission = 0.0f
    private var paymentCards = ArrayList<PaymentCardInfo>()
    private var canRemoveCard = false
    private var needReceiptEmail = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A binding left from an earlier onCreateView call is reused as is, not inflated again.
        if(_binding == null)
            _binding = RechargeAccountFragmentBinding.inflate(inflater, container, false)

        // This cast throws a ClassCastException if the host is not MainMaterialActivity.
        val mainActivity = activity as MainMaterialActivity
        // The window is not resized when the soft keyboard opens.
        mainActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        binding.paymentsList.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)

        // A selected_schema of 0 picks the light error colours, and any other value picks the dark
        // ones.
        if(mainActivity.selected_schema == 0) {
            binding.comissionInfo.setTextColor(ContextCompat.getColor(requireContext(), R.color.md_theme_light_error))
            binding.errorContainer.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.md_theme_light_errorContainer))
            binding.errorText.setTextColor(ContextCompat.getColor(requireContext(), R.color.md_theme_light_onErrorContainer))
            TextViewCompat.setCompoundDrawableTintList(binding.errorText, ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.md_theme_light_onErrorContainer)))
        } else {
            binding.comissionInfo.setTextColor(ContextCompat.getColor(requireContext(), R.color.md_theme_dark_error))
            binding.errorContainer.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.md_theme_dark_errorContainer))
            binding.errorText.setTextColor(ContextCompat.getColor(requireContext(), R.color.md_theme_dark_onErrorContainer))
            TextViewCompat.setCompoundDrawableTintList(binding.errorText, ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.md_theme_dark_onErrorContainer)))
        }

        // The default is 100.0f, whose toString is "100.0", trimmed to "100". A stored 150.5 stays
        // "150.5".
        val defaultPaymentValue = mainActivity.sPref.getFloat("DefaultPaymentValue", 100.0f)
        binding.summText.setText(
            defaultPaymentValue.toString().removeSuffix(".0")
        )
        binding.cbSaveCardInfo.isChecked = mainActivity.sPref.getBoolean("PaymentSaveCard", true)
        val defaultReceiptEmail = mainActivity.sPref.getString("ReceiptEmail", "")
        binding.etReceiptEmail.setText(defaultReceiptEmail)

        // This runs before the text watcher is attached, so setting summText above did not trigger
        // a recalculation. refresh recalculates itself when the commission is nonzero.
        refresh()

        val textChanger = object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Each edit recomputes the net amount and enables or disables the pay button.
                recalcComission()
            }
        }

        binding.summText.addTextChangedListener(textChanger)

        binding.payButton.setOnClickListener {
            doPayment()
        }

        binding.infoLink.setOnClickListener {
            // With no address stored the tap does nothing.
            val page = descriptionPage(mainActivity.sPref)
            if(page != null) {
                mainActivity.showHTMLFragment(page, "", true)
            }
        }

        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, reading binding throws. paymentInvoice guards with isAdded, and refresh only
        // checks for the activity.
        _binding = null
    }

    private fun doPayment() {
        // This hides any error from a previous attempt before a new one starts.
        binding.errorContainer.visibility = View.GONE
        val mainActivity = activity as MainMaterialActivity
        // Without a service, the tap does nothing: no message is sent and the button stays
        // enabled.
        if(mainActivity.talmefenService != null) {
            // The cast relies on refresh having already installed a PaymentMethodsAdapter.
            val adapter = (binding.paymentsList.adapter as PaymentMethodsAdapter)
            // An id of 0 is the case where refresh shows the save-card checkbox and the "continue"
            // label.
            val paymentId = adapter.selectedItemId()
            val saveCard = if(binding.cbSaveCardInfo.isChecked) "1" else "0"
            val receiptEmail = if(needReceiptEmail) " ${binding.etReceiptEmail.text}" else ""
            // The command is space-separated, for example "create_payment_invoice 250 17 0". The
            // receipt email is appended only when needReceiptEmail is set. The sum is sent as
            // typed.
            mainActivity.talmefenService.sendMessage("create_payment_invoice ${binding.summText.text} $paymentId $saveCard$receiptEmail")
            // The button stays disabled with the spinner shown until paymentInvoice handles the
            // reply.
            binding.payButton.isEnabled = false
            binding.progressCircular.visibility = View.VISIBLE
            // Defaults are stored only when paying with a saved card (nonzero id). The sum is
            // stored only if it parses as a float.
            if(paymentId != 0) {
                val editor = mainActivity.sPref.edit()
                editor.putInt("DefaultPaymentId", paymentId)
                editor.putBoolean("PaymentSaveCard", binding.cbSaveCardInfo.isChecked)
                val value = binding.summText.text.toString().toFloatOrNull()
                if(value != null) {
                    editor.putFloat("DefaultPaymentValue", value)
                }
                editor.apply()
            }
        }
    }

    /**
     * Empty or non-numeric input gives null, shows "?" and disables paying. For example, 200 with
     * a 3 percent commission gives 194.0.
     */
    private fun recalcComission() {
        val summ = binding.summText.text.toString().toFloatOrNull()
        val result = if(summ == null) {
            binding.payButton.isEnabled = false
            "?"
        } else {
            binding.payButton.isEnabled = true
            (summ - summ * commission / 100).toString()
        }
            // The commission_info string gets the percentage, the net amount and the localized
            // currency, and is rendered as HTML.
            binding.comissionInfo.text = HtmlCompat.fromHtml(getString(R.string.commission_info, commission.toString(), result, CommonFunctions.getCurrencyLocalized(requireContext(), currency)), HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Handles the server reply to create_payment_invoice. The reply is ignored when the fragment
     * is not attached. An unknown result only re-enables the button and hides the spinner.
     */
    fun paymentInvoice(json: JSONObject) {
        if(isAdded) {
            binding.progressCircular.visibility = View.GONE
            binding.payButton.isEnabled = true
            val status = json.optString("result")
            val mainActivity = activity as MainMaterialActivity
            when(status) {
                "ok" -> {
                    // A successful payment leaves the screen as a back press would.
                    mainActivity.onBackPressedDispatcher.onBackPressed()
                }
                "link" -> {
                    val url = json.optString("url")
                    // With save_card equal to 1, the link opens in the in-app HTML view with
                    // "finish.html" as the second argument. Otherwise it goes to an external
                    // viewer through ACTION_VIEW.
                    if(json.has("save_card") && json.optInt("save_card") == 1) {
                        mainActivity.showHTMLFragment(url, "finish.html", true)
                    } else {
                        val myUrl: Uri = Uri.parse(url)
                        val intent = Intent(Intent.ACTION_VIEW, myUrl)
                        startActivity(intent)
                    }
                }
                "error" -> {
                    binding.errorContainer.visibility = View.VISIBLE
                    // Any unlisted error type falls back to the generic error text.
                    binding.errorText.text = when(json.optString("type")) {
                        "payment_failed" -> getString(R.string.recharge_account_error_payment_failed)
                        "failed_to_get_link" -> getString(R.string.recharge_account_error_failed_to_get_link)
                        "provider_not_found" -> getString(R.string.recharge_account_error_provider_not_found)
                        "bad_value" -> getString(R.string.recharge_account_error_bad_value)
                        else -> getString(R.string.recharge_account_error_other_error)
                    }
                }
            }
        }
    }

    /**
     * Replaces all server data and redraws at once. The card list is kept by reference.
     */
    fun updateInfo(companyInfo: String, currency: String, commission: Float, paymentCards: ArrayList<PaymentCardInfo>, canRemoveCard: Boolean, needReceiptEmail:  Boolean) {
        this.companyInfo = companyInfo
        this.currency = currency
        this.paymentCards = paymentCards
        this.commission = commission
        this.canRemoveCard = canRemoveCard
        this.needReceiptEmail = needReceiptEmail
        refresh()
    }

    /**
     * Returns without drawing when not attached to a MainMaterialActivity, for example when
     * activity is still null.
     */
    private fun refresh() {
        val mainActivity = activity as? MainMaterialActivity ?: return
        binding.companyInfo.text = companyInfo
        if(companyInfo.isNotEmpty()) {
            binding.companyInfo.visibility = View.VISIBLE
            binding.companyInfoTitle.visibility = View.VISIBLE
        } else {
            binding.companyInfo.visibility = View.GONE
            binding.companyInfoTitle.visibility = View.GONE
        }
        binding.tvCurrency.text = CommonFunctions.getCurrencyLocalized(requireContext(), currency)

        val defaultPaymentCard = mainActivity.sPref.getInt("DefaultPaymentId", 0)
        // A single card is always preselected. Otherwise the stored DefaultPaymentId is used, or 0
        // if none is stored.
        val selectedPaymentCard = if(paymentCards.size == 1) paymentCards[0].id else defaultPaymentCard

        binding.tilReceiptEmail.visibility = if(needReceiptEmail) View.VISIBLE else View.GONE

        // A 0 selection shows the save-card checkbox and the "continue" label. A saved card hides
        // the checkbox and shows the recharge label. The selection callback below applies the same
        // rule.
        binding.payButton.text = if(selectedPaymentCard == 0) {
            binding.cbSaveCardInfo.visibility = View.VISIBLE
            getString(R.string.continue1)
        } else {
            binding.cbSaveCardInfo.visibility = View.GONE
            getString(R.string.recharge_balance)
        }

        // A new adapter is built on every refresh with addCard set. The remove callback is passed
        // only when canRemoveCard is true, otherwise null.
        binding.paymentsList.adapter = PaymentMethodsAdapter(requireContext(), paymentCards, selectedPaymentCard, addCard = true,
            {
                val buttonText = if(it == 0) {
                    binding.cbSaveCardInfo.visibility = View.VISIBLE
                    getString(R.string.continue1)
                } else {
                    binding.cbSaveCardInfo.visibility = View.GONE
                    getString(R.string.recharge_balance)
                }
                binding.payButton.text = buttonText
            },
            if(canRemoveCard) {
                {
                    if(mainActivity.talmefenService != null)
                        // Only sends the command. This code does not change the local card list.
                        mainActivity.talmefenService.sendMessage("remove_payment_method $it")
                }
            } else {
                null
            })

        // The list is hidden when there are no saved cards.
        binding.paymentsList.visibility = if(paymentCards.isEmpty()) View.GONE else View.VISIBLE

        // This is an exact zero comparison. With zero commission the info line is hidden and
        // recalcComission is not called here.
        if(commission == 0.0f) {
            binding.comissionInfo.visibility = View.GONE
        } else {
            binding.comissionInfo.visibility = View.VISIBLE
            recalcComission()
        }
    }

    companion object {
        const val STACK_NAME = "RECHARGE_ACCOUNT_FRAGMENT"

        /** The payment description page on the first stored server address, or null with none stored. */
        @JvmStatic
        fun descriptionPage(sPref: SharedPreferences): String? {
            val ipList = CommonFunctions.LoadIPFromSPrefs(sPref)
            if(ipList.size == 0) {
                return null
            }
            // Stored address without an explicit port uses the default one
            val port = if(!ipList[0].contains(":")) ":8070" else ""
            return "http://${ipList[0]}${port}/sberbank_desc.html"
        }

        /**
         * Sets the fields before the fragment is shown, so the first onCreateView refresh draws
         * them.
         */
        fun create(
            companyInfo: String,
            currency: String,
            commission: Float,
            paymentCards: ArrayList<PaymentCardInfo>,
            canRemoveCard: Boolean,
            needReceiptEmail: Boolean
        ): RechargeAccountFragment = RechargeAccountFragment().apply {
            this.companyInfo = companyInfo
            this.currency = currency
            this.paymentCards = paymentCards
            this.commission = commission
            this.canRemoveCard = canRemoveCard
            this.needReceiptEmail = needReceiptEmail
        }
    }
}
