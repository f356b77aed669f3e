/*
 * Runs the driver's main screen: a toolbar header with connection, GPS, queue, OBD and alert
 * icons; a navigation drawer with the driver's info; and a frame (R.id.frameMain) where child
 * screens are swapped on the child fragment back stack. The fragment implements the service's
 * callback interface. Status, server messages typed by number, and order, GPS and message events
 * come in through it, and each is routed to whichever child screen is at least STARTED or to
 * whichever order-list delegate is active. Shared state is held in nullable references to the
 * child screens, a single `alert` slot for dialogs and one main-looper handler for blinking and
 * delayed work. The orders list is the bottom back stack entry. Most show methods pop down toward
 * it before pushing their own screen, and onBackPressed and backToMainFragment unwind to it.
 */
package ru.talmefen.tadriver.nonmarket

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.text.HtmlCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.osmdroid.util.GeoPoint
import ru.talmefen.tadriver.nonmarket.databinding.ChooseCarDialogBinding
import ru.talmefen.tadriver.nonmarket.databinding.MainViewFragmentBinding
import ru.talmefen.tadriver.nonmarket.databinding.UnitsListBinding
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale

/**
 * Most methods cast `activity` to MainMaterialActivity without a check, so hosting this fragment
 * in any other activity fails with ClassCastException as soon as the view is created.
 */
class MainFragment: Fragment(), TalmefenService.TalmefenServiceCallbacks {
	/**
	 * Bound to the main looper, so every posted runnable here runs on the UI thread and may touch
	 * `binding`. Blink and reset loops are stopped with removeCallbacks on the same runnable
	 * instance, so those runnables must stay single field instances.
	 */
	private val handler = Handler(Looper.getMainLooper())

	/**
	 * Cached child screens. A show method reuses its instance and returns early if it is already
	 * added. fragmentResumed and the savedInstanceState branch of onCreateView reassign them after
	 * the child manager recreates fragments, so they point at the live instances.
	 */
	private var ordersListFragment: OrdersList_Fragment? = null
	private var chatFragment: Chat_Fragment? = null
	private var historyFragment: HistoryFragment? = null
	private var settingsFragment: Settings_Fragment? = null
	private var feedbackFragment: Feedback_Fragment? = null
	private var leaveFeedbackFragment: LeaveFeedbackFragment? = null
	private var ratingFragment: Rating_Fragment? = null
	private var photoFragment: Photo_Fragment? = null
	private var htmlFragment : HTMLFragment? = null
	/**
	 * Set in onGPSStatusChanged to "enabled and no mock location". It is passed to
	 * togglePermitsWaiting so the orders list can tell a GPS problem apart from waiting for
	 * permits.
	 */
	var isGPSTurnedOn = true
	/**
	 * Last connection state applied to the toolbar colour. It starts false, so the first connected
	 * status recolours the toolbar, while a first disconnected status changes nothing because the
	 * state is unchanged.
	 */
	private var currentIsConnected = false

	/**
	 * Receives order-list updates. Every forward checks isActive first. onBackPressed resets it to
	 * ordersListFragment after leaving the current-order screen, and setCurrentOrdersList can
	 * point it elsewhere.
	 */
	private var currentOrdersList: MainMaterialActivity.OrdersListInterface? = null

	/**
	 * Toolbar countdown started by showBackTimer. onPause and onBackPressed interrupt it and set
	 * it to null, so a paused or already-left screen is not popped by a late finish().
	 */
	private var backTimer: CountdownToZeroThread? = null
	/**
	 * Replaced on every MSG_SHIFT_LEFT: the previous thread is interrupted first, so only one
	 * countdown writes tvShift at a time.
	 */
	internal var shiftCountdown: CountdownToZeroThread? = null
	private var mMainMenuAdapter: DrawerMenuAdapter? = null
	private var mDrawerToggle: ActionBarDrawerToggle? = null
	/**
	 * The one dialog slot. Most builders dismiss the current dialog before storing a new one, so
	 * opening one of those dialogs closes the previous one. Item-click handlers that call
	 * alert?.dismiss() close whatever dialog is in the slot at click time.
	 */
	private var alert: AlertDialog? = null
	/**
	 * -1 means no order to reopen. It is filled from saved state in onCreateView and used once by
	 * onServiceConnected, which sets it back to -1.
	 */
	private var showOrderId = -1L

	/**
	 * Assigned only in onCreateView. The `binding` getter throws if it is read before then, which
	 * is why the blink runnables check isAdded before touching views.
	 */
	private var _binding: MainViewFragmentBinding? = null
	internal val binding: MainViewFragmentBinding
		get() = _binding!!

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// The binding is kept across view recreation, for example when the fragment returns from a
		// back stack, so the same views are handed back and the listeners below are set on them
		// again.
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
		// Drawer colour follows the activity's colour scheme: 0 gives white, any other value gives
		// dark grey.
		if (act.selected_schema == 0)
			binding.navigationDrawer.setBackgroundColor(Color.WHITE)
		else
			binding.navigationDrawer.setBackgroundColor(Color.DKGRAY)
		// The toggle must exist before it is added as a drawer listener. syncState then makes the
		// hamburger or arrow icon match the drawer's current open or closed state.
		initDrawerToggle(act)
		mDrawerToggle?.also {
			binding.drawerLayout.addDrawerListener(it)
			it.syncState()
		}
		val talmefenService = act.talmefenService
		// The adapter's feature flags are fixed when it is built. The friend-program flag and the
		// payout-provider flag are read once here. MSG_CONNECT_FRIEND_PROGRAM_ENABLED and
		// MSG_PAYOUT_OPTIONS build a new adapter when they change.
		val connect_friend_program_enabled = talmefenService?.connect_friend_program_enabled ?: false
		val isJuridicalDriver = act.talmefenService?.payoutProvider != null
		mMainMenuAdapter = DrawerMenuAdapter(requireContext(), 0, act.inKioskMode, connect_friend_program_enabled, isJuridicalDriver)
		binding.lvMainMenu.adapter = mMainMenuAdapter
		binding.lvMainMenu.onItemClickListener = mainMenuClickListener

		// The dialog repeats whatever queueStr shows at tap time. onServerStatusChanged keeps that
		// text up to date.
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
		// Low-balance icon tap. The neutral button stores NotifyBalanceSilenced, hides the icon
		// and removes the blink runnable. The negative button runs the same recharge request as
		// the drawer menu entry.
		binding.headView.vBalanceNotify.setOnClickListener {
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
					handler.removeCallbacks(blinkLowBalanceIcon)
				}
				.create()
			alert?.show()
		}
		binding.headView.vShiftNotifiy.setOnClickListener {
			alert?.dismiss()
			// shiftLeft holds seconds (MSG_SHIFT_LEFT feeds it straight into the seconds
			// countdown), so integer division gives whole minutes: 3599 shows as 59 and 59 shows
			// as 0.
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
		// Pressed by the driver, or by showBackTimer's finish() through callOnClick. It restores
		// the Up arrow, runs a normal back press, hides the countdown and zeroes the order
		// screen's close countdown length.
		binding.headView.tvBackTimer.setOnClickListener {
			supportActionBar?.setDisplayHomeAsUpEnabled(true)
			act.onBackPressedDispatcher.onBackPressed()
			binding.headView.tvBackTimer.visibility = View.GONE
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

		// After recreation the child manager has already restored its fragments, so only the
		// references are recovered. Adding a new orders list here would put a second one on the
		// stack.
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
			// On a fresh start the orders list becomes the first back stack entry ("orders"). A
			// stack count of 1 means the main screen, and the show methods pop only when the count
			// is above 1.
			ordersListFragment = OrdersList_Fragment()
			childFragmentManager.beginTransaction().add(R.id.frameMain, ordersListFragment!!).addToBackStack("orders").commit()
		}
		// A requested start screen is opened 100 ms later on the handler. The name is cleared
		// after use, including names not matched here, so a later view creation does not open it
		// again.
		if (act.showFragment.isNotEmpty())
			handler.postDelayed({
				when (act.showFragment) {
					"History" -> showHistoryFragment()
					"Chat" -> showChatFragment()
					"Settings" -> showSettingsFragment()
				}
				act.showFragment = ""
			}, 100L)

		// Permissions are checked here only if the service is already ready. Otherwise MSG_READY
		// in onServerMessage makes the same call later.
		if (act.talmefenService?.isReady == true) {
			checkPermissions(act)
		}
		binding.tvDemoMode.text = HtmlCompat.fromHtml(getString(R.string.demo_mode_top_title), HtmlCompat.FROM_HTML_MODE_LEGACY)
		binding.tvDemoMode.setOnClickListener { CommonFunctions.showDemoModeDialog(act) }
		binding.lawRestrictions.text = HtmlCompat.fromHtml(getString(R.string.law_restrictions_top_title), HtmlCompat.FROM_HTML_MODE_LEGACY)
		binding.lawRestrictions.setOnClickListener {
			val txt = act.talmefenService.getLawRestrictions()
			LawRestrictionsDialog.create(childFragmentManager, txt)
		}
		// The keys match the literals written in onSaveInstanceState. The order screen is not
		// rebuilt here; onServiceConnected opens it once the service is available.
		savedInstanceState?.also {
			if (it.getBoolean(CURRENT_ORDER_SHOWN, false)) {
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
			// The loop ends on its own once the fragment is detached: the run returns without
			// posting itself again. While attached it posts itself every 500 ms until
			// removeCallbacks stops it.
			if (!isAdded)
				return
			val isVisible = binding.headView.ivNewMessage.visibility == View.VISIBLE
			binding.headView.ivNewMessage.visibility = if (isVisible) View.INVISIBLE else View.VISIBLE
			handler.postDelayed(this, 500L) // every 0.5 seconds
		}
	}

	/**
	 * Same 500 ms toggle as the message icon, on the low-balance icon. onServerStatusChanged
	 * starts it when the icon first becomes visible. The status change that hides the icon, or the
	 * dialog's silence button, removes it.
	 */
	private val blinkLowBalanceIcon = object: Runnable {
		override fun run() {
			if (!isAdded)
				return
			val isVisible = binding.headView.ivBalanceNotify.visibility == View.VISIBLE
			binding.headView.ivBalanceNotify.visibility = if (isVisible) View.INVISIBLE else View.VISIBLE
			handler.postDelayed(this, 500L) // every 0.5 seconds
		}
	}

	/**
	 * Toggles the low-shift icon the same way. It is started and stopped by the shift branch of
	 * onServerStatusChanged and by the shift dialog's silence button.
	 */
	private val blinkLowShiftIcon = object: Runnable {
		override fun run() {
			if (!isAdded)
				return
			val isVisible = binding.headView.ivShiftNotify.visibility == View.VISIBLE
			binding.headView.ivShiftNotify.visibility = if (isVisible) View.INVISIBLE else View.VISIBLE
			handler.postDelayed(this, 500L) // every 0.5 seconds
		}
	}

	/**
	 * Gets seconds left and shows them as h:mm:ss. For 3725, h = 1, m = 125 / 60 = 2 and s = 5,
	 * giving "1:02:05". Hours are not padded or capped, so 90000 shows as "25:00:00".
	 */
	internal val shiftCountdownCallback = object: CountdownToZeroThread.Callback {
		override fun tick(timeleft: Long) {
			val h = timeleft / 3600L
			val m = timeleft % 3600 / 60
			val s = timeleft % 60
			val shiftLeft = String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s)
			binding.driverInfo.tvShift.text = shiftLeft
		}

		// Clears the field so the next MSG_SHIFT_LEFT does not interrupt a thread that has already
		// finished.
		override fun finish() {
			shiftCountdown = null
		}
	}

	/**
	 * The adapter's item is cast to MainMenuAction, so every row must carry one. The drawer is
	 * closed after each branch, UNKNOWN included.
	 */
	private val mainMenuClickListener = AdapterView.OnItemClickListener { _, _, position: Int, _ ->
		val act = activity as MainMaterialActivity
		when (mMainMenuAdapter?.getItem(position) as MainMenuAction) {
			MainMenuAction.START_FROM_THE_CURB -> startBordurOrder()

			// The host activity must also implement CallerActivity for this cast.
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
		binding.drawerLayout.closeDrawer(GravityCompat.START)
	}
	/**
	 * Last status line drawn. The header text is rebuilt only when the service reports a different
	 * string.
	 */
	private var lastStatusStr: String? = null
	/**
	 * Posted 500 ms after each heartbeat. Each heartbeat first removes the pending reset, so
	 * heartbeats that arrive less than 500 ms apart keep the indicator coloured.
	 */
	private val turnOffIndicator = Runnable{ binding.headView.hbIndicator.setBackgroundColor(Color.TRANSPARENT) }
	/**
	 * Restores white accuracy text 200 ms after a GPS fix recolours it. Fixes that arrive faster
	 * keep pushing the reset back.
	 */
	private val gpsIndicatorReset = Runnable{ binding.headView.accuracyStr.setTextColor(Color.WHITE) }

    private fun checkPermissions(act: MainMaterialActivity) {
        // Becomes true when this call has shown something itself, either the permission request or
        // the service dialog. The delayed block below then skips the alarm manual so two prompts
        // don't stack.
        var havePermissions = false

        val perrmissionList = ArrayList<String>()
        val context = act as Context

        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_DENIED
        ) {
            perrmissionList.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Older versions
        // ask only for fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_DENIED
            ) {
                perrmissionList.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // All missing permissions are requested together under COMBINED_PERMISSION_REQUEST. When
        // they are granted or denied, onPermissionsResult handles the answers for the location and
        // storage permissions it checks.
        if (perrmissionList.size > 0) {
            havePermissions = true
            ActivityCompat.requestPermissions(
                act,
                perrmissionList.toTypedArray(),
                PermissionConstants.COMBINED_PERMISSION_REQUEST
            )
        } else
        {
            // Only when nothing is missing, the external taxometer cannot be shown and the
            // preference (default true) still allows asking, the service dialog opens with the
            // stored login, password and IP.
            if (!ExternalTaxometer.canBeShown(context) && act.sPref.getBoolean(
                    "external_taxometer_ask_permission",
                    true
                )
            ) {
                havePermissions = true
                val ip = CommonFunctions.LoadIPFromSPrefs(act.sPref)
                CommonFunctions.showServiceDialog(
                    context, act.sPref.getString("login", ""),
                    act.sPref.getString("password", ""),
                    ip,
                    23, null
                )
            }
        }

        // Two seconds later the manual opens only if the service still exists, this call showed
        // nothing, there is no current order, the alarm is enabled and alarm_manual_shown3 is
        // still false. If the service is gone, the block returns early.
        handler.postDelayed({
            val talmefenService: TalmefenService = act.talmefenService ?: return@postDelayed

            val order = talmefenService.currentOrder
            if (!havePermissions && order == null && act.talmefenService!!.alarmEnabled && !act.sPref.getBoolean(
                    "alarm_manual_shown3",
                    false
                )
            ) {
                startActivity(Intent(act.applicationContext, AlarmManualActivity::class.java))
            }
        }, 2000)
    }

    override fun onPause() {
        super.onPause()

        // A countdown still running when the fragment is paused is stopped and dropped, and it is
        // not restarted on resume, so leaving the app cancels the automatic return.
        if (backTimer != null) {
            backTimer!!.interrupt()
            backTimer = null
        }
    }

    @SuppressLint("NewApi")
    override fun onResume() {
        super.onResume()

        binding.drawerLayout.closeDrawer(GravityCompat.START)

        // From API 30 the window draws behind the system bars. The SuppressLint covers this call,
        // which is guarded by the SDK check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (activity != null) {
                if (activity!!.window != null) {
                    activity!!.window.setDecorFitsSystemWindows(false)
                }
            }
        }
        if (activity != null) {
            if (activity!!.window != null) {
                // Resize mode shrinks the layout when the keyboard opens, instead of panning it.
                activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
        }
        if (activity is MainMaterialActivity) {
            (activity as MainMaterialActivity?)!!.hideKeyboard()
        }
        val act = activity
        if (act is MainMaterialActivity) {
            // Each resume replays the service state into the header and child screens, so changes
            // made while the fragment was paused appear without waiting for the next event.
            val talmefenService = act.talmefenService
            if (talmefenService != null) onServiceConnected(talmefenService)
        }


        // Picks up whichever child instances the manager now holds, for example after recreation,
        // so the cached references match the live fragments.
        for (fragment in childFragmentManager.fragments) {
            fragmentResumed(fragment)
        }
    }

    private fun initDrawerToggle(act: MainMaterialActivity) {
        mDrawerToggle = MainDrawerToggle(
            act, this, binding.drawerLayout,
            binding.headView.tbMain
        )
        // While the drawer indicator is disabled, the toolbar shows an Up arrow whose tap runs the
        // same back dispatch as the system Back button, which ends in onBackPressed.
        mDrawerToggle!!.setToolbarNavigationClickListener {
            act.onBackPressedDispatcher.onBackPressed()
        }

        // When the view is rebuilt over a deeper stack, the Up arrow is restored instead of the
        // hamburger.
        if (childFragmentManager.backStackEntryCount > 1) mDrawerToggle?.setDrawerIndicatorEnabled(
            false
        )

    }


    fun updateRating() {
        val rating: Float = (activity as MainMaterialActivity).sPref.getFloat("Rating", 0.0f)
        // Example: a rating of 4.5 formats to "4.50" and stays as it is, while 5.0 becomes "5.00"
        // or "5,00" depending on locale, and both are trimmed to "5".
        var strRating = String.format(Locale.getDefault(), "%.2f", rating)
        strRating = strRating.replace(".00", "").replace(",00", "") // раз незачем выводить дробную часть, сразу  её и удалим
        binding.driverInfo.tvRating.text = strRating
    }


    fun showChatFragment() {
        // A second tap while chat is already added does nothing.
        if (chatFragment == null) chatFragment =
            Chat_Fragment() else if (chatFragment!!.isAdded) return
        mDrawerToggle?.setDrawerIndicatorEnabled(false)

        // clear backstack if not main exists
        val fm = childFragmentManager
        // Only one entry is popped. The pop is asynchronous but runs before the queued replace, so
        // [orders, Settings] ends as [orders, Chat]. From deeper stacks, only the top entry is
        // removed.
        if (fm.backStackEntryCount > 1) fm.popBackStack()


        val ft = fm.beginTransaction()
        ft.replace(R.id.frameMain, chatFragment!!).addToBackStack("Chat").commit()
    }


    /**
     * Created from the first payment announcement. Later announcements update the same instance,
     * and if it is already on screen the method returns after the update instead of pushing it
     * again.
     */
    var rechargeAccountFragment: RechargeAccountFragment? = null
    private fun showRechargeAccountFragment(companyInfo: String, currency: String, commission: Float, paymentCards: ArrayList<PaymentCardInfo>, canRemoveCard: Boolean, needReceiptEmail: Boolean) {
        if (rechargeAccountFragment == null) rechargeAccountFragment = RechargeAccountFragment.create(companyInfo, currency, commission, paymentCards, canRemoveCard, needReceiptEmail) else {
            rechargeAccountFragment!!.updateInfo(companyInfo, currency, commission, paymentCards, canRemoveCard, needReceiptEmail)
            if (rechargeAccountFragment!!.isAdded) return
        }
        mDrawerToggle?.setDrawerIndicatorEnabled(false)

        // clear backstack if not main exists
        val fm = childFragmentManager
        if (fm.backStackEntryCount > 1) fm.popBackStack()


        val ft = fm.beginTransaction()
        ft.replace(R.id.frameMain, rechargeAccountFragment!!).addToBackStack("RECHARGE_ACCOUNT_FRAGMENT").commit()
    }

    var withdrawMoneyFragment: WithdrawMoneyFragment? = null
    /**
     * The screen is built with the balance known now. MSG_PAYOUT_OPTIONS and MSG_BALANCE_DRIVER
     * later refresh it through updateInfo while it is STARTED.
     */
    private fun showWithdrawMoneyFragment(provider: PayoutProvider, balance: Float) {
        if (withdrawMoneyFragment == null) withdrawMoneyFragment = WithdrawMoneyFragment.create(provider, balance) else {
            withdrawMoneyFragment!!.updateInfo(provider, balance)
            if (withdrawMoneyFragment!!.isAdded) return
        }
        mDrawerToggle?.setDrawerIndicatorEnabled(false)

        // clear backstack if not main exists
        val fm = childFragmentManager
        if (fm.backStackEntryCount > 1) fm.popBackStack()


        val ft = fm.beginTransaction()
        ft.replace(R.id.frameMain, withdrawMoneyFragment!!).addToBackStack("WITHDRAW_MONEY_FRAGMENT").commit()
    }

    fun showHTMLFragment(act: MainMaterialActivity, url: String, closeURL: String, backToMain: Boolean) {
        // An existing instance gets the new URLs through changeURL. If it is already shown, that
        // reload is all that happens.
        if (htmlFragment == null) htmlFragment = HTMLFragment.create(url, closeURL, backToMain) else {
            htmlFragment!!.changeURL(act, url, closeURL, backToMain)
            if (htmlFragment!!.isAdded) return
        }
        mDrawerToggle?.setDrawerIndicatorEnabled(false)


        // added on top of the current fragment instead of replacing it
        val ft = childFragmentManager.beginTransaction()
        // Because nothing is popped, Back returns to the screen below it. MSG_BALANCE_DRIVER
        // closes it with backToMainFragment while it is STARTED.
        ft.add(R.id.frameMain, htmlFragment!!).addToBackStack("HTML_FRAGMENT").commit()
    }

    private fun showRatingFragment() {
        // Opened from the rating row in the driver panel, so the drawer is also closed here.
        if (ratingFragment == null) ratingFragment =
            Rating_Fragment() else if (ratingFragment!!.isAdded) return
        mDrawerToggle?.setDrawerIndicatorEnabled(false)


        // close drawers if they open
        binding.drawerLayout.closeDrawer(GravityCompat.START)


        // clear subfragments backstack if not main fragment fill it
        val fm = childFragmentManager
        if (fm.backStackEntryCount > 1) fm.popBackStack()


        val ft = fm.beginTransaction()
        ft.replace(R.id.frameMain, ratingFragment!!).addToBackStack(Rating_Fragment.STACK_NAME).commit()
    }

    private fun showHistoryFragment() {
        // Portrait is locked for the history screen. onBackPressed restores an unspecified
        // orientation when it pops the "History" entry.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // A new instance on every call, with no isAdded guard. Calling this again while history is
        // shown pops it and pushes a fresh one.
        historyFragment = HistoryFragment()

        mDrawerToggle?.setDrawerIndicatorEnabled(false)


        // clear backstack if not main exists
        val fm = childFragmentManager
        if (fm.backStackEntryCount > 1) fm.popBackStack()


        val ft = fm.beginTransaction()
        ft.replace(R.id.frameMain, historyFragment!!).addToBackStack("History").commit()
    }


    private fun showSettingsFragment() {
        // Reuses one instance. The isAdded check makes a repeated menu tap a no-op.
        if (settingsFragment == null) settingsFragment =
            Settings_Fragment() else if (settingsFragment!!.isAdded) return
        mDrawerToggle?.setDrawerIndicatorEnabled(false)


        // clear backstack if not main exists
        val fm = childFragmentManager
        if (fm.backStackEntryCount > 1) fm.popBackStack()


        val ft = fm.beginTransaction()
        ft.replace(R.id.frameMain, settingsFragment!!).addToBackStack("Settings").commit()
    }

    fun showSendFeedbackFragment() {
        // Reachable from the drawer and from outside this fragment, since it is public. It follows
        // the same reuse and pop-one-entry pattern as chat.
        if (feedbackFragment == null) feedbackFragment =
            Feedback_Fragment() else if (feedbackFragment!!.isAdded) return
        mDrawerToggle?.setDrawerIndicatorEnabled(false)


        // clear backstack if not main exists
        val fm = childFragmentManager
        if (fm.backStackEntryCount > 1) fm.popBackStack()


        val ft = fm.beginTransaction()
        ft.replace(R.id.frameMain, feedbackFragment!!).addToBackStack("Feedback_Fragment").commit()
    }

    private fun showLeaveFeedbackFragment() {
        // Opened by checkForLeaveFeedback. Unlike the other screens, it neither pops the stack nor
        // changes the drawer indicator.
        if (leaveFeedbackFragment == null) leaveFeedbackFragment =
            LeaveFeedbackFragment() else if (leaveFeedbackFragment!!.isAdded) return

        val ft = childFragmentManager.beginTransaction()
        ft.replace(R.id.frameMain, leaveFeedbackFragment!!).addToBackStack("LeaveFeedbackFragment").commit()
        // Run now, so that the isAdded check above stops a second prompt from the next list change.
        childFragmentManager.executePendingTransactions()
    }

    fun showPhotoFragment() {
        // A photo screen already added is left alone. Otherwise a fresh instance is made, and the
        // orders list reference is dropped because the list is about to be removed.
        if (photoFragment != null && photoFragment!!.isAdded) return

        photoFragment = Photo_Fragment()
        ordersListFragment?.let { ordersListFragment = null }
        mDrawerToggle?.setDrawerIndicatorEnabled(true)

        val fm = childFragmentManager
        // The top entry is popped with no count check. When only the orders list is on the stack,
        // the photo screen becomes the sole entry. onBackPressed then finishes the activity,
        // because entry 0 carries the photo STACK_NAME.
        fm.popBackStack()


        val ft = fm.beginTransaction()

        ft.replace(R.id.frameMain, photoFragment!!).addToBackStack(Photo_Fragment.STACK_NAME).commit()
    }

    fun closePhoto() {
        val autService = (activity as MainMaterialActivity).talmefenService
        autService?.needToStartPhotoActivity =
            false // чтобы заново не открывалось принудительно.

        // The new orders list is committed without addToBackStack. After the photo entry is
        // popped, the stack can be empty while the list is shown, and onBackPressed treats a count
        // of 0 as "finish the activity".
        ordersListFragment = OrdersList_Fragment()
        val fm = childFragmentManager
        fm.popBackStack()
        val ft = fm.beginTransaction()
        ft.replace(R.id.frameMain, ordersListFragment!!).commit()
    }

    fun setCurrentOrdersList(delegate: MainMaterialActivity.OrdersListInterface) {
        // Order-list events from the service go to this delegate, and only while it reports
        // isActive.
        this.currentOrdersList = delegate
    }

    private fun showNoServerConnectionDialog(context: Context) {
        // Uses the shared slot, so it replaces any open dialog.
        alert?.dismiss()
        alert = AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.no_server_connection))
                .setNegativeButton(getString(R.string.close), null)
                .create()
        alert?.show()
    }

    private fun rechargeAccount() {
        // The answer comes back as MSG_PAYMENT_ANNOUNCE, which opens the recharge screen or a "not
        // available" dialog. With a service that is not connected, nothing is sent and no dialog
        // is shown. The dialog appears only when there is no service.
        val activity = requireActivity() as MainMaterialActivity
        val talmefenService = activity.talmefenService
        if (talmefenService != null) {
            if (talmefenService.isConnected) {
                talmefenService.sendMessage("get_payment_announce")
            }
        } else {
            showNoServerConnectionDialog(activity)
        }
    }

    private fun buyShift() {
        // Sends a request and returns. This method does not wait for an answer. The same
        // no-service rule applies as in rechargeAccount.
        val activity = activity as MainMaterialActivity
        val talmefenService = activity.talmefenService
        if (talmefenService != null) {
            if (talmefenService.isConnected) {
                talmefenService.sendMessage("get_shifts_variants")
            }
        } else {
            showNoServerConnectionDialog(activity)
        }
    }

    private fun withdrawMoney() {
        (activity as MainMaterialActivity?)?.talmefenService?.let { service ->
            service.payoutProvider?.let { provider ->
                service.updatePayoutOptions()
                showWithdrawMoneyFragment(provider, service.balance)
            }
        }
    }

    private fun showConnectFriendVariants() {
        // Requests the connect-friend variants. This method does not handle a reply.
        val activity = activity as MainMaterialActivity
        val talmefenService = activity.talmefenService
        if (talmefenService != null) {
            if (talmefenService.isConnected) {
                talmefenService.sendMessage("get_connect_friend_variants")
            }
        } else {
            showNoServerConnectionDialog(activity)
        }
    }

    private fun chooseCar() {
        val mainActivity = activity as MainMaterialActivity
        val talmefenService = mainActivity.talmefenService

        if (talmefenService == null) {
            showNoServerConnectionDialog(mainActivity)
            return
        }
        // A current car id of 0 is treated the same as no service, so the dialog opens only once
        // the service knows the active car.
        val activeCarId = talmefenService.getCurrentCarId()
        if (activeCarId == 0L) {
            showNoServerConnectionDialog(mainActivity)
            return
        }
        val carsList = talmefenService.carList
        val context: Context = mainActivity
        val inflater = LayoutInflater.from(context) ?: return

        val dialogBinding: ChooseCarDialogBinding = ChooseCarDialogBinding.inflate(inflater, null, false)

        val adapter: ArrayAdapter<TalmefenService.CarInfo> =
            ArrayAdapter(mainActivity, android.R.layout.simple_list_item_1, carsList)
        dialogBinding.lvCars.adapter = adapter
        // If the active car is missing from the list, position 0 is used and the first row is
        // highlighted.
        var activeCarItemPosition = 0
        for (i in carsList.indices) {
            if (carsList[i].id == activeCarId) {
                activeCarItemPosition = i
                break
            }
        }
        val fCarItemPosition = activeCarItemPosition
        // After 200 ms, giving the list time to lay out, it scrolls to the active car and tints
        // its row. getChildAt takes an index among the visible rows, so the first visible position
        // is subtracted. If that row is not laid out, v is null and nothing is tinted.
        handler.postDelayed({
            dialogBinding.lvCars.setSelection(fCarItemPosition)
            val v = dialogBinding.lvCars.getChildAt(fCarItemPosition - dialogBinding.lvCars.firstVisiblePosition)
            v?.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.colorAccent))
        }, 200)

        dialogBinding.lvCars.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            if (mainActivity.talmefenService != null) {
                val carInfo: TalmefenService.CarInfo = dialogBinding.lvCars.getItemAtPosition(position) as TalmefenService.CarInfo
                // Tapping the car already active does nothing and keeps the dialog open. Another
                // car is sent to the service, and the dialog held in `alert` is closed.
                if (carInfo.id != activeCarId) {
                    mainActivity.talmefenService?.chooseCar(carInfo.id)
                    alert?.dismiss()
                }
            }
        }

        alert?.dismiss()
        alert = AlertDialog.Builder(context)
            .setTitle(R.string.choose_car)
            .setView(dialogBinding.root)
            .setNeutralButton(R.string.cancel, null)
            .create()
        alert?.show()
    }

    private fun exitApp() {
        alert?.dismiss()
        // The activity builds and shows the exit dialog and returns it. It is stored in the slot
        // so the next dialog dismisses it.
        alert = (activity as MainMaterialActivity).exitApp()
    }

    private fun logout() {
        (activity as? MainMaterialActivity)?.logout()
    }

    private fun getTariffDescription(bordurTarif: Tarif, bordurTarifUnit: TAUnit): String {
        // The text starts with the confirmation question, then one indented line per non-zero
        // rate, all with the unit's currency.
        var tarif_description = getString(R.string.start_curb_order_quest) + "\n\t"
        val currency = getString(CommonFunctions.getCurrencyId(bordurTarifUnit))
        val min = getString(R.string.min)
        val km = getString(R.string.km)

        // A positive zonal grid id swaps the plain "tariff:" heading for the grid description.
        tarif_description += if (bordurTarif.zonal_grid_id > 0) {
            getString(R.string.curb_tariff_grids_description)
        } else {
            getString(R.string.tarif) + ":\n"
        }

        if (!bordurTarif.tarif_landing.isZero()) {
            tarif_description += "\t ${getString(R.string.landing3)} - ${bordurTarif.tarif_landing.toString()} $currency\n"
        }
        if (!bordurTarif.tarif_time.isZero()) {
            tarif_description += "\t ${getString(R.string.trip_time3)} - ${bordurTarif.tarif_time.toString()} $currency/$min\n"
        }
        if (!bordurTarif.tarif_time_suburb.isZero()) {
            tarif_description += "\t ${getString(R.string.trip_time_suburb)} - ${bordurTarif.tarif_time_suburb.toString()} $currency/$min\n"
        }
        // With a non-zero suburb distance rate, city and suburb rates are listed separately, the
        // city line only if non-zero. Otherwise a single distance line appears when the distance
        // rate is non-zero.
        if (!bordurTarif.tarif_distance_suburb.isZero()) {
            if (!bordurTarif.tarif_distance.isZero()) {
                tarif_description += "\t ${getString(R.string.in_city3)} - ${bordurTarif.tarif_distance.toString()} $currency/$km\n"
            }
            tarif_description += "\t ${getString(R.string.distance_suburb3)} - ${bordurTarif.tarif_distance_suburb.toString()} $currency/$km\n"
        } else if (!bordurTarif.tarif_distance.isZero()) {
            tarif_description += "\t ${getString(R.string.distance3)} - ${bordurTarif.tarif_distance.toString()} $currency/$km\n"
        }
        if (!bordurTarif.tarif_waiting.isZero()) {
            tarif_description += "\t ${getString(R.string.waiting3)} - ${bordurTarif.tarif_waiting.toString()} $currency/$min\n"
        }

        if (bordurTarif.free_distance > 0) {
            // Free distance is shown with two decimals in the default locale, for example 1.5 as
            // "1.50" or "1,50".
            tarif_description += "\t " + getString(R.string.free_distance) + " - " + String.format(Locale.getDefault(), "%.2f", bordurTarif.free_distance) + " " + km + "\n"
        }
        // Only the free-time fields that match freeTimeType are listed. Each value is multiplied
        // by 60 and truncated to Long before Tarif.timeToStr formats it, so 2 is passed as 120.
        if (bordurTarif.freeTimeType == Tarif.FreeTimeType.TotalTime) {
            if (bordurTarif.free_total_time > 0) {
                tarif_description += "\t ${getString(R.string.free_total_time)} - ${Tarif.timeToStr((bordurTarif.free_total_time * 60).toLong())} $min\n"
            }
        } else if (bordurTarif.freeTimeType == Tarif.FreeTimeType.TripAndWaiting) {
            if (bordurTarif.free_trip_time > 0) {
                tarif_description += "\t ${getString(R.string.free_trip_time)} - ${Tarif.timeToStr((bordurTarif.free_trip_time * 60).toLong())} $min\n"
            }
            if (bordurTarif.free_waiting_after_start > 0) {
                tarif_description += "\t ${getString(R.string.free_waiting)} - ${Tarif.timeToStr((bordurTarif.free_waiting_after_start * 60).toLong())} $min\n"
            }
        }
        return tarif_description
    }

    /**
     * Throws if talmefenService is null, because of the !! dereferences.
     */
    private fun startBordurOrder() {
        // Offers a curb order. Existing orders are checked first. Then there is a unit picker when
        // more than one curb unit exists, a direct confirmation for exactly one, and a "no curb
        // tariffs" message when there are none.
        val mainActivity = activity as MainMaterialActivity
        val bordurUnits = mainActivity.talmefenService!!.bordurUnits
        var ordersCount = 0
        // Any order at or past STATUS_WAITING_FOR_CLIENT, apart from deferred ones, blocks the
        // start outright. Orders past STATUS_NEW with no scheduled time (order_time 0) are counted
        // against the unit's limit.
        for (order in mainActivity.talmefenService!!.currentOrders) {
            if (order.status >= CommonFunctions.STATUS_WAITING_FOR_CLIENT && order.status != CommonFunctions.STATUS_DEFERRED) {
                alert?.dismiss()
                alert = AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.forbidden)
                    .setMessage(R.string.unfinished_order_str)
                    .setCancelable(false)
                    .setNegativeButton(R.string.close, null)
                    .create()
                alert?.show()
                return
            }
            if (order.status > CommonFunctions.STATUS_NEW && order.order_time == 0L) {
                ordersCount++
            }
        }

        if (bordurUnits.size > 1) {
            // A copy, so click positions index the same list the adapter shows and
            // bordurOrderConfirmed receives.
            val bordur_tarifs = ArrayList(bordurUnits)
            val inflater = layoutInflater
            val dialogBinding: UnitsListBinding = UnitsListBinding.inflate(inflater, null, false)
            val unitsListView = dialogBinding.unitsListView
            // Each row shows the unit's toString through R.layout.unit_row.
            unitsListView.adapter = ArrayAdapter(mainActivity, R.layout.unit_row, bordur_tarifs.toTypedArray())
            // согласие с условиями бордюрки
            unitsListView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                val talmefenService = mainActivity.talmefenService
                if (talmefenService != null) {
                    val order_tarif_unit = bordur_tarifs[position]
                    // If the service has no curb tariff for the tapped unit, the tap does nothing
                    // and the picker stays open.
                    val tarif = talmefenService.getBordurTarif(order_tarif_unit!!.id)
                    if (tarif != null) {
                        val tarif_description = getTariffDescription(tarif, order_tarif_unit)
                        val bordur_accounting = order_tarif_unit.bordur_accounting
                        // The unit's limit is inclusive. With max_current_orders_per_driver 1 and
                        // one counted order, the start is refused, and a limit of 0 refuses every
                        // start.
                        if (ordersCount >= order_tarif_unit.max_current_orders_per_driver) {
                            alert?.dismiss()
                            alert = AlertDialog.Builder(mainActivity)
                                .setTitle(R.string.forbidden)
                                .setMessage(R.string.unfinished_order_str)
                                .setCancelable(false)
                                .setNegativeButton(R.string.close, null)
                                .create()
                            alert?.show()
                            return@OnItemClickListener
                        }
                        // Storing the confirmation in `alert` dismisses the picker.
                        alert?.dismiss()
                        alert = AlertDialog.Builder(mainActivity)
                            .setTitle(R.string.confirm)
                            .setMessage(tarif_description)
                            .setPositiveButton(R.string.yes2) { dialog, which ->
                                bordurOrderConfirmed(this, bordur_accounting, mainActivity, talmefenService,
                                    tarif, bordur_tarifs, position, dialog, which)
                            }
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                        alert?.show()
                    }
                }
            }
            alert?.dismiss()
            alert = AlertDialog.Builder(mainActivity)
                .setTitle(resources.getString(R.string.select_unit))
                .setView(dialogBinding.root)
                .setCancelable(false)
                .setNegativeButton(R.string.close, null)
                .create()
            alert?.show()
        } else if (bordurUnits.size > 0) {
            // Single-unit path: the same limit check, but the confirmation calls
            // bordurOrderAlertConfirmed and cancels through a neutral button.
            val talmefenService = mainActivity.talmefenService
            if (talmefenService != null) {
                val order_tarif_unit = bordurUnits[0]
                val tarif = talmefenService.getBordurTarif(order_tarif_unit!!.id)
                if (tarif != null) {
                    val tarif_description = getTariffDescription(tarif, order_tarif_unit)
                    val bordur_accounting = order_tarif_unit.bordur_accounting
                    if (ordersCount >= order_tarif_unit.max_current_orders_per_driver) {
                        alert?.dismiss()
                        alert = AlertDialog.Builder(mainActivity)
                            .setTitle(R.string.forbidden)
                            .setMessage(R.string.unfinished_order_str)
                            .setCancelable(false)
                            .setNegativeButton(R.string.close, null)
                            .create()
                        alert?.show()
                        return
                    }
                    alert?.dismiss()
                    alert = AlertDialog.Builder(mainActivity)
                        .setTitle(R.string.confirm)
                        .setMessage(tarif_description)
                        .setPositiveButton(R.string.yes2) { dialog, which ->
                            bordurOrderAlertConfirmed(
                                this, bordur_accounting, mainActivity, tarif, bordurUnits, talmefenService, dialog, which
                            )
                        }
                        .setNeutralButton(R.string.cancel, null)
                        .create()
                    alert?.show()
                }
            }
        } else {
            alert?.dismiss()
            alert = AlertDialog.Builder(mainActivity)
                .setMessage(R.string.no_bordur_tariffs)
                .setNegativeButton(R.string.close, null)
                .create()
            alert?.show()
        }
    }

    private fun bordurOrderConfirmed(
        mainFragment: MainFragment, with_serial_gps: Boolean, act: MainMaterialActivity, talmefenService: TalmefenService,
        bordur_tarif: Tarif, unitsArray: ArrayList<*>, unitIndex: Int, dialog: DialogInterface, which: Int
    ) {
        // Tells the orders list a curb order is starting, only if it is attached.
        mainFragment.ordersListFragment?.run {
            if (isAdded) {
                bordurOrderStarted()
            }
        }
        val order = Order()
        //Формируем driver_order_id
        if (with_serial_gps) {
            // With the flag set, the order gets a SHA-1 hash of the stored login plus the current
            // milliseconds as driver_order_id. Without it, the id keeps whatever Order sets by
            // default.
            order.driver_order_id = HttpFunctions.getHash(
                "SHA-1",
                act.sPref.getString("login", "") + System.currentTimeMillis()
            )
        }
        // A non-zero boarding_time marks the order as boarded. That is the test
        // onOrderStatusChange and MSG_TAKE_ORDER use before opening the order screen. Both other
        // boarding timestamps come from the service's corrected clock.
        order.boarding_time = 1
        order.boarding_time2 = talmefenService.timestampWithTimeCorrection
        order.boarding_time3 = order.boarding_time2
        order.status = CommonFunctions.STATUS_IN_PROGRESS
        order.tarif = bordur_tarif
        // Throws if unitIndex is outside unitsArray. The alert variant falls back to a placeholder unit
        // instead.
        order.unit = unitsArray[unitIndex] as TAUnit
        order.addresses.add(Address("С бордюра", 0, 0L))
        order.freeDistanceLeft = bordur_tarif.free_distance
        order.zonal_tariff_id = bordur_tarif.zonal_grid_id
        order.zonal_tariff_timestamp = bordur_tarif.zonal_tariff_timestamp
        order.grid_deduct_from_second_trip = bordur_tarif.grid_deduct_from_second_trip
        order.isFirstCoordinates = true
        // Order of steps: register the order, make it current, persist the list, then fetch the
        // zonal tariff if a grid applies, and only then open the order screen.
        talmefenService.addCurrentOrder(order)
        talmefenService.setNewCurrentOrder()
        talmefenService.saveCurrentOrders()
        if (bordur_tarif.zonal_grid_id != 0L) {
            talmefenService.gridTariffManager.getTariff(order.driver_order_id, bordur_tarif.zonal_grid_id, bordur_tarif.zonal_tariff_timestamp)
        }
        mainFragment.showCurrentOrder(0)
        var message: String
        // With the flag, the command is "busy" plus unit id, tariff id, special zones id,
        // corrected timestamp and driver_order_id, separated by spaces. It is stored through
        // DBAdapter before being sent. Without the flag, a bare "busy" is sent and nothing is
        // stored.
        if (with_serial_gps) {
            //Отправляем driver_order_id на сервер
            message = "busy " + bordur_tarif.unit_id + " " + bordur_tarif.id + " " + bordur_tarif.specialZonesId + " " + talmefenService.timestampWithTimeCorrection + " " + order.driver_order_id
            DBAdapter(act as Context?).insertCommand(message)
        } else {
            message = "busy"
        }
        talmefenService.sendMessage(message)
    }

    private fun bordurOrderAlertConfirmed(
        mainFragment: MainFragment, with_serial_gps: Boolean, act: MainMaterialActivity, bordur_tarif: Tarif,
        units_array: ArrayList<*>, talmefenService: TalmefenService, dialog: DialogInterface, which: Int
    ) {
        mainFragment.ordersListFragment?.run {
            if (isAdded) {
                bordurOrderStarted()
            }
        }
        // The confirmation dialog is held in `alert` at this point. It is dismissed explicitly
        // before the order is built.
        mainFragment.alert!!.dismiss()
        val order = Order()
        //Формируем driver_order_id
        if (with_serial_gps) {
            order.driver_order_id = HttpFunctions.getHash(
                "SHA-1",
                act.sPref.getString("login", "") + System.currentTimeMillis()
            )
        }
        order.boarding_time = 1
        // This path takes both boarding timestamps from the device clock in seconds, not the
        // service's corrected time.
        order.boarding_time2 = System.currentTimeMillis() / 1000
        order.boarding_time3 = System.currentTimeMillis() / 1000
        order.status = CommonFunctions.STATUS_IN_PROGRESS
        order.tarif = bordur_tarif
        order.addresses.add(Address("С бордюра", 0, 0L))
        // Uses the first unit. An empty list gets a TAUnit built from 0 and an empty string, so
        // the order still has a unit.
        if (units_array.size > 0) {
            order.unit = units_array[0] as TAUnit
        } else {
            order.unit = TAUnit(0, "")
        }
        order.freeDistanceLeft = bordur_tarif.free_distance
        order.zonal_tariff_id = bordur_tarif.zonal_grid_id
        order.zonal_tariff_timestamp = bordur_tarif.zonal_tariff_timestamp
        order.grid_deduct_from_second_trip = bordur_tarif.grid_deduct_from_second_trip
        order.isFirstCoordinates = true
        talmefenService.addCurrentOrder(order)
        talmefenService.setNewCurrentOrder()
        talmefenService.saveCurrentOrders()
        if (bordur_tarif.zonal_grid_id != 0L) {
            talmefenService.gridTariffManager.getTariff(order.driver_order_id, bordur_tarif.zonal_grid_id, bordur_tarif.zonal_tariff_timestamp)
        }
        mainFragment.showCurrentOrder(0)
        //Отправляем driver_order_id на сервер
        val message =
            "busy " + bordur_tarif.unit_id + " " + bordur_tarif.id + " " + bordur_tarif.specialZonesId + " " + talmefenService.timestampWithTimeCorrection + " " + order.driver_order_id
        DBAdapter(act as Context?).insertCommand(message)
        talmefenService.sendMessage(message)
    }

    /**
     * Written only by this class, from showCurrentOrder, the restore loop in onCreateView and
     * fragmentResumed.
     */
    var currentOrderFragment: CurrentOrder_Fragment? = null
        private set

    fun showCurrentOrder(order_id: Long) {
        // A new order screen is made on every call, so showing an order that is already displayed
        // rebuilds it.
        val currentOrderFragment = CurrentOrder_Fragment()
        this.currentOrderFragment = currentOrderFragment
        currentOrderFragment.setOrderId(order_id)

        mDrawerToggle?.isDrawerIndicatorEnabled = false
        val fm = childFragmentManager
        // an order screen still being added counts too (take_order and its order_status come together)
        fm.executePendingTransactions()
        // One pop is queued per entry above the first. For example, [orders, Chat, HTML] gets two
        // pops and then the replace, ending as [orders, CurrentOrder].
        var stackEntryCount = fm.backStackEntryCount
        while (stackEntryCount > 1) {
            fm.popBackStack()
            --stackEntryCount
        }
        val act = activity as MainMaterialActivity
        act.run {
            // The external taxometer is hidden before the order screen appears.
            talmefenService ?.hideExternalTaxometer()
        }
        fm.beginTransaction()
            .replace(R.id.frameMain, currentOrderFragment)
            .addToBackStack(CurrentOrder_Fragment.STACK_NAME)
            .commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The order is saved only while its screen is at least STARTED. onCreateView reads these
        // keys and onServiceConnected reopens the order.
        if (currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            outState.putBoolean("CurrentOrderShown", true)
            outState.putLong("CurrentOrderId", currentOrderFragment!!.orderId)
        }
    }

    private fun showAbout() {
        val act = activity as MainMaterialActivity
        act.apply {
            val pInfo: PackageInfo
            // If the app's own package cannot be found, the method returns without a dialog. API
            // 33 and later use the PackageInfoFlags overload.
            pInfo = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L))
                } else {
                    packageManager.getPackageInfo(packageName, 0)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                return
            }
            var exp = ""
            // A suffix is added to the version when the service is not in store mode.
            if (talmefenService?.playMarketMode == false) {
                exp = "β"
            }
            // From API 28 the long version code is shown, and before that the int versionCode.
            val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toString() else pInfo.versionCode.toString()
                alert?.dismiss()
                alert = AlertDialog.Builder(this as Context)
                    .setTitle(R.string.about)
                    .setMessage("${getString(R.string.about_str1)} $version${exp} ${getString(R.string.about_str2)}")
                    .setNeutralButton(resources.getString(R.string.close), null)
                    .create()
                alert?.show()
            }

    }

    fun onServiceConnected(talmefenService: TalmefenService) {
        val act = activity
        val mainAct = if (act is MainMaterialActivity) act else null
        mainAct?.apply {
            checkForUpdates()

            // While a photo is required, the photo screen is shown and no other child is told
            // about the service. Otherwise each child that is at least STARTED gets its
            // onServiceConnected.
            if (talmefenService.needToStartPhotoActivity) {
                showPhotoFragment()
            } else {
                if (ordersListFragment ?.lifecycle ?.currentState ?.isAtLeast(Lifecycle.State.STARTED) == true) {
                    ordersListFragment?.onServiceConnected(mainAct)
                }

                if (currentOrderFragment ?.lifecycle ?.currentState ?.isAtLeast(Lifecycle.State.STARTED) == true) {
                    currentOrderFragment?.onServiceConnected(mainAct)
                }

                if (chatFragment ?.lifecycle ?.currentState ?.isAtLeast(Lifecycle.State.STARTED) == true) {
                    chatFragment?.onServiceConnected(mainAct)
                }

                if (settingsFragment ?.lifecycle ?.currentState ?.isAtLeast(Lifecycle.State.STARTED) == true) {
                    settingsFragment?.onServiceConnected()
                }

                if (ratingFragment ?.lifecycle ?.currentState ?.isAtLeast(Lifecycle.State.STARTED) == true) {
                    ratingFragment?.onServiceConnected(mainAct)
                }

                if (photoFragment ?.lifecycle ?.currentState ?.isAtLeast(Lifecycle.State.STARTED) == true) {
                    photoFragment?.onServiceConnected(mainAct)
                }
            }

            // The car labels are filled only once a car is chosen, meaning a current id other than
            // 0.
            if (talmefenService.currentCarId != 0L) onCarsListChanged(talmefenService.currentCarId)

            val driverTitle = talmefenService.driverTitle
            val defaultLogin = sPref.getString("login", "") ?: ""
            // An empty driverTitle falls back to the stored login, and that falls back to an empty
            // string.
            val loginName = if (driverTitle.isEmpty()) defaultLogin else driverTitle

            binding.driverInfo.tvDriverLogin.text = loginName

            talmefenService.refreshUnreadCount()
            mMainMenuAdapter ?.alarmEnabled = talmefenService.alarmEnabled

            binding.tvDemoMode.visibility = if (talmefenService.demoMode) View.VISIBLE else View.GONE
            binding.lawRestrictions.visibility = if (talmefenService.lawRestrictions.hasRestrictions()) View.VISIBLE else View.GONE

            // An order saved before recreation is reopened here because the order screen needs the
            // service. The id is reset so the next resume does not reopen it.
            if (showOrderId != -1L) {
                showCurrentOrder(showOrderId)
                showOrderId = -1
            }
        }
    }


    private fun checkForLeaveFeedback() {
        // Nothing happens during the service's first 60 seconds.
        if ((System.currentTimeMillis() - TalmefenService.serviceStartedTime) / 1000 < 60) return
        val act = activity as MainMaterialActivity
        act.apply {
            // This return leaves checkForLeaveFeedback entirely, not only the apply block, because
            // apply is inline.
            if (currentOrdersList ?.isActive() != true) return
            talmefenService ?.apply {
                var completeOrders = true
                // Every current order must be deferred. An empty list passes this test.
                for (order in currentOrders) {
                    if (order.status != CommonFunctions.STATUS_DEFERRED) {
                        completeOrders = false
                        break
                    }
                }
                if (!completeOrders) return@apply

                val feedbackShown = sPref.getBoolean("LeaveFeedbackShown", false)
                val displayCount = sPref.getInt("LeaveFeedbackCount", 0)

                // The first prompt needs at least 15 finished orders from getFinishedOrdersCount.
                // Later prompts wait until LeaveFeedbackUntil, a time in seconds, has passed.
                if (!feedbackShown) {
                    val ordersCount = getFinishedOrdersCount()
                    Log.d("TADRIVER", "Orders complete within 24 hours: $ordersCount")
                    if (ordersCount < 15) return
                } else {
                    val showUntil = sPref.getLong("LeaveFeedbackUntil", 0)
                    // Returns while LeaveFeedbackUntil is ahead of now.
                    if (showUntil > System.currentTimeMillis() / 1000) return
                }

                sPref.edit {
                    putBoolean("LeaveFeedbackShown", true)
                    // While the stored count is below 2, the next allowed time moves 14 days ahead
                    // (1,209,600 s). Shown at second t, the next prompt is possible from t +
                    // 1,209,600. This method only reads LeaveFeedbackCount and never writes it.
                    if (displayCount < 2) {
                        putLong("LeaveFeedbackUntil", System.currentTimeMillis() / 1000 + (14 * 24 * 3600))
                    }
                }

                showLeaveFeedbackFragment()
            }
        }
    }

    fun fragmentResumed(fragment: Fragment) {
        // Only these eight types are tracked here. The recharge, withdraw, HTML and leave-feedback
        // screens keep their references only through their own show methods.
        when (fragment) {
            is OrdersList_Fragment -> ordersListFragment = fragment
            is CurrentOrder_Fragment -> currentOrderFragment = fragment
            is Chat_Fragment -> chatFragment = fragment
            is HistoryFragment -> historyFragment = fragment
            is Settings_Fragment -> settingsFragment = fragment
            is Photo_Fragment -> photoFragment = fragment
            is Rating_Fragment -> ratingFragment = fragment
            is Feedback_Fragment -> feedbackFragment = fragment
        }
    }

    fun showOrdersList() {
        // Pops down to the first entry. The tab switches to orders only if the list is already at
        // least STARTED when this runs.
        val fm = childFragmentManager
        var stackEntryCount = fm.backStackEntryCount
        while (stackEntryCount > 1) {
            fm.popBackStack()
            --stackEntryCount
        }
        mDrawerToggle ?.isDrawerIndicatorEnabled = true
        ordersListFragment ?.run {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                switchTab(OrdersList_Fragment.ORDERS_TAB)
            }
        }
    }

    fun takeOrShowOrder(orderId: Long) {
        showOrdersList()
        // The 100 ms delay lets the queued pops run before the list tries to take the order.
        handler.postDelayed( {
            ordersListFragment ?.tryToTakeOrder(orderId)
        }, 100)
    }

    fun confirmOrder(selected_order: Order, arrive_time: Int, force: Boolean) { // Take order
        val parent: MainMaterialActivity = activity as MainMaterialActivity
        val talmefenService = parent.talmefenService
        var isNew = false
        if (talmefenService != null) {
            val currOrders = talmefenService.currentOrders
            // Orders past NEW that are not deferred count, and deferred orders count only once the
            // driver has received them. Each counted order goes to pre-orders when it has an
            // order_time and to active orders otherwise.
            var preOrdersCount = 0
            var activeOrdersCount = 0
            for (o in currOrders) {
                if (o.status > CommonFunctions.STATUS_NEW && o.status != CommonFunctions.STATUS_DEFERRED || o.status == CommonFunctions.STATUS_DEFERRED && o.driver_receive_time > 0L) {
                    if (o.order_time > 0) preOrdersCount++ else activeOrdersCount++
                }
                // The selected order must already be in the service's current orders, matched by
                // id, the same exchange_provider instance (===) and member_id. Otherwise the
                // method returns without doing anything.
                if (o.id == selected_order.id && o.exchange_provider === selected_order.exchange_provider && o.member_id == selected_order.member_id) {
                    isNew = true
                }
            }
            if (!isNew) return
            // A scheduled order is checked against the deferred limit and an immediate one against
            // the current limit. With max_current_orders_per_driver 2 and two active orders, an
            // immediate order is refused with the error sound and dialog.
            if (selected_order.order_time > 0 && preOrdersCount >= selected_order.unit.max_deferred_orders_per_driver || selected_order.order_time <= 0 && activeOrdersCount >= selected_order.unit.max_current_orders_per_driver) { // Order limit of this kind reached
                // Play Error sound
                MediaPlayer.create(parent.baseContext, R.raw.error).apply {
                    // The player releases itself when the sound ends, so no reference is kept.
                    setOnCompletionListener { it.release() }
                    start()
                }
                // Dismiss previous alert
                if (alert != null) alert!!.dismiss()
                alert = AlertDialog.Builder(requireContext())
                        .setTitle(resources.getString(R.string.forbidden))
                        .setMessage(resources.getString(R.string.unfinished_order_str))
                        .setNeutralButton(R.string.close, null)
                        .create()
                alert!!.show()
                return
            } else if (selected_order.unit.driver_confirmations != 0 && !force) {
                val lParamsText = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val inflater = LayoutInflater.from(requireContext())
                val ll = inflater.inflate(R.layout.take_order_confirm_dialog, null, false) as LinearLayout
                for (i in 0 until selected_order.addresses.size) {
                    val addrRow = inflater.inflate(R.layout.addresses_row, ll, false)
                    if (addrRow != null) {
                        val indicator = addrRow.findViewById<DestinationIndicatorView>(R.id.divIcon)
                        if (indicator != null) {
                            // Indicator shapes by position: a single address gets SINGLE.
                            // Otherwise the first gets START, the last END and the rest MIDDLE, so
                            // three addresses give START, MIDDLE, END.
                            if (i == 0) {
                                if (selected_order.addresses.size == 1) {
                                    indicator.setType(DestinationIndicatorView.IndicatorType.SINGLE);
                                } else {
                                    indicator.setType(DestinationIndicatorView.IndicatorType.START);
                                }
                            } else {
                                if (i == selected_order.addresses.size - 1) {
                                    indicator.setType(DestinationIndicatorView.IndicatorType.END);
                                } else {
                                    indicator.setType(DestinationIndicatorView.IndicatorType.MIDDLE);
                                }
                            }
                        }
                        val addressText = addrRow.findViewById<TextView>(R.id.tvAddress)
                        if (addressText != null) {
                            addressText.text = selected_order.addresses[i].address
                        }
                        ll.addView(addrRow, lParamsText)
                    }
                }
                val boardingTimeText = TextView(ll.context)
                val boardingTimeStr = resources.getString(R.string.boarding_time_str) + " " + arrive_time + " " + resources.getString(R.string.min)
                boardingTimeText.text = boardingTimeStr
                // setTextAppearance(int) exists from API 23. Older versions use the overload that
                // takes a Context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boardingTimeText.setTextAppearance(android.R.style.TextAppearance_Medium)
                } else {
                    boardingTimeText.setTextAppearance(requireContext(), android.R.style.TextAppearance_Medium)
                }
                boardingTimeText.setGravity(Gravity.CENTER)
                ll.addView(boardingTimeText, lParamsText)

                // Dismiss previous alert
                if (alert != null) alert!!.dismiss()
                alert = AlertDialog.Builder(requireContext())
                        .setTitle(resources.getString(R.string.take_order_quest))
                        .setView(ll)
                        .setPositiveButton(R.string.yes2) { dialog: DialogInterface?, which: Int ->
                            talmefenService.takeOrder(selected_order.id, arrive_time, selected_order.exchange_provider, selected_order.member_id, selected_order.unit.id, 0, selected_order.status, 0, 0)
                        }
                        .setNeutralButton(R.string.cancel) { dialog: DialogInterface?, which: Int ->
                            if (currentOrdersList != null && currentOrdersList!!.isActive()) {
                                currentOrdersList!!.takeOrderCancel()
                            }
                        }
                        .create()
                alert!!.show()
            } else {
                talmefenService.takeOrder(selected_order.id, arrive_time, selected_order.exchange_provider, selected_order.member_id, selected_order.unit.id, 0, selected_order.status, 0, 0)
            }
        }
    }

    fun specifyTime(selected_order: Order, arrive_time: Int) {
        val parent: MainMaterialActivity = activity as MainMaterialActivity
        val talmefenService = parent.talmefenService
        if (talmefenService != null) {
            // The new arrival time is sent first, then the order screen is opened for that order.
            talmefenService.specifyOrderArriveTime(selected_order.id, arrive_time)
            showCurrentOrder(selected_order.id)
        }
    }

    override fun onServerStatusChanged(status: TalmefenService.ServiceConnectionStatus?) {
        if (status == null) return
        val parent = activity as? MainMaterialActivity
        if (parent == null) return
        // Toolbar colour changes only on a transition. Going offline also hides the queue block,
        // and an attached settings screen is told about the change.
        if (currentIsConnected != status.isConnected) {
            if (status.isConnected) {
                binding.headView.flToolbarBackground.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.online_night))
            } else {
                binding.headView.llQueueLayout.visibility = View.GONE;
                binding.headView.flToolbarBackground.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.offline_night))
            }
            if (settingsFragment != null && settingsFragment!!.isAdded) {
                settingsFragment!!.serverConnectionChanged()
            }
            currentIsConnected = status.isConnected
        }
        // The queue is shown only when the position text has something other than spaces and the
        // server allows it. Otherwise it is hidden, and the checks avoid setting a visibility it
        // already has.
        if (status.queuePos != null && (status.queuePos as String?)!!.trim { it <= ' ' }.length > 0) { // Show queue
            if (status.show_queue) {
                if (binding.headView.llQueueLayout.visibility != View.VISIBLE) binding.headView.llQueueLayout.visibility = View.VISIBLE
                binding.headView.queueStr.text = status.queuePos
            } else {
                if (binding.headView.llQueueLayout.visibility != View.GONE) binding.headView.llQueueLayout.visibility = View.GONE
            }
        } else {
            if (binding.headView.llQueueLayout.visibility != View.GONE) binding.headView.llQueueLayout.visibility = View.GONE
        }
        if (status.status != lastStatusStr) {
            // The status text is followed by a second line with the stored login at 60% size. The
            // span starts at index 1 so the leading newline stays full size.
            val ssb = SpannableStringBuilder(status.status)
            val login = "\n" + parent.sPref.getString("login", "")
            val spannableLogin = SpannableString(login)
            spannableLogin.setSpan(RelativeSizeSpan(0.6f), 1,
                    spannableLogin.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            ssb.append(spannableLogin)
            binding.headView.ConnectionStatusText.text = ssb
            lastStatusStr = status.status
        }
        // With GPS off, the accuracy text is blanked and gets a narrower left padding (16 dp
        // instead of 28). With GPS on, the icon and background show whether there is a true fix,
        // and an accuracy of 0 is shown as "?".
        if (!status.isGPSActive) {
            binding.headView.ivGSPStatus.setImageResource(R.drawable.ic_gps_disabled_tb)
            binding.headView.accuracyStr.text = ""
            binding.headView.accuracyStr.setPadding(CommonFunctions.DPtoPX(parent, 16f), 0, CommonFunctions.DPtoPX(parent, 4f), 0)
            binding.headView.accuracyStr.setBackgroundResource(R.drawable.gps_off_tb_bg)
        } else {
            if (status.hasGPSTrueFix) {
                binding.headView.ivGSPStatus.setImageResource(R.drawable.ic_gps_fixed_tb)
                binding.headView.accuracyStr.setBackgroundResource(R.drawable.gps_tb_bg)
            } else {
                binding.headView.ivGSPStatus.setImageResource(R.drawable.ic_no_gps_tb)
                binding.headView.accuracyStr.setBackgroundResource(R.drawable.gps_nofix_tb_bg)
            }
            binding.headView.accuracyStr.setPadding(CommonFunctions.DPtoPX(parent, 28f), 0, CommonFunctions.DPtoPX(parent, 4f), 0)
            if (status.navAccuracy == 0) binding.headView.accuracyStr.text = "?" else binding.headView.accuracyStr.text = status.navAccuracy.toString()
        }
        // The OBD icon shows an error first. Otherwise it shows in-use, or it is hidden.
        if (status.hasOBDError) {
            binding.headView.ivOBDIcon.setImageResource(R.drawable.ic_obd_off_tb)
            binding.headView.ivOBDIcon.visibility = View.VISIBLE
        } else if (status.isOBDUsed) {
            binding.headView.ivOBDIcon.setImageResource(R.drawable.ic_obd_tb)
            binding.headView.ivOBDIcon.visibility = View.VISIBLE
        } else {
            binding.headView.ivOBDIcon.visibility = View.GONE
        }
        if (status.notifyLowBalance) {
            // The toast and blink start only when the icon goes from hidden to visible, so
            // repeated low-balance statuses do not repeat the toast or post the runnable twice.
            if (binding.headView.vBalanceNotify.visibility != View.VISIBLE) {
                binding.headView.vBalanceNotify.visibility = View.VISIBLE
                Toast.makeText(parent.applicationContext, getString(R.string.low_balance_desc, parent.talmefenService.balance), Toast.LENGTH_SHORT).show()
                handler.postDelayed(blinkLowBalanceIcon, 500)
            }
        } else {
            if (binding.headView.vBalanceNotify.visibility == View.VISIBLE) {
                binding.headView.vBalanceNotify.visibility = View.GONE
                handler.removeCallbacks(blinkLowBalanceIcon)
            }
        }
        if (status.notifyLowShift) {
            // Shift minutes in the toast use the same seconds-to-minutes division as the header
            // dialog.
            if (binding.headView.vShiftNotifiy.visibility != View.VISIBLE) {
                binding.headView.vShiftNotifiy.visibility = View.VISIBLE
                Toast.makeText(parent.applicationContext, getString(R.string.low_shift_desc, parent.talmefenService.shiftLeft / 60), Toast.LENGTH_SHORT).show()
                handler.postDelayed(blinkLowShiftIcon, 500)
            }
        } else {
            if (binding.headView.vShiftNotifiy.visibility == View.VISIBLE) {
                binding.headView.vShiftNotifiy.visibility = View.GONE
                handler.removeCallbacks(blinkLowShiftIcon)
            }
        }
    }

    override fun onCurrentOrderChanged(current_order: Order?) {
        // Order changes reach the order screen only while it is STARTED. Changes that arrive while
        // it is stopped are not queued.
        if (currentOrderFragment != null && currentOrderFragment!!.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            val parent = activity as MainMaterialActivity
            currentOrderFragment!!.orderChanged(current_order, parent)
        }
    }

    override fun onOrdersListChanged() {
        // Without a delegate, nothing is refreshed and the feedback check is skipped too.
        if (currentOrdersList != null) {
            val parent = activity as MainMaterialActivity
            currentOrdersList!!.ordersListChanged(parent)
            checkForLeaveFeedback()
        }
    }

	// The handler that receives service messages, identified by their type, and routes each to
	// the matching fragment, menu, dialog or list.
	/**
	 * Dispatches one service message by its numeric type. Nothing happens unless the host is a
	 * MainMaterialActivity with a live talmefenService. Most branches touch a child fragment only
	 * when its lifecycle is at least STARTED, so updates that arrive while it is stopped or
	 * detached are dropped, not queued.
	 */
	override fun onServerMessage(type: Int, msg: Any?) {
		// Leaves at once when the host is not the expected activity or has no service.
		val act = activity as? MainMaterialActivity ?: return
		val service = act.talmefenService ?: return
		// Both values are read once, at entry. The branches below act on this list and this
		// current order.
		val orders = service.currentOrders
		val currentOrder = service.currentOrder
		when (type) {
			// The second trigger for the permission check, for when onCreateView ran before the
			// service was ready.
			ConnectionThread.MSG_READY -> checkPermissions(act)
			ConnectionThread.MSG_DRIVER_TITLE -> {
				val newGid = msg as String
				// An empty title falls back to the stored login, the same rule onServiceConnected
				// uses.
				binding.driverInfo.tvDriverLogin.text =
					newGid.ifEmpty { act.sPref.getString("login", "") ?: "" }
			}
			ConnectionThread.MSG_HEARTBEAT -> {
				// Each heartbeat colours the indicator and resets a 500 ms timer that clears it
				// again.
				binding.headView.hbIndicator.setBackgroundColor(
					ContextCompat.getColor(
						requireContext(), R.color.offline_night
					)
				)
				handler.removeCallbacks(turnOffIndicator)
				handler.postDelayed(turnOffIndicator, 500L)
			}
			ConnectionThread.MSG_AUTH_ERROR -> {
				// A null or blank server text is replaced by the generic authorization error
				// before the activity returns to login.
				val authMsg = (msg as String?)?.takeUnless { it.trim { c -> c <= ' ' }.isEmpty() }
					?: getString(R.string.authorization_error)
				act.returnToLogin(authMsg)
			}
			ConnectionThread.MSG_DEMO_MODE -> {
				binding.tvDemoMode.visibility = if (service.demoMode) View.VISIBLE else View.GONE
			}
			ConnectionThread.MSG_HAS_RESTRICTIONS -> {
				binding.lawRestrictions.visibility =
					if (act.talmefenService.lawRestrictions.hasRestrictions()) View.VISIBLE
					else View.GONE
			}
			ConnectionThread.MSG_MESSAGES -> if (chatFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
				chatFragment!!.onMessages(msg as String)
			}
			ConnectionThread.MSG_NEW_MESSAGES -> if (chatFragment?.lifecycle?.currentState?.isAtLeast(
					Lifecycle.State.STARTED
				) == true
			) {
				chatFragment!!.onMessageNewMessages()
			}
			ConnectionThread.MSG_TAKE_ORDER -> {
				// The third space-separated token is the order id, so "a b 1234" gives 1234.
				// Messages with fewer than three tokens or a non-numeric id are ignored.
				val vals = (msg as String).split(" ")
				if (vals.size > 2) {
					val orderId: Long
					try {
						orderId = vals[2].toLong()
					} catch (e: NumberFormatException) {
						return
					}
					if (currentOrdersList != null && currentOrdersList!!.isActive) {
						val order = service.getOrderById(orderId, 0, 0)
						if (order != null) {
							currentOrdersList!!.orderTaken(order)
						}
					}

					// The order screen opens only when the taken order is the service's current
					// order and has been boarded (boarding_time not 0).
					if (currentOrder != null && currentOrder.id == orderId && currentOrder.boarding_time != 0) {
						showCurrentOrder(orderId)
					}
				}
			}
			ConnectionThread.MSG_CHANGE_ORDER_TYPE -> {
				val changeOrder = msg as? ConnectionThread.ChangeOrderInfo ?: return
				for (i in orders.indices) {
					val order = orders[i]
					// Finds the first order matching both the old id and the old extern flag, and
					// gives it the new id and extern value in place. The active order list is then
					// told, and the loop stops.
					if (order.id != changeOrder.oldId || order.extern != changeOrder.oldExtern) continue
					order.id = changeOrder.newId
					order.extern = changeOrder.newExtern
					val oldOrder = orders.set(i, order)
					if (currentOrdersList != null && currentOrdersList!!.isActive) {
						currentOrdersList!!.changeOrderType(oldOrder, order)
					}
					break
				}
			}
			ConnectionThread.MSG_SET_ORDER_ID -> {
				val orderInfo = (msg as String).split(" ")
				// The id is token 2. It goes to the order screen only while that screen is
				// STARTED.
				if (orderInfo.size > 2) {
					val orderId: Long
					try {
						orderId = orderInfo[2].toLong()
					} catch (e: NumberFormatException) {
						return
					}
					if (currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
						currentOrderFragment!!.setOrderId(orderId)
					}
				}
			}
			ConnectionThread.MSG_DRIVERS_SERVICES -> {
				showDriversServicesDialog(msg, act)
			}
			ConnectionThread.MSG_SERVICE_BOUGHT -> {
				val serviceInfo = (msg as String).split(" ")
				// Token 2 is the service name and token 3 its value, with 0 when it is not a
				// number. Only orders_auto_pickup gets a title and switches the working status to
				// ROBOT. Other names show the dialog with an empty title. This dialog is not
				// stored in `alert`.
				if (serviceInfo.size > 3) {
					val serviceName = serviceInfo[2]
					val serviceValue: Number = serviceInfo[3].toFloatOrNull() ?: 0
					var serviceTitle = ""
					if (serviceName == "orders_auto_pickup") {
						act.talmefenService.setWorkingStatus(WorkingStatus.ROBOT, false)
						serviceTitle = getString(R.string.driver_service_orders_auto_pickup)
					}
					AlertDialog.Builder(requireContext())
						.setMessage(getString(R.string.service_bought_info, serviceTitle, serviceValue.toString()))
						.setNegativeButton(R.string.close, null)
						.create()
						.show()
				}
			}
			ConnectionThread.MSG_CONNECT_FRIEND_PROGRAM_ENABLED -> {
				// The adapter's flags are constructor arguments, so a change means building a new
				// adapter. The alarm flag is copied onto it. A value of 1 means enabled.
				val connectFriendEnabled = (msg as Int) == 1
				val mainMenuAdapter =
					DrawerMenuAdapter(
						requireContext(),
						0,
						act.inKioskMode,
						connectFriendEnabled,
						act.talmefenService?.payoutProvider != null
					)
				mainMenuAdapter.alarmEnabled = service.alarmEnabled
				mMainMenuAdapter = mainMenuAdapter
				binding.lvMainMenu.adapter = mainMenuAdapter
			}
			ConnectionThread.MSG_PAYOUT_OPTIONS -> {
				val friendService = act.talmefenService
				if (friendService != null) {
					val hasPayoutProvider = friendService.payoutProvider != null
					val mainMenuAdapter =
						DrawerMenuAdapter(
							requireContext(),
							0,
							act.inKioskMode,
							friendService.connect_friend_program_enabled,
							hasPayoutProvider
						)
					mainMenuAdapter.alarmEnabled = friendService.alarmEnabled
					mMainMenuAdapter = mainMenuAdapter
					binding.lvMainMenu.adapter = mainMenuAdapter
					// With a provider, a started withdraw screen is refreshed and the branch ends.
					// Without one, the stack unwinds to the orders list, closing any payout
					// screens.
					if (hasPayoutProvider) {
						if (withdrawMoneyFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
							withdrawMoneyFragment?.updateInfo(friendService.payoutProvider, friendService.balance)
						}
						return
					}
					backToMainFragment()
				}
			}
			ConnectionThread.MSG_PAYMENT_INVOICE -> {
				try {
					// The message is URL-encoded JSON. The invoice goes to the recharge screen if
					// one exists, whether or not it is started. Decoding or parsing errors drop
					// the message silently.
					val jsonText = URLDecoder.decode(msg as String, "UTF-8")
					val invoice = JSONObject(jsonText)
					rechargeAccountFragment?.paymentInvoice(invoice)
				} catch (e: JSONException) {
				} catch (e: UnsupportedEncodingException) {
				} catch (e: IllegalArgumentException) {
				}
			}
			ConnectionThread.MSG_PAYMENT_ANNOUNCE -> {
				try {
					val jsonText = URLDecoder.decode(msg as String, "UTF-8")
					val rechargeInfo = JSONObject(jsonText)
					// "available" and "requisites" are required, since a missing one throws
					// JSONException and drops the message. Currency defaults to "RUR", commission
					// to 0, and can_delete counts by presence alone.
					val available = rechargeInfo.getInt("available")
					val companyInfo = rechargeInfo.getString("requisites")
					var currency = "RUR"
					if (rechargeInfo.has("currency")) {
						currency = rechargeInfo.getString("currency")
					}
					val commission = rechargeInfo.optDouble("commission", 0.0).toFloat()
					val hasCardsForRemoval = rechargeInfo.has("can_delete")
					val needReceiptEmail = rechargeInfo.optInt("need_receipt_email", 0) == 1
					val paymentCards = ArrayList<PaymentCardInfo>()
					if (rechargeInfo.has("cards")) {
						val cards = rechargeInfo.getJSONArray("cards")
						val cardsCount = cards.length()
						for (i in 0 until cardsCount) {
							val cardInfo = cards.getJSONObject(i)
							// Cards missing id, number or type are skipped. Each card starts with
							// false in its last constructor argument.
							if (cardInfo.has("id") && cardInfo.has("number") && cardInfo.has("type")) {
								val id = cardInfo.getInt("id")
								val number = cardInfo.getString("number")
								val cardType = cardInfo.getString("type")
								paymentCards.add(PaymentCardInfo(id, number, cardType, false))
							}
						}
					}
					// Only available == 1 opens the recharge screen. Any other value shows the
					// fixed "not available" dialog.
					if (available == 1) {
						showRechargeAccountFragment(
							companyInfo,
							currency,
							commission,
							paymentCards,
							hasCardsForRemoval,
							needReceiptEmail
						)
					} else {
						AlertDialog.Builder(requireContext())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.recharge_balance_via_bank)
							.setMessage(R.string.recharge_balance_via_bank_not_available)
							.setCancelable(false)
							.setNegativeButton(R.string.close, null)
							.create()
							.show()
					}
				} catch (e: JSONException) {
				} catch (e: UnsupportedEncodingException) {
				} catch (e: IllegalArgumentException) {
				}
			}
			// Waiting and confirmed both pass the current GPS flag, so the list can show a GPS
			// problem instead of the permit state.
			ConnectionThread.MSG_PERMITS_WAITING -> if (ordersListFragment?.lifecycle?.currentState?.isAtLeast(
					Lifecycle.State.STARTED
				) == true
			) {
				ordersListFragment!!.togglePermitsWaiting(true, isGPSTurnedOn)
			}
			ConnectionThread.MSG_PERMITS_CONFIRMED -> if (ordersListFragment?.lifecycle?.currentState?.isAtLeast(
					Lifecycle.State.STARTED
				) == true
			) {
				ordersListFragment!!.togglePermitsWaiting(false, isGPSTurnedOn)
			}
			ConnectionThread.MSG_ACK -> {
				// Token 2 names the acknowledged action and token 3 the order id. The id is -1
				// when missing or not numeric, and every order branch below requires an id above
				// 0.
				val statusMessage = (msg as String).split(" ")
				var orderId: Long
				if (statusMessage.size > 3) {
					try {
						orderId = statusMessage[3].toLong()
					} catch (e: Exception) {
						orderId = -1
					}
				} else {
					orderId = -1
				}
				when (statusMessage[2]) {
					"arrived_at_the_boarding" -> if (orderId > 0 && currentOrderFragment?.lifecycle?.currentState?.isAtLeast(
							Lifecycle.State.STARTED
						) == true
					) {
						currentOrderFragment!!.onArrivedACKMessage(orderId)
					}
					"boarding" -> if (orderId > 0 && currentOrderFragment?.lifecycle?.currentState?.isAtLeast(
							Lifecycle.State.STARTED
						) == true
					) {
						currentOrderFragment!!.onBoardingACKMessage(orderId)
					}
					"cancel_order" -> {
						if (orderId > 0) {
							// A cancel acknowledgement goes to the active order list and to a
							// started order screen, independently.
							if (currentOrdersList?.isActive == true) currentOrdersList!!.orderCanceled(
								act,
								orderId
							)
							if (currentOrderFragment != null && currentOrderFragment?.lifecycle?.currentState?.isAtLeast(
									Lifecycle.State.STARTED
								) == true
							) {
								currentOrderFragment!!.onCancelACKMessage(act, orderId)
							}
						}
					}
					"finish_order" -> {
						// A finish acknowledgement goes to the orders list fragment itself when
						// STARTED, not to the delegate, and to a started order screen.
						if (orderId > 0) {
							if (ordersListFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
								ordersListFragment!!.orderFinished(act, orderId)
							}
							if (currentOrderFragment != null && currentOrderFragment?.lifecycle?.currentState?.isAtLeast(
									Lifecycle.State.STARTED
								) == true
							) {
								currentOrderFragment!!.onFinishACKMessage(act, orderId)
							}
						}
					}
					"snapshot" -> if (photoFragment != null) {
						if (photoFragment!!.isAdded) {
							// The photo screen gets the raw message and parses it itself.
							photoFragment!!.onSnapshotACK(act, msg as String)
						}
					}
				}
			}
			ConnectionThread.MSG_STOPS -> {
				// The stop list is refreshed on the active delegate. This message carries no data.
				if (currentOrdersList?.isActive == true) currentOrdersList!!.stopsChanged(
					act,
					true
				)
			}
			ConnectionThread.MSG_CLIENT_POSITION -> {
				val coordinatesInfoArray = (msg as String).split(" ")
				// At least five tokens are needed. Token 2 is the order id, token 3 longitude and
				// token 4 latitude, and GeoPoint takes latitude first, so "a b 7 20.25 10.5"
				// stores GeoPoint(10.5, 20.25) on order 7. Any bad number drops the message.
				if (coordinatesInfoArray.size <= 4) {
					return
				}
				val clientCoordinatesOrderId = coordinatesInfoArray[2].toLongOrNull() ?: return
				val clientCoordinatesLongitude = coordinatesInfoArray[3].toDoubleOrNull() ?: return
				val clientCoordinatesLatitude = coordinatesInfoArray[4].toDoubleOrNull() ?: return

				val clientCoordinatesOrder = orders.find { it.id == clientCoordinatesOrderId } ?: return
				clientCoordinatesOrder.clientPosition =
					GeoPoint(clientCoordinatesLatitude, clientCoordinatesLongitude)

				if (
					currentOrderFragment != null &&
					currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true
				) {
					currentOrderFragment?.onClientCoordinatesChanged(clientCoordinatesOrder)
				}
			}
			ConnectionThread.MSG_PERMITS_REQUEST -> {
				showPhotoFragment()
			}
			ConnectionThread.MSG_DRIVER_REGISTERED_AT_STOP -> {
				val registeredAtTheStopData = (msg as String).split(" ")
				// Tokens are order id, status and a from-server flag ("1"). The list is always
				// told. The dialog appears only for server-originated "disabled" or "success";
				// other statuses show nothing.
				if (registeredAtTheStopData.size > 4) {
					val orderId = registeredAtTheStopData[2].toLongOrNull() ?: return
					val status = registeredAtTheStopData[3]
					val fromServer = registeredAtTheStopData[4] == "1"

					if (currentOrdersList != null && currentOrdersList!!.isActive) {
						currentOrdersList!!.driverRegisteredAtStop(act, orderId, status)
					}

					if (fromServer) {
						when (status) {
							"disabled" -> {
								alert?.dismiss()
								alert = AlertDialog.Builder(act)
									.setMessage(R.string.register_at_the_stop_disabled)
									.setNegativeButton(R.string.close, null)
									.create()
								alert!!.show()
							}
							"success" -> {
								alert?.dismiss()
								alert = AlertDialog.Builder(act)
									.setMessage(R.string.register_at_the_stop_success)
									.setNegativeButton(R.string.close, null)
									.create()
								alert!!.show()
							}
						}
					}
				}
			}
			ConnectionThread.MSG_PAYOUT_SBP_MEMBERS -> {
				// SBP member data is a URL-encoded JSON array for a started withdraw screen.
				// Decode and parse errors are swallowed.
				withdrawMoneyFragment?.apply {
					if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
						try {
							val jsonText = URLDecoder.decode(msg as String, "UTF-8")
							onSBPMembersInfo(JSONArray(jsonText))
						} catch (e: JSONException) {
						} catch (e: UnsupportedEncodingException) {
						} catch (e: IllegalArgumentException) {
						}
					}
				}
			}
			ConnectionThread.MSG_ADD_PAYMENT_METHOD_SPB_RESULT -> {
				withdrawMoneyFragment?.apply {
					if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
						try {
							val jsonText = URLDecoder.decode(msg as String, "UTF-8")
							onAddSBPMethodAdded(JSONObject(jsonText))
						} catch (e: JSONException) {
						} catch (e: UnsupportedEncodingException) {
						} catch (e: IllegalArgumentException) {
						}
					}
				}
			}
			// The remaining payout results go to the withdraw screen raw, only while it is
			// STARTED.
			ConnectionThread.MSG_PAYOUT_COMPLETE -> withdrawMoneyFragment?.apply {
				if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
					onPayoutComplete(msg as String)
				}
			}
			ConnectionThread.MSG_REMOVE_PAYOUT_METHOD_RESULT -> withdrawMoneyFragment?.apply {
				if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
					onPaymentDeleted(msg as String)
				}
			}
			ConnectionThread.MSG_PAYOUT_CARD_BINDING_LINK -> withdrawMoneyFragment?.apply {
				if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
					onCardBindingLink(msg as String)
				}
			}
			ConnectionThread.MSG_PICKUP_DISTANCE -> {
				val parameters = (msg as String).split(" ")
				// Tokens 2 to 5 are required and token 6 is optional, with 0 as default. Any
				// missing token or bad number drops the message through the catch.
				try {
					val orderId = parameters[2].toLong()
					val freeWaiting = parameters[3].toInt()
					val waitingTime = parameters[4].toLong()
					val taxiDistance = parameters[5].toFloat()
					val serverAlarmTimer = if (parameters.size > 6) parameters[6].toInt() else 0

					if (currentOrdersList?.isActive == true)
						currentOrdersList!!.orderPickupDistance(
							orderId,
							freeWaiting,
							waitingTime,
							taxiDistance,
							serverAlarmTimer,
						)
				} catch (ignored: Exception) {}
			}
			ConnectionThread.MSG_RESERVE_ORDER_STATUS -> {
				val statusInfo = (msg as String).split(" ")
				try {
					val statusId = statusInfo[2].toLong()
					val statusOrderId = statusInfo[3].toInt()
					// The timestamp is parsed as Int, so a value above 2147483647 fails and the
					// whole message is dropped.
					val timeStamp = statusInfo[4].toInt().toLong()
					val orderStatus = statusInfo[5].toInt()

					if (currentOrdersList?.isActive == true)
						currentOrdersList!!.reserveOrderStatus(
							orderStatus,
							statusId,
							statusOrderId,
							timeStamp
						)
				} catch (e: Exception) {
					return
				}
			}
			ConnectionThread.MSG_ORDER_RESERVED -> {
				val orderParameters = (msg as String).split(" ")
				try {
					val orderId = orderParameters[2].toLong()
					val driverId = orderParameters[3].toInt()
					val timeStamp = orderParameters[4].toInt().toLong()
					// Price and discount are parsed as Int. A missing token or a non-integer value
					// drops the reservation through the catch.
					val price = orderParameters[5].toInt()
					val discount = orderParameters[6].toInt()

					if (currentOrdersList?.isActive == true)
						currentOrdersList!!.orderReserved(
							orderId,
							driverId,
							timeStamp,
							price,
							discount
						)
				} catch (e: Exception) {
					return
				}
			}
			ConnectionThread.MSG_BALANCE_DRIVER -> {
				val units = service.units
				val currency = if (units.isNotEmpty()) getString(CommonFunctions.getCurrencyId(units[0])) else ""
				// remove trailing zeros
				val balance = String.format(Locale.getDefault(), "%.02f", service.balance)
					.replace(".", ",")
					.replace(",00", "")
				binding.driverInfo.tvBalance.text = "$balance $currency"

				// A balance change while the HTML payment page is STARTED closes it by unwinding
				// to the orders list.
				if (htmlFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
					backToMainFragment()
					return
				}
				// A started withdraw screen is refreshed with the new balance, or closed if the
				// payout provider has gone.
				if (withdrawMoneyFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
					val payoutProvider = act.talmefenService?.payoutProvider
					if (payoutProvider == null) {
						backToMainFragment()
						return
					}
					(withdrawMoneyFragment ?: return).updateInfo(payoutProvider, service.balance)
				}
			}
			ConnectionThread.MSG_SHIFT_LEFT -> {
				// The old countdown is stopped before a new one starts from the service's seconds.
				// Zero or less shows "-:--" and starts nothing.
				if (shiftCountdown != null) {
					shiftCountdown!!.interrupt()
					shiftCountdown = null
				}
				val shiftSeconds = service.shiftLeft
				if (shiftSeconds > 0) {
					shiftCountdown = CountdownToZeroThread(shiftSeconds, shiftCountdownCallback)
					shiftCountdown?.start()
				} else {
					binding.driverInfo.tvShift.text = "-:--"
				}
			}
			ConnectionThread.MSG_RATING -> updateRating()
			ConnectionThread.MSG_RATING_INFO -> {
				// Ignored unless the rating screen is attached. Token 2 is the rating text and
				// token 3 the bonus, used only when there are more than three tokens.
				if (ratingFragment?.isAdded != true) return
				val bonusInfo = (msg as String).split(" ")
				if (bonusInfo.size > 3) {
					val ratingInfo = bonusInfo[2]
					val bonus = bonusInfo[3]
					ratingFragment!!.onRatingInfo(ratingInfo, bonus)
				}
			}
			ConnectionThread.MSG_STOP_INFO -> {
				try {
					// The decoded JSON needs "id" and "drivers". On a parse error the stack trace
					// is printed and nothing is forwarded.
					val jsonText = msg as String?
					val decodedJSON = URLDecoder.decode(jsonText, "UTF-8")
					val orderInfo = JSONObject(decodedJSON)
					val orderId = orderInfo.getLong("id")
					val drivers = orderInfo.getInt("drivers")
					if (currentOrdersList?.isActive == true) currentOrdersList!!.stopInfoChanged(
						orderId,
						drivers
					)
				} catch (e: JSONException) {
					e.printStackTrace()
				} catch (e: UnsupportedEncodingException) {
					e.printStackTrace()
				}
			}
			ConnectionThread.MSG_MAKE_SCREENSHOT -> if (currentOrderFragment?.lifecycle?.currentState?.isAtLeast(
					Lifecycle.State.STARTED
				) == true
			) {
				currentOrderFragment?.makeScreenshot()
			}
			ConnectionThread.MSG_STATISTICS -> if (historyFragment?.lifecycle?.currentState?.isAtLeast(
					Lifecycle.State.STARTED
				) == true
			) {
				historyFragment!!.onStatistics(msg as String)
			}
			ConnectionThread.MSG_HISTORY_NEW -> if (historyFragment?.lifecycle?.currentState?.isAtLeast(
					Lifecycle.State.STARTED
				) == true
			) {
				historyFragment!!.onHistory(msg as String)
			}
			ConnectionThread.MSG_MESSAGE -> if (chatFragment?.lifecycle?.currentState?.isAtLeast(
					Lifecycle.State.STARTED
				) == true
			) {
				chatFragment!!.onMessage(msg as String)
			}
			ConnectionThread.MSG_MESSAGE_ACK -> if (chatFragment?.lifecycle?.currentState?.isAtLeast(
					Lifecycle.State.STARTED
				) == true
			) {
				chatFragment!!.onMessageAck(msg as String)
			}
			ConnectionThread.MSG_MESSAGE_READ -> if (chatFragment?.lifecycle?.currentState?.isAtLeast(
					Lifecycle.State.STARTED
				) == true
			) {
				try {
					// The payload is a number. Anything else is ignored.
					val date = (msg as String).toLong()
					chatFragment!!.onMessageRead(date)
				} catch (e: NumberFormatException) {
				}
			}
			ConnectionThread.MSG_ORDER_STATUS -> {
				// The order id is token 2, the status id token 4 and the order status token 5.
				// Token 3 is not used, and each value falls back to 0 on any failure before the
				// service looks up the order.
				val statusOrderInfo = (msg as String).split(" ")
				var orderId = 0L
				try {
					orderId = statusOrderInfo[2].toLong()
				} catch (e: Exception) {
				}
				var statusId = 0
				try {
					statusId = statusOrderInfo[4].toInt()
				} catch (e: Exception) {
				}
				var orderStatus = 0L
				try {
					orderStatus = statusOrderInfo[5].toInt().toLong()
				} catch (e: Exception) {
				}
				if (currentOrdersList?.isActive == true) {
					val order = service.getOrderById(orderId, statusId, orderStatus)
					if (order != null) {
						currentOrdersList!!.orderStatus(order)
					}
				}
			}
			ConnectionThread.MSG_ALARM_ENABLED -> {
				// Only the flag on the existing adapter changes; the adapter is not rebuilt.
				if (null != mMainMenuAdapter) mMainMenuAdapter!!.alarmEnabled = service.alarmEnabled
			}
		}
	}

    private fun showDriversServicesDialog(msg: Any?, act: MainMaterialActivity) {
        try {
            val receivedString: String

            // A URL-encoded JSON array. An entry is kept only if it has all four keys. Duration is
            // read as a string and turned into a float, and a bad value throws
            // NumberFormatException, an IllegalArgumentException caught below, so the whole dialog
            // is skipped.
            receivedString = URLDecoder.decode(msg as String, "UTF-8")
            val jsonArray = JSONArray(receivedString)
            val driverServices = ArrayList<DriverService>()
            run {
                var i = 0
                val len = jsonArray.length()
                while (i < len) {
                    val jsonObj = jsonArray[i]
                    val objToCheck = jsonObj as JSONObject
                    if (objToCheck.has("id") && objToCheck.has("type") && objToCheck.has("duration") && objToCheck.has(
                            "price"
                        )
                    ) {
                        val id = objToCheck.optInt("id")
                        val type = objToCheck.optString("type")
                        val duration = objToCheck.optString("duration").toFloat()
                        val price = objToCheck.optString("price")
                        driverServices.add(
                            DriverService(
                                id,
                                type,
                                duration,
                                price
                            )
                        )
                    }
                    i++
                }
            }
            // With no valid entries, no dialog is shown. The currency label comes from the first
            // unit.
            if (driverServices.isNotEmpty()) {
                val units = act.talmefenService!!.getUnits()
                val currencyStr = if (units.size > 0) getString(CommonFunctions.getCurrencyId(units[0])) else ""
                val dialog = DriversServicesDialog(driverServices, currencyStr) { selectedServiceId ->
                    if(selectedServiceId == -1){
                        Toast.makeText(requireContext(), getString(R.string.choose_service), Toast.LENGTH_LONG).show()
                    } else {
                        val originalServiceId = driverServices[selectedServiceId].id
                        act.talmefenService!!.buyPaidService(originalServiceId)
                    }
                }
                dialog.show(childFragmentManager, null)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    override fun onOrderStatusChange(newStatus: Int) {
        val act = activity as? MainMaterialActivity
        when {
            act != null -> {
                if (ordersListFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
                    val talmefenService = act.talmefenService
                    if (talmefenService != null) {
                        when (newStatus) {
                            // These statuses never open the order screen. Any other status opens
                            // it for the current order once it is boarded, but only while the
                            // orders list is STARTED.
                            CommonFunctions.STATUS_CANCELED, CommonFunctions.ACTION_START_WAITING, CommonFunctions.ACTION_END_WAITING, CommonFunctions.STATUS_DEFERRED -> {}
                            else -> {
                                val order = talmefenService.getCurrentOrder()
                                if(order != null && order.boarding_time != 0) {
                                    showCurrentOrder(order.id)
                                }
                            }
                        }
                    }
                }
                // The status change is passed on to a started order screen either way.
                if (currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true)
                    currentOrderFragment?.orderStatusChanged(newStatus)
            }
        }
    }

    override fun onIdleWaitingThreshold(seconds_left: Int) {
        if (currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
            // The seconds left go to the order screen only while it is STARTED.
            currentOrderFragment?.onIdleTimer(activity as MainMaterialActivity, seconds_left)
        }
    }

    override fun onDistanceUpdate(distance: Float, lastOkLocation: Location?, speed: Int, source: String?) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // Only GPS fixes with a location update the header. The accuracy text is recoloured,
            // and a 200 ms reset is rescheduled on each fix.
            if (source == "GPS" && lastOkLocation != null) {
                binding.headView.accuracyStr.text = lastOkLocation.accuracy.toInt().toString()
                binding.headView.accuracyStr.setTextColor(-16761054)
                handler.removeCallbacks(gpsIndicatorReset)
                handler.postDelayed(gpsIndicatorReset, 200)
            }

            currentOrdersList?.let {
                if (it.isActive)
                    it.distanceUpdated(activity as MainMaterialActivity, lastOkLocation)
            }

            if (currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
                currentOrderFragment?.updateMap(activity as MainMaterialActivity, null)
            }
        }
    }

    override fun onUnreadMessagesChanged(count: Int) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            return
        }
        // Sets the menu's unread count and redraws the menu.
        mMainMenuAdapter?.unreadCount = count
        mMainMenuAdapter?.notifyDataSetChanged()

        // The blink is stopped first, so any count change restarts it cleanly. With 0, the
        // container is hidden after 200 ms.
        handler.removeCallbacks(blinkNewMessageIcon)
        if (count > 0) {
            handler.postDelayed(blinkNewMessageIcon, 500)
            binding.headView.vNewMessageContainer.visibility = View.VISIBLE
        } else {
            handler.postDelayed({
                binding.headView.vNewMessageContainer.visibility = View.GONE
            }, 200)
        }
    }

    override fun onGPSStatusChanged(isEnabled: Boolean, mockDetected: Boolean) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            return
        }
        // Mock locations count as GPS off for the rest of this class.
        isGPSTurnedOn = isEnabled && !mockDetected

        // A mock location while an order screen is shown triggers a Back press, which leaves the
        // order screen.
        if (mockDetected && currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        if (ordersListFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
            onOrdersListChanged()
            // With a mock location, the list shows the mock error without the enable button, and
            // its tabs, filters and action button are hidden.
            if (mockDetected) {
                ordersListFragment!!.tvGPSError.setText(R.string.mock_detected)
                ordersListFragment!!.enableGPS.visibility = View.GONE
                ordersListFragment!!.gpsDisabledLayout.visibility = View.VISIBLE
                ordersListFragment!!.switchTab(-1)
                ordersListFragment!!.filterGroup.visibility = View.GONE
                ordersListFragment!!.fabCurbAndBusy.hide()
            } else {
                // With GPS merely off, the error panel appears with the enable button. When GPS
                // comes back, the "new" filter is checked, and a list with no tab (-1) gets its
                // default filtering mode and wait button back.
                ordersListFragment!!.gpsDisabledLayout.visibility = if (isEnabled) View.GONE else View.VISIBLE
                ordersListFragment!!.enableGPS.visibility = View.VISIBLE
                ordersListFragment!!.tvGPSError.setText(R.string.gps_disabled_error)
                ordersListFragment!!.filterGroup.visibility = if (isEnabled) View.VISIBLE else View.GONE

                if (isEnabled) {
                    ordersListFragment!!.filterToggleGroup.check(R.id.filterNew)
                    if (ordersListFragment!!.currentTab == -1) {
                        ordersListFragment!!.switchDefaultFilteringMode()
                        ordersListFragment!!.showWaitButton()
                    }
                } else {
                    ordersListFragment!!.switchTab(-1)
                    ordersListFragment!!.fabCurbAndBusy.hide()
                }
            }
            val act = activity as MainMaterialActivity
            val talmefenService = act.talmefenService
            if (talmefenService != null) {
                // The permit banner is redrawn with the new GPS flag. The map overlay is redrawn
                // only when the map is enabled.
                ordersListFragment!!.togglePermitsWaiting(talmefenService.isPermitsWaitingForConfirmation, isGPSTurnedOn)
            }
            if (ordersListFragment!!.isMapEnabled)
                ordersListFragment!!.drawMapOverlay()
        }
    }

    override fun onNewOrderDialogWillBeShown() {
        if (currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
            // Sets the order screen's flag only while it is STARTED.
            currentOrderFragment?.newOrderDialogWillBeShown = true
        }
    }

    override fun onCarsListChanged(current_car_id: Long) {
        val act = activity as? MainMaterialActivity
        if(act != null) {
            val talmefenService = act.talmefenService
            if(talmefenService != null) {
                val carList = talmefenService.getCarList()
                // Every car with the matching id writes the labels. If none matches, the previous
                // text stays.
                for (info in carList) {
                    if(info.id == current_car_id) {
                        binding.driverInfo.tvCarNumber.setText(info.nomer)
                        binding.driverInfo.tvCarInfo.setText(info.marka + " " + info.model)
                    }
                }
            }
        }
    }

    override fun onOrderChanged(changed_order: Order?) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            return
        }
        currentOrdersList?.let {
            // A null order is ignored.
            if (it.isActive && changed_order != null)
                it.orderChanged(changed_order)
        }
    }

    override fun onWaitingForReceipt() {
        // Receipt waiting start and stop reach the order screen only while it is STARTED.
        if (currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true)
            currentOrderFragment?.waitingForReceipt()
    }

    override fun onStopWaitingForReceipt() {
        if (currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
            currentOrderFragment?.stopWaitingForReceipt()
        }
    }

    override fun onReceipt(info: String?) {
        if (currentOrderFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true)
            // The order screen is preferred. When only history is STARTED, a detached
            // CurrentOrder_Fragment instance is used just to show the dialog with this fragment's
            // context.
            currentOrderFragment?.onReceipt(info)
        else if (historyFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
            // asked for from the history: the same receipt dialog, over the history
            CurrentOrder_Fragment().onReceipt(context, info)
        }
    }

    override fun onWorkingStatusChanged(status: WorkingStatus) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            return
        }
        if (ordersListFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
            ordersListFragment?.switchWorkingStatus()
        }
    }

    fun onPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        val act = activity as MainMaterialActivity

        when (requestCode) {
            // Sound-choice and Bluetooth results go to a started settings screen. A camera result
            // starts the photo preview only if the first result was granted.
            PermissionConstants.CHOOSE_NOTIFICATION_SOUND_RESULT, PermissionConstants.CHOOSE_NOTIFICATION_SOUND_NEAR_RESULT, PermissionConstants.BLUETOOTH_CONNECT -> {
                if (settingsFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true)
                    settingsFragment?.onRequestPermissionResult(
                        act,
                        requestCode,
                        grantResults
                    )
            }
            PermissionConstants.CAMERA_PERMISSION -> {
                if (photoFragment?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        photoFragment?.initPreview()
                    }
                }
            }
        }

        val missingPermissions : ArrayList<String> = arrayListOf()
        var msg = StringBuilder()
        // The loop runs for every request code. A granted location permission restarts the
        // service, and granted storage restarts the activity with the stored login, password,
        // kiosk flag and IP.
        for (i in permissions.indices) {
            if (permissions[i] == Manifest.permission.ACCESS_FINE_LOCATION) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    act.restartService()
                } else {
                    msg.append(getString(R.string.gps_permission_denied_message))
                    missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            }
            if (permissions[i] == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) { //permitted. Restart activity
                    val IPName = CommonFunctions.LoadIPFromSPrefs(act.sPref)
                    CommonFunctions.restartActivity(
                        act, act.sPref.getString("login", ""), act.sPref
                            .getString("password", ""), act.inKioskMode,
                        IPName
                    )
                } else {
                    // Messages are joined with newlines. If both are denied, the text is the GPS
                    // message, a newline, the storage message, and then the "request again" line
                    // appended with no separator.
                    if (msg.isNotEmpty())
                        msg.append("\n")
                    msg.append(getString(R.string.write_external_storage_denied_message))
                    missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
        }
        if (missingPermissions.size > 0) {
            alert?.dismiss()
            alert = AlertDialog.Builder(requireContext())
                .setTitle(resources.getString(R.string.permissions_missing_title))
                .setMessage(msg.append(getString(R.string.request_permission_again)).toString())
                .setPositiveButton(R.string.yes) { _, _ ->
                    ActivityCompat.requestPermissions(
                        act,
                        missingPermissions.toArray(arrayOfNulls(0)),
                        PermissionConstants.COMBINED_PERMISSION_REQUEST
                    )
                }
                .setNeutralButton(R.string.cancel) { _, _ ->
                    if (!ExternalTaxometer.canBeShown(act)) {
                        val IPName = CommonFunctions.LoadIPFromSPrefs(act.sPref)
                        CommonFunctions.showServiceDialog(
                            act,
                            act.sPref.getString("login", ""),
                            act.sPref.getString("password", ""),
                            IPName,
                            23, null
                        )
                    }
                }
                .create()
            // Touches outside the dialog do not close it, so the driver must pick retry or cancel.
            alert!!.setCanceledOnTouchOutside(false)
            alert!!.show()
        }
    }

    fun showBackTimer(timeout: Long) {
        val actionBar = (activity as MainMaterialActivity?)!!.supportActionBar
        // While the countdown runs, the Up arrow is hidden and the seconds are shown in its place.
        actionBar?.setDisplayHomeAsUpEnabled(false)
        binding.headView.tvBackTimer.visibility = View.VISIBLE
        binding.headView.tvBackTimer.text = timeout.toString()
        backTimer = CountdownToZeroThread(timeout, object : CountdownToZeroThread.Callback {
            override fun tick(value: Long) {
                binding.headView.tvBackTimer.text = value.toString()
            }

            // When the count reaches zero, it taps the timer view, which runs the same back logic
            // as a manual tap.
            override fun finish() {
                binding.headView.tvBackTimer.callOnClick()
                backTimer = null
            }
        })
        backTimer!!.start()
    }

    fun onBackPressed() {
        val fragmentManager = childFragmentManager
        val backStackCount = fragmentManager.backStackEntryCount
        val mainActivity = activity as MainMaterialActivity
        // An open drawer takes the first Back press. Screens are popped only when the drawer is
        // closed.
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        } else if (backStackCount > 1) {
            val imm =
                mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            val currentFocus = mainActivity.currentFocus
            if (currentFocus != null) imm.hideSoftInputFromWindow(
                currentFocus.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS
            )
            // The name is read before the pop so its cleanup can be chosen. A null name is treated
            // as "".
            var curFragmentName =
                fragmentManager.getBackStackEntryAt(backStackCount - 1).name
            if (curFragmentName == null) curFragmentName = ""
            // by id: a second Back before the first pop has run (a cancel's ack, then its status) pops nothing more
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(backStackCount - 1).id,
                FragmentManager.POP_BACK_STACK_INCLUSIVE)
            // Any running auto-back countdown is cancelled, so it cannot press Back a second time.
            if (backTimer != null) {
                backTimer!!.interrupt()
                backTimer = null
            }
            when (curFragmentName) {
                CurrentOrder_Fragment.STACK_NAME -> {
                    binding.headView.tvBackTimer.visibility = View.GONE
                    if (currentOrderFragment != null) currentOrderFragment!!.closeCountDownTimerLength =
                        0L
                    val service = mainActivity.talmefenService
                    if (service != null) {
                        // After a finished order, a reminder about the next order wins: it is
                        // given when any order is past NEW with no scheduled time. Otherwise the
                        // update flow runs. finishedOrder is cleared in both cases.
                        if (service.finishedOrder != null) {
                            // Reminding about the next order takes priority over update prompts
                            var remindedNext = false
                            for (ord in service.currentOrders) {
                                if (ord.status > CommonFunctions.STATUS_NEW && ord.order_time == 0L) {
                                    service.sayRemindNextOrder()
                                    remindedNext = true
                                    break
                                }
                            }
                            if (!remindedNext) {
                                // In store mode, a downloaded update is offered and any other
                                // status other than NONE asks the update checker. Otherwise a
                                // non-empty updateVersion is offered.
                                if (service.playMarketMode) {
                                    if (mainActivity.updateStatus != CheckUpdateGooglePlay.UpdateStatus.NONE) if (mainActivity.updateStatus === CheckUpdateGooglePlay.UpdateStatus.DOWNLOADED) mainActivity.updateDownloaded(
                                        ""
                                    ) else mainActivity.updateChecker.requestUpdate(
                                        mainActivity,
                                        PermissionConstants.REQUEST_UPDATE_CODE
                                    )
                                } else {
                                    val curVersion = service.updateVersion!!
                                    if (curVersion.isNotEmpty()) mainActivity.updateDownloaded(
                                        curVersion
                                    )
                                }
                            }
                        }
                        service.finishedOrder = null
                    }
                    // Order-list events go back to the orders list once the order screen is left.
                    currentOrdersList = ordersListFragment
                }
                "History" -> requireActivity().requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            // The entry below the popped one is read only when there were more than two entries.
            // Returning to the withdraw screen asks for fresh payout options, and returning to the
            // recharge screen repeats the payment request.
            val beforeFragName =
                if (backStackCount > 2) fragmentManager.getBackStackEntryAt(backStackCount - 2).name else null
            when (beforeFragName) {
                "WITHDRAW_MONEY_FRAGMENT" -> {
                    val service = mainActivity.talmefenService
                    service?.sendMessage("get_payout_options")
                }
                "RECHARGE_ACCOUNT_FRAGMENT" -> rechargeAccount()
            }
            // The pop has not run yet, so the count still includes the popped entry. Exactly two
            // entries means the orders list is next. The hamburger comes back and a feedback
            // prompt is considered after 500 ms. For [orders, Settings] the count is 2, while
            // [orders, Withdraw, HTML] keeps the Up arrow.
            if (fragmentManager.backStackEntryCount <= 2) {
                if (mDrawerToggle != null) mDrawerToggle!!.isDrawerIndicatorEnabled = true
                handler.postDelayed({ checkForLeaveFeedback() }, 500)
            }
        } else if (backStackCount == 0 || fragmentManager.getBackStackEntryAt(0).name == Photo_Fragment.STACK_NAME) activity?.finish()
    }

    fun backToMainFragment() {
        val fragmentManager = childFragmentManager
        var backStackCount = fragmentManager.backStackEntryCount
        val mainActivity = activity as MainMaterialActivity
        // Queues pops until only the first entry is left. Unlike onBackPressed, it does not touch
        // the back timer, the delegate or the finished-order logic.
        while (backStackCount > 1) {
            fragmentManager.popBackStack()
            backStackCount--
        }
        if (mDrawerToggle != null) mDrawerToggle!!.isDrawerIndicatorEnabled = true
        val imm =
            mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocus = mainActivity.currentFocus
        if (currentFocus != null) imm.hideSoftInputFromWindow(
            currentFocus.windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }

    fun onTouchEvent(ev: MotionEvent) {
        // Touches go to both the orders list and history whenever they are referenced, even when
        // they are not on screen.
        if (ordersListFragment != null) ordersListFragment!!.onTouchEvent(ev)
        if (historyFragment != null) historyFragment!!.onTouchEvent(ev)
    }

    /**
     * These two callbacks are accepted and ignored here.
     */
    override fun onDistanceError(type: Int, message: String?) {}
    override fun onUpdateAvailable(version: String?) {}

	companion object {
		/**
		 * Keys for the shown current order in saved state. onSaveInstanceState writes the same
		 * strings as literals.
		 */
		const val CURRENT_ORDER_SHOWN = "CurrentOrderShown"
		const val CURRENT_ORDER_ID = "CurrentOrderId"
	}
}
