/*
 * Runs a small rating prompt: a first card asks whether the driver likes the app, then swaps to a
 * good or a bad card, each offering a later button. Every exit writes LeaveFeedbackUntil to the
 * activity's shared preferences and pops the fragment through backPressed. The listeners cast
 * activity to MainMaterialActivity and use binding, so they must only fire while the view exists.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.talmefen.tadriver.nonmarket.databinding.LeaveFeedbackBinding

class LeaveFeedbackFragment : Fragment() {

	companion object {
		public const val STACK_NAME = "LeaveFeedbackFragment"
	}
	private var _binding: LeaveFeedbackBinding? = null

	// This property is only valid between onCreateView and
	// onDestroyView.
	private val binding get() = _binding!!

	private val goodButtonListener = View.OnClickListener {
		with (binding) {
			cvFirst.visibility = View.GONE
			cvGood.visibility = View.VISIBLE
		}
	}

	private val badButtonListener = View.OnClickListener {
		with (binding) {
			cvFirst.visibility = View.GONE
			cvBad.visibility = View.VISIBLE
		}
	}

	/**
	 * Counts postponements. With a count of 0 or 1 it stores count+1 and a deadline 14*24*60*60 =
	 * 1,209,600 ahead of the service's corrected timestamp. The third tap sees 2 and stores
	 * Long.MAX_VALUE instead, a deadline no timestamp reaches.
	 */
	private val laterButtonListener = View.OnClickListener {
		with (activity as MainMaterialActivity) {
			val previousCount = sPref.getInt("LeaveFeedbackCount", 0)
			with (sPref.edit()) {
				if (previousCount < 2) {
					putInt("LeaveFeedbackCount", previousCount + 1)
					putLong(
						"LeaveFeedbackUntil",
						talmefenService.getTimestampWithTimeCorrection() + 14 * 24 * 60 * 60
					)
				} else {
					putLong("LeaveFeedbackUntil", Long.MAX_VALUE)
				}
				apply()
			}
			backPressed()
		}
	}
	private val playMarketButtonListener = View.OnClickListener {
		val intent = Intent(
			Intent.ACTION_VIEW,
			Uri.parse("market://details?id=ru.talmefen.tadriver")
		)
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
		try {
			startActivity(intent)
		} catch (e: ActivityNotFoundException) {
			e.printStackTrace()
			return@OnClickListener
		}
		with (activity as MainMaterialActivity) {
			with (sPref.edit()) {
				putLong(
					"LeaveFeedbackUntil",
					Long.MAX_VALUE
				)
				apply()
			}
			backPressed()
		}
	}
	private val leaveFeedbackButtonListener = View.OnClickListener {
		with (activity as MainMaterialActivity) {
			with (sPref.edit()) {
				putLong(
					"LeaveFeedbackUntil",
					Long.MAX_VALUE
				)
				apply()
			}
			backPressed()
			// The cast throws unless this fragment is a child of MainFragment.
			val parent = parentFragment as MainFragment
			parent.showSendFeedbackFragment()
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		_binding = LeaveFeedbackBinding.inflate(inflater, container, false)
		with (binding) {
			bYes.setOnClickListener(goodButtonListener)
			bNotSure.setOnClickListener(badButtonListener)
			// The not-sure and no buttons share one listener, so both lead to the same bad card.
			bNo.setOnClickListener(badButtonListener)
			bBadLater.setOnClickListener(laterButtonListener)
			bGoodLater.setOnClickListener(laterButtonListener)

			bWriteFeedback.setOnClickListener(leaveFeedbackButtonListener)
			ibPlayMarket.setOnClickListener(playMarketButtonListener)
		}
		return binding.root
	}

	override fun onDestroyView() {
		super.onDestroyView()
		_binding = null
	}
}
