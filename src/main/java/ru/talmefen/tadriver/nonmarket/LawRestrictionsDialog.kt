/*
 * Shows a dialog listing the legal restrictions that apply to the driver's units, built from a
 * LawRestrictions object carried in the fragment arguments. onCreateDialog inflates the layout,
 * then handles one text view per restriction. A set flag fills its view from a singular or plural
 * HTML string holding the comma-joined units and shows it; a cleared flag hides it. A shared
 * description line appears when any of eight flags is set, and the views are wrapped in an
 * AlertDialog with a single acknowledging button. Callers open it through create, which passes the
 * restrictions through the secondary constructor.
 */
package ru.talmefen.tadriver.nonmarket

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import ru.talmefen.tadriver.nonmarket.databinding.LawRestrictionsDialogBinding

/**
 * The empty primary constructor lets the fragment manager recreate the dialog; all data then comes
 * from the arguments bundle.
 */
class LawRestrictionsDialog() : DialogFragment() {
	// The restrictions travel in the arguments, so a dialog recreated by the system shows them again.
	constructor(lawRestrictions: LawRestrictions) : this() {
		arguments = bundleOf(LAW_RESTRICTIONS to lawRestrictions)
	}
	/**
	 * Read lazily on first access, which happens in onCreateDialog after the arguments are set.
	 * requireArguments throws if the dialog was made with the empty constructor and given no
	 * arguments, and the cast fails if the stored value is not a LawRestrictions.
	 */
	val lawRestrictions by lazy { requireArguments().getSerializable(LAW_RESTRICTIONS) as LawRestrictions }

	companion object {
		private const val LAW_RESTRICTIONS = "lawRestrictions"

		/**
		 * Shows the dialog with a null tag, so it cannot later be found by tag, and each call adds
		 * a separate dialog.
		 */
		fun create(fragmentManager: FragmentManager, restrictions: LawRestrictions) {
			LawRestrictionsDialog(restrictions).show(fragmentManager, null)
		}
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val binding = LawRestrictionsDialogBinding.inflate(LayoutInflater.from(requireContext()))
		with (binding.tvNoContract) {
			if (lawRestrictions.noContract) {
				// joinToString uses ", " by default, so units A and B become "A, B". The size
				// check below picks the singular string for exactly one unit and the _many string
				// for zero, two or more.
				val units = lawRestrictions.noContractUnits.joinToString()
				if (lawRestrictions.noContractUnits.size == 1) {
					// Flags 0 is legacy HTML mode, so markup in the string resource is rendered as
					// styled text.
					text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_contract, units), 0)
				} else {
					text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_contract_many, units), 0)
				}
				visibility = View.VISIBLE
			} else {
				visibility = View.GONE
			}
		}
		with (binding.tvNoCitizenship) {
			if (lawRestrictions.noCitizenshipRu) {
				val units = lawRestrictions.noCitizenshipRuUnits.joinToString()
				if (lawRestrictions.noCitizenshipRuUnits.size == 1) {
					text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_citizenship_ru, units), 0)
				} else {
					text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_citizenship_ru_many, units), 0)
				}
				visibility = View.VISIBLE
			} else {
				visibility = View.GONE
			}
		}
		with (binding.tvNoLegalStatus) {
			// Both legal-status flags share one view and one unit list; when both are set, the
			// self-employed text wins and the entrepreneur text is not shown.
			if (lawRestrictions.noSelfEmployedStatus || lawRestrictions.noEntrepreneurStatus) {
				val units = lawRestrictions.noLegalStatusUnits.joinToString()
				if (lawRestrictions.noSelfEmployedStatus) {
					if (lawRestrictions.noLegalStatusUnits.size == 1) {
						text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_legal_check_self_employed, units), 0)
					} else {
						text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_legal_check_self_employed_many, units), 0)
					}
				} else {
					if (lawRestrictions.noLegalStatusUnits.size == 1) {
						text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_legal_check_entrepreneur, units), 0)
					} else {
						text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_legal_check_entrepreneur_many, units), 0)
					}
				}
				visibility = View.VISIBLE
			} else {
				visibility = View.GONE
			}
		}
		with (binding.tvNoOkvedTaxi) {
			if (lawRestrictions.noEntrepreneurOkvedTaxi) {
				val units = lawRestrictions.noEntrepreneurOkvedTaxiUnits.joinToString()
				if (lawRestrictions.noEntrepreneurOkvedTaxiUnits.size == 1) {
					text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_entrepreneur_okved_taxi, units), 0)
				} else {
					text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_entrepreneur_okved_taxi_many, units), 0)
				}
				visibility = View.VISIBLE
			} else {
				visibility = View.GONE
			}
		}
		with (binding.tvNoOkvedCourier) {
			if (lawRestrictions.noEntrepreneurOkvedCourier) {
				val units = lawRestrictions.noEntrepreneurOkvedCourierUnits.joinToString()
				if (lawRestrictions.noEntrepreneurOkvedCourierUnits.size == 1) {
					text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_entrepreneur_okved_courier, units), 0)
				} else {
					text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_entrepreneur_okved_courier_many, units), 0)
				}
				visibility = View.VISIBLE
			} else {
				visibility = View.GONE
			}
		}
		with (binding.tvNoOkvedCargo) {
			if (lawRestrictions.noEntrepreneurOkvedCargo) {
				val units = lawRestrictions.noEntrepreneurOkvedCargoUnits.joinToString()
				if (lawRestrictions.noEntrepreneurOkvedCargoUnits.size == 1) {
					text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_entrepreneur_okved_cargo, units), 0)
				} else {
					text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_entrepreneur_okved_cargo_many, units), 0)
				}
				visibility = View.VISIBLE
			} else {
				visibility = View.GONE
			}
		}
		with (binding.tvNoTaxiLicense) {
			if (lawRestrictions.noTaxiLicense) {
				val units = lawRestrictions.noTaxiLicenseUnits.joinToString()
				if (lawRestrictions.noTaxiLicenseUnits.size == 1) {
					text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_taxi_check, units), 0)
				} else {
					text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_taxi_check_many, units), 0)
				}
				visibility = View.VISIBLE
			} else {
				visibility = View.GONE
			}
		}
		with (binding.tvNoCarrierLicense) {
			if (lawRestrictions.noCarrierLicense) {
				val units = lawRestrictions.noCarrierLicenseUnits.joinToString()
				if (lawRestrictions.noCarrierLicenseUnits.size == 1) {
					text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_carrier_check, units), 0)
				} else {
					text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_carrier_check_many, units), 0)
				}
				visibility = View.VISIBLE
			} else {
				visibility = View.GONE
			}
		}
		// Follows the same pattern as the rows above: one flag, one unit list, and a singular or
		// plural string chosen by list size.
		with (binding.tvNoCriminalRecordsInfo) {
			if (lawRestrictions.noCriminalRecordsInfo) {
				val units = lawRestrictions.noCriminalRecordsInfoUnits.joinToString()
				if (lawRestrictions.noCriminalRecordsInfoUnits.size == 1) {
					text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_criminal_records_info, units), 0)
				} else {
					text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_no_criminal_records_info_many, units), 0)
				}
				visibility = View.VISIBLE
			} else {
				visibility = View.GONE
			}
		}
		with (binding.tvDescription) {
			// Only these eight flags decide visibility; noContract and noCriminalRecordsInfo are
			// not among them, so a dialog showing only those rows has no description.
			visibility = if (
				lawRestrictions.noTaxiLicense
				|| lawRestrictions.noCarrierLicense
				|| lawRestrictions.noSelfEmployedStatus
				|| lawRestrictions.noEntrepreneurStatus
				|| lawRestrictions.noCitizenshipRu
				|| lawRestrictions.noEntrepreneurOkvedTaxi
				|| lawRestrictions.noEntrepreneurOkvedCourier
				|| lawRestrictions.noEntrepreneurOkvedCargo
			) View.VISIBLE else View.GONE
			text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_description), 0)
		}
		val dialog = AlertDialog.Builder(requireContext())
			.setTitle(R.string.law_restrictions_title)
			.setView(binding.root)
			.setPositiveButton(R.string.understood, null)
			.create()
		return dialog
	}


}
