package ru.talmefen.tadriver.nonmarket

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.core.text.HtmlCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import ru.talmefen.tadriver.nonmarket.databinding.MainViewFragmentBinding
import java.util.Locale

class MainFragment: Fragment(), TalmefenService.TalmefenServiceCallbacks {
	private val handler = Handler(Looper.getMainLooper())

	private var ordersListFragment: OrdersList_Fragment? = null
	private var currentOrderFragment: CurrentOrder_Fragment? = null
	private var chatFragment: Chat_Fragment? = null
	private var historyFragment: HistoryFragment? = null
	private var rechargeAccountFragment: RechargeAccountFragment? = null
	private var withdrawMoneyFragment: WithdrawMoneyFragment? = null
	private var settingsFragment: Settings_Fragment? = null
	private var feedbackFragment: Feedback_Fragment? = null
	private var leaveFeedbackFragment: LeaveFeedbackFragment? = null
	private var ratingFragment: Rating_Fragment? = null
	private var photoFragment: Photo_Fragment? = null
	private var htmlFragment : HTMLFragment? = null
	var isGPSTurnedOn = true
	private var currentIsConnected = false

	private var currentOrdersList: MainMaterialActivity.OrdersListInterface? = null

	private var backTimer: CountdownToZeroThread? = null
	internal var shiftCountdown: CountdownToZeroThread? = null
	private var mMainMenuAdapter: DrawerMenuAdapter? = null
	private var mDrawerToggle: ActionBarDrawerToggle? = null
	private var alert: AlertDialog? = null
	private var showOrderId = -1L

	private var _binding: MainViewFragmentBinding? = null
	internal val binding: MainViewFragmentBinding
		get() = _binding!!

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// The binding survives while _binding is set, so a repeated onCreateView reuses the
		// inflated views and their existing state instead of inflating again.
		if (_binding == null) {
			_binding = MainViewFragmentBinding.inflate(inflater, container, false)
		}
		val act = activity as MainMaterialActivity
		act.setSupportActionBar(binding.headView.tbMain)
		val supportActionBar = act.supportActionBar
		supportActionBar?.let {
			it.setDisplayShowTitleEnabled(false)
			it.setDisplayShowCustomEnabled(true)
			it.setDisplayShowHomeEnabled(true)
			it.setDisplayHomeAsUpEnabled(true)
			it.setHomeButtonEnabled(true)
		}
		// Schema 0 gets a white drawer and any other value gets dark gray.
		if (act.selected_schema == 0)
			binding.navigationDrawer.setBackgroundColor(Color.WHITE)
		else
			binding.navigationDrawer.setBackgroundColor(Color.DKGRAY)
		initDrawerToggle(act)
		// syncState matches the toggle icon to the drawer's current open or closed state.
		mDrawerToggle?.also {
			binding.drawerLayout.addDrawerListener(it)
			it.syncState()
		}
		val talmefenService = act.talmefenService
		// With no service the friend program is treated as disabled.
		val connect_friend_program_enabled = talmefenService?.connect_friend_program_enabled ?: false
		// A driver counts as juridical whenever a payout provider is set.
		val isJuridicalDriver = act.talmefenService?.payoutProvider != null
		mMainMenuAdapter = DrawerMenuAdapter(requireContext(), 0, act.inKioskMode, connect_friend_program_enabled, isJuridicalDriver)
		binding.lvMainMenu.adapter = mMainMenuAdapter
		binding.lvMainMenu.onItemClickListener = mainMenuClickListener

		binding.headView.llQueueLayout.setOnClickListener {
			AlertDialog.Builder(act)
				.setTitle(R.string.queue_dialog_title)
				.setMessage(getString(R.string.queue_dialog_text, binding.headView.queueStr.text.toString()))
				.setPositiveButton(R.string.close, null)
				.create().show()
		}
		binding.headView.vNewMessageContainer.setOnClickListener {
			showChatFragment()
		}
		binding.headView.vBalanceNotify.setOnClickListener {
			// Any dialog already open is dismissed first, so at most one of these alerts shows at
			// a time.
			alert?.dismiss()
			alert = AlertDialog.Builder(act)
				.setMessage(getString(R.string.low_balance_desc, act.talmefenService.balance))
				.setPositiveButton(R.string.close, null)
				.setNegativeButton(R.string.recharge_balance) { _: DialogInterface?, _: Int ->
					rechargeAccount()
				}
				.setNeutralButton(R.string.ack_low) { _: DialogInterface?, _: Int ->
					act.sPref.edit {
						putBoolean("NotifyBalanceSilenced", true)
					}
					binding.headView.vBalanceNotify.visibility = View.GONE
					// Stopping the blink runnable matters as well as hiding the icon, because the
					// runnable would otherwise keep toggling ivBalanceNotify.
					handler.removeCallbacks(blinkLowBalanceIcon)
				}
				.create()
			alert?.show()
		}
		binding.headView.vShiftNotifiy.setOnClickListener {
			alert?.dismiss()
			alert = AlertDialog.Builder(act)
				.setMessage(getString(R.string.low_shift_desc, act.talmefenService.shiftLeft / 60))
				.setPositiveButton(R.string.close, null)
				.setNegativeButton(R.string.buy_shift) { _: DialogInterface?, _: Int ->
					buyShift()
				}
				.setNeutralButton(R.string.ack_low) { _: DialogInterface?, _: Int ->
					act.sPref.edit {
						putBoolean("NotifyShiftSilenced", true)
					}
					binding.headView.vShiftNotifiy.visibility = View.GONE
					handler.removeCallbacks(blinkLowShiftIcon)
				}
				.create()
			alert?.show()
		}
		binding.headView.tvBackTimer.setOnClickListener {
			supportActionBar?.setDisplayHomeAsUpEnabled(true)
			act.onBackPressedDispatcher.onBackPressed()
			binding.headView.tvBackTimer.visibility = View.GONE
			// Zeroing the length stops the current order's close countdown after this manual back.
			currentOrderFragment?.closeCountDownTimerLength = 0L
		}

		binding.driverInfo.tvCarNumber.setOnClickListener {
			chooseCar()
		}
		binding.driverInfo.tvCarInfo.setOnClickListener {
			chooseCar()
		}
		binding.driverInfo.llShift.setOnClickListener {
			buyShift()
		}
		binding.driverInfo.llRating.setOnClickListener {
			showRatingFragment()
		}
		binding.bLogout.setOnClickListener {
			logout()
		}
		binding.bExit.setOnClickListener { exitApp() }

		// After a restore the child manager has already re-attached its fragments, so existing
		// ones are picked up here; adding a new OrdersList_Fragment would stack a duplicate.
		if (savedInstanceState != null) {
			for (fragment in childFragmentManager.fragments) {
				if (fragment is OrdersList_Fragment) {
					ordersListFragment = fragment
				}
				if (fragment is CurrentOrder_Fragment) {
					currentOrderFragment = fragment
				}
			}
		} else {
			ordersListFragment = OrdersList_Fragment()
			// Named back-stack entry "orders" keeps the list as the bottom entry of the child
			// stack.
			childFragmentManager.beginTransaction().add(R.id.frameMain, ordersListFragment!!).addToBackStack("orders").commit()
		}
		if (act.showFragment.isNotEmpty())
			// Deferred by 100 ms. Clearing showFragment afterwards makes the request run once, and
			// names other than the three listed are dropped.
			handler.postDelayed({
				when (act.showFragment) {
					"History" -> showHistoryFragment()
					"Chat" -> showChatFragment()
					"Settings" -> showSettingsFragment()
				}
				act.showFragment = ""
			}, 100L)

		if (act.talmefenService.isReady) {
			checkPermissions(act)
		}
		binding.tvDemoMode.text = HtmlCompat.fromHtml(getString(R.string.demo_mode_top_title), HtmlCompat.FROM_HTML_MODE_LEGACY)
		binding.tvDemoMode.setOnClickListener { CommonFunctions.showDemoModeDialog(act) }
		binding.lawRestrictions.text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_top_title), HtmlCompat.FROM_HTML_MODE_LEGACY)
		binding.lawRestrictions.setOnClickListener {
			val txt = act.talmefenService.getLawRestrictions()
			LawRestrictionsDialog.create(childFragmentManager, txt)
		}
		savedInstanceState?.also {
			if (it.getBoolean(CURRENT_ORDER_SHOWN, false)) {
				// -1 means no current order to show. It is only read when the saved state flags
				// the order as shown.
				showOrderId = it.getLong(CURRENT_ORDER_ID, -1)
			}
		}
		return binding.root
	}

	/**
	 * Runs every half second. Every pass it toggles the new-message icon's visibility:
	 * visible -> INVISIBLE, invisible -> VISIBLE.
	 */
	private val blinkNewMessageIcon = object: Runnable {
		override fun run() {
			// Returning without reposting ends the blink loop once the fragment is no longer
			// added, so binding is not read on a detached fragment.
			if (!isAdded)
				return
			val isVisible = binding.headView.ivNewMessage.visibility == View.VISIBLE
			binding.headView.ivNewMessage.visibility = if (isVisible) View.INVISIBLE else View.VISIBLE
			handler.postDelayed(this, 500L) // every 0.5 seconds
		}
	}

	private val blinkLowBalanceIcon = object: Runnable {
		override fun run() {
			if (!isAdded)
				return
			val isVisible = binding.headView.ivBalanceNotify.visibility == View.VISIBLE
			binding.headView.ivBalanceNotify.visibility = if (isVisible) View.INVISIBLE else View.VISIBLE
			handler.postDelayed(this, 500L) // every 0.5 seconds
		}
	}

	private val blinkLowShiftIcon = object: Runnable {
		override fun run() {
			if (!isAdded)
				return
			val isVisible = binding.headView.ivShiftNotify.visibility == View.VISIBLE
			binding.headView.ivShiftNotify.visibility = if (isVisible) View.INVISIBLE else View.VISIBLE
			handler.postDelayed(this, 500L) // every 0.5 seconds
		}
	}

	internal val shiftCountdownCallback = object: CountdownToZeroThread.Callback {
		override fun tick(timeleft: Long) {
			// Splits whole seconds into h:mm:ss, e.g. 3725 gives 1:02:05. Hours are not capped, so
			// 90000 gives 25:00:00.
			val h = timeleft / 3600L
			val m = timeleft % 3600 / 60
			val s = timeleft % 60
			val shiftLeft = String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s)
			binding.driverInfo.tvShift.text = shiftLeft
		}

		override fun finish() {
			// Dropping the reference marks that no countdown is running.
			shiftCountdown = null
		}
	}

	private val mainMenuClickListener = AdapterView.OnItemClickListener { _, _, position: Int, _ ->
		val act = activity as MainMaterialActivity
		when (mMainMenuAdapter?.getItem(position) as MainMenuAction) {
			MainMenuAction.START_FROM_THE_CURB -> startBordurOrder()

			MainMenuAction.CALL_TO_DISPATCHER ->
				CommonFunctions.callOperator(act as CallerActivity, act.talmefenService, act.selected_schema)

			MainMenuAction.MY_MESSAGES -> showChatFragment()
			MainMenuAction.RECHARGE_BALANCE -> rechargeAccount()
			MainMenuAction.BUY_SHIFT -> buyShift()
			MainMenuAction.WITHDRAW_MONEY -> withdrawMoney()
			MainMenuAction.ACCOUNT_HISTORY -> showHistoryFragment()
			MainMenuAction.CHOOSE_CAR -> chooseCar()
			MainMenuAction.SETTINGS -> showSettingsFragment()
			MainMenuAction.INVITE_FRIEND -> showConnectFriendVariants()
			MainMenuAction.SEND_FEEDBACK_MENU -> showSendFeedbackFragment()
			MainMenuAction.SHOW_ALARM_HELP ->
				startActivity(Intent(act, AlarmManualActivity::class.java))

			MainMenuAction.ABOUT -> showAbout()
			MainMenuAction.UNKNOWN -> {}
		}
		// The drawer closes after every item, UNKNOWN included.
		binding.drawerLayout.closeDrawer(GravityCompat.START)
	}
	private var lastStatusStr = ""
	/**
	 * Kept as single instances so handler.removeCallbacks can find them by identity.
	 */
	private val turnOffIndicator = Runnable{ binding.headView.hbIndicator.setBackgroundColor(Color.TRANSPARENT) }
	private val gpsIndicatorReset = Runnable{ binding.headView.accuracyStr.setTextColor(Color.WHITE) }

	companion object {
		/**
		 * Bundle keys for the current-order state read back in onCreateView.
		 */
		const val CURRENT_ORDER_SHOWN = "CurrentOrderShown"
		const val CURRENT_ORDER_ID = "CurrentOrderId"
	}
}
