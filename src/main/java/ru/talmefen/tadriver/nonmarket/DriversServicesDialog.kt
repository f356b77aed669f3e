/*
 * Lets the driver pick a paid service from a list in a dialog, and passes the adapter's checked
 * item to a callback when the buy button is pressed.
 */
package ru.talmefen.tadriver.nonmarket

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Every parameter has a default, so the fragment has the no-argument constructor the system needs
 * to recreate it.
 */
class DriversServicesDialog(val services: ArrayList<DriverService> = ArrayList(), val currency: String = "", val itemSelected: (Int) -> Unit = {}): DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog that the system recreates has lost its list and its purchase, so it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The list is built in code and serves as the dialog's whole content view.
        val view = RecyclerView(requireContext())
        view.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        view.adapter = DriversServicesListAdapter(requireContext(), services, currency)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.paid_services)
            .setView(view)
            .setPositiveButton(R.string.buy) { _, _ ->
                itemSelected((view.adapter as DriversServicesListAdapter).checkedItem)
            }
            .setNeutralButton(R.string.close, null)
            .create()
    }
}
