/*
 * Runs the dialog that adds an SBP payout method: the user types a phone number and picks a member
 * from a filterable list. When the dialog is shown, it asks the activity's talmefenService for
 * members with get_payout_sbp_members. The answer arrives later through onSBPMembersInfo, which
 * swaps in a sorted adapter. The Add button validates both inputs, sends add_payout_method_sbp and
 * shows progress. The reply comes back through onAddSBPMethodAdded, which either reports the new
 * method id and closes the dialog or shows an error. show sets providerId and callbacks before
 * display, and both incoming handlers need the binding, which exists only from onCreateDialog
 * until onDestroy.
 */
package ru.talmefen.tadriver.nonmarket

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.talmefen.tadriver.nonmarket.databinding.WithdrawMoneyAddSbpPaymentMethodBinding

class WithdrawMoneyAddSBPMethodDialogFragment : DialogFragment() {
    private var providerId: Int = 0
    private var callbacks: AddSBPPayoutCallbacks? = null
    private var _binding: WithdrawMoneyAddSbpPaymentMethodBinding? = null

    /**
     * Throws if read before onCreateDialog or after onDestroy, so onSBPMembersInfo and
     * onAddSBPMethodAdded must be called only in that window.
     */
    private val binding: WithdrawMoneyAddSbpPaymentMethodBinding
        get() = _binding!!;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog that the system recreates has lost its provider and its callbacks, so it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = WithdrawMoneyAddSbpPaymentMethodBinding.inflate(layoutInflater, null, false)

        // The host must be a MainMaterialActivity, or the cast throws. The activity supplies both
        // the colour schema and the service used for requests.
        val activity = requireActivity() as MainMaterialActivity?

        val initialMembers = arrayListOf<SBPMemberInfo>().apply {
            // Placeholder row shown until members arrive. Its empty id makes the Add button reject
            // it as a choice.
            add(SBPMemberInfo("", getString(R.string.loading)))
        }
        binding.rvMembers.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        binding.rvMembers.adapter = SBPMembersAdapter(requireContext(), initialMembers, activity!!.selected_schema)

        binding.memberTitle.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Each edit pushes the whole text into the adapter's filter, then scrolls to the
            // adapter's selectedPos when that is not negative.
            override fun afterTextChanged(s: Editable?) {
                (binding.rvMembers.adapter as SBPMembersAdapter).filter = binding.memberTitle.text.toString()
                val pos = (binding.rvMembers.adapter as SBPMembersAdapter).selectedPos
                if (pos >= 0) {
                    binding.rvMembers.layoutManager?.scrollToPosition(pos)
                }
            }
        })


        // Schema 0 picks the day dialog theme; any other value picks the night one.
        val theme = if (activity.selected_schema == 0)
            R.style.DayThemeDialog_Big
        else
            R.style.NightThemeDialog_Big

        val dialog = AlertDialog.Builder(requireContext(), theme)
            .setTitle(R.string.add_sbp_withdraw_method_title)
            .setIcon(R.drawable.ic_sbp_logo)
            .setView(binding.root)
            .setPositiveButton(R.string.add, null)
            .setNeutralButton(R.string.close, null)
            .setCancelable(false)
            .create()

        dialog.setOnShowListener { _ ->
            val okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)

            okButton.setOnClickListener { _ ->
                val phone = binding.phoneText.text.toString().validatePhoneNumber()
                if (phone.isEmpty()) {
                    binding.tvError.text = getString(R.string.add_sbp_payout_method_error_wrong_phone)
                    binding.tvError.visibility = View.VISIBLE
                    return@setOnClickListener
                }

                val selectedMember = (binding.rvMembers.adapter as SBPMembersAdapter).getSelectedItem()
                if (selectedMember == null || selectedMember.id.isEmpty()) {
                    binding.tvError.text = getString(R.string.add_sbp_payout_method_error_choose_member)
                    binding.tvError.visibility = View.VISIBLE
                    return@setOnClickListener
                }

                activity?.talmefenService?.sendMessage(
                    "add_payout_method_sbp ${providerId} ${phone} ${selectedMember.id} ${URLEncoder.encode(selectedMember.title, "UTF-8").replace("+", "%20")}")

                // Stays disabled until onAddSBPMethodAdded turns it back on, so no second request
                // goes out while one is pending.
                okButton.isEnabled = false
                binding.tvError.visibility = View.GONE
                binding.piInProgress.visibility = View.VISIBLE
                binding.tvInProgress.visibility = View.VISIBLE
            }
            // The member list stays disabled until onSBPMembersInfo enables it.
            binding.rvMembers.isEnabled = false
            activity?.talmefenService?.sendMessage("get_payout_sbp_members ${providerId}")
        }

        return dialog
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    /**
     * Callbacks hear of every dismissal, including the cancel that follows a successful add.
     */
    override fun onDismiss(dialog: DialogInterface) {
        callbacks?.onDismissed()
        super.onDismiss(dialog)
    }

    /**
     * Strips parentheses, plus signs and spaces, then accepts only 7 followed by ten digits. For
     * example, '+7 (912) 345 67 89' becomes '79123456789' and is returned. '8 912 345 67 89' or a
     * number with dashes yields an empty string.
     */
    private fun String.validatePhoneNumber(): String {
        val regex = Regex("^7\\d{10}$")
        val cleanPhone = this.replace(Regex("[()+ ]"), "")

        return if (regex.matches(cleanPhone)) {
            cleanPhone
        } else {
            ""
        }
    }

    fun onSBPMembersInfo(json: JSONArray) {
        binding.rvMembers.isEnabled = true

        val newMembers = arrayListOf<SBPMemberInfo>()
        for (i in 0 until json.length()) {
            // The cast sits outside the try, so every array element must be an object. Entries
            // lacking id or title are caught and skipped.
            val jsonMember = json.get(i) as JSONObject
            try {
                val id = jsonMember.getString("id")
                val title = jsonMember.getString("title")
                newMembers.add(SBPMemberInfo(id, title))
            } catch (x: JSONException) {
                //pass
            }
        }
        // Sorted by title in String's natural, case-sensitive order.
        newMembers.sortBy { member -> member.title }

        // A new adapter replaces the old one, so a selection made in the earlier list is not
        // carried over.
        binding.rvMembers.adapter = SBPMembersAdapter(
            requireContext(),
            newMembers,
            (requireActivity() as MainMaterialActivity).selected_schema)
    }

    fun onAddSBPMethodAdded(json: JSONObject) {
        val dialog = requireDialog() as AlertDialog
        // The button is re-enabled and progress hidden for any reply. A result other than ok or
        // err changes nothing else.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
        binding.piInProgress.visibility = View.GONE
        binding.tvInProgress.visibility = View.GONE

        when(json.optString("result")) {
            "ok" -> {
                callbacks?.onSBPMethodAdded(json.optInt("method_id"))
                // Cancelling dismisses the dialog, so onDismiss then calls onDismissed after
                // onSBPMethodAdded.
                this.dialog?.cancel()
            }

            "err" -> {
                // Codes -1 and -7 have their own texts. Any other code shows the server's
                // error_msg, or a generic text when that is empty.
                val text = when(json.optInt("error_code")) {
                    -1 -> getString(R.string.payout_error_1)
                    -7 -> getString(R.string.payout_error_7)
                    else -> {
                        val errorMsg = json.optString("error_msg")
                        if (errorMsg.isEmpty())
                            getString(R.string.add_payout_sbp_error)
                        else
                            errorMsg
                    }
                }
                binding.tvError.text = text
                binding.tvError.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        fun show(
            providerId: Int, fm: FragmentManager, callbacks: AddSBPPayoutCallbacks
        ): WithdrawMoneyAddSBPMethodDialogFragment {
            val dialog = WithdrawMoneyAddSBPMethodDialogFragment()
            // Callbacks and providerId live in fields rather than fragment arguments, which is why
            // a recreated instance closes itself in onCreate.
            dialog.callbacks = callbacks
            dialog.providerId = providerId
            dialog.show(fm, "AddSBPPayoutMethod")
            dialog.dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            return dialog
        }
    }
}
