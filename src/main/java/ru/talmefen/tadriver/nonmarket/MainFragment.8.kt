package ru.talmefen.tadriver.nonmarket

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment

class MainFragment : Fragment(), TalmefenService.TalmefenServiceCallbacks {
    private val handler = Handler(Looper.getMainLooper())
    private var backTimer: CountdownToZeroThread? = null
    private var ordersListFragment: OrdersList_Fragment? = null
    private var historyFragment: HistoryFragment? = null
    private var currentOrderFragment: CurrentOrder_Fragment? = null
    private var currentOrdersList: MainMaterialActivity.OrdersListInterface? = null
    private var mDrawerToggle: ActionBarDrawerToggle? = null
    /**
     * Order matters: an open drawer is closed first, then a stack deeper than one entry is popped.
     * Otherwise the activity finishes only when the stack is empty or its root is the photo
     * screen, so a single other root entry makes Back do nothing.
     */
    fun onBackPressed() {
        val fragmentManager = childFragmentManager
        val backStackCount = fragmentManager.backStackEntryCount
        val mainActivity = activity as MainMaterialActivity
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
            // Read the top entry's name before popping, since the switch below depends on which
            // screen is being left.
            var curFragmentName =
                fragmentManager.getBackStackEntryAt(backStackCount - 1).name
            // A null name becomes empty so it matches no branch.
            if (curFragmentName == null) curFragmentName = ""
            fragmentManager.popBackStack()
            // Stop the countdown so it cannot act after its screen is gone.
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
                        if (service.finishedOrder != null) {
                            // Reminding about the next order takes priority over update prompts
                            var remindedNext = false
                            // Only the first matching order triggers a reminder, and then no
                            // update prompt is shown.
                            for (ord in service.currentOrders) {
                                if (ord.status > 0 && ord.order_time == 0L) {
                                    service.sayRemindNextOrder()
                                    remindedNext = true
                                    break
                                }
                            }
                            if (!remindedNext) {
                                if (service.playMarketMode) {
                                    if (mainActivity.updateStatus != CheckUpdateGooglePlay.UpdateStatus.NONE) if (mainActivity.updateStatus === CheckUpdateGooglePlay.UpdateStatus.DOWNLOADED) mainActivity.updateDownloaded(
                                        ""
                                    ) else mainActivity.updateChecker.requestUpdate(
                                        mainActivity,
                                        11
                                    )
                                } else {
                                    val curVersion = service.updateVersion!!
                                    if (curVersion.isNotEmpty()) mainActivity.updateDownloaded(
                                        curVersion
                                    )
                                }
                            }
                        }
                        // Cleared even when no prompt was shown, so prompts follow a finished
                        // order only once.
                        service.finishedOrder = null
                    }
                    currentOrdersList = ordersListFragment
                }
                "History" -> requireActivity().requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            // This entry becomes visible after the pop. It is read only when more than two entries
            // exist, so the root never triggers a refresh.
            val beforeFragName =
                if (backStackCount > 2) fragmentManager.getBackStackEntryAt(backStackCount - 2).name else null
            when (beforeFragName) {
                "WITHDRAW_MONEY_FRAGMENT" -> {
                    val service = mainActivity.talmefenService
                    service?.sendMessage("get_payout_options")
                }
                "RECHARGE_ACCOUNT_FRAGMENT" -> rechargeAccount()
            }
            // popBackStack is queued, so this count still includes the entry being popped; at most
            // 2 means one remains.
            if (fragmentManager.backStackEntryCount <= 2) {
                if (mDrawerToggle != null) mDrawerToggle!!.isDrawerIndicatorEnabled = true
                // Runs 500 ms later on the main thread, after the pop has taken effect.
                handler.postDelayed({ checkForLeaveFeedback() }, 500)
            }
        } else if (backStackCount == 0 || fragmentManager.getBackStackEntryAt(0).name == Photo_Fragment.STACK_NAME) activity?.finish()
    }

    fun backToMainFragment() {
        val fragmentManager = childFragmentManager
        var backStackCount = fragmentManager.backStackEntryCount
        val mainActivity = activity as MainMaterialActivity
        // Counted locally because queued pops do not lower backStackEntryCount until they execute.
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
        if (ordersListFragment != null) ordersListFragment!!.onTouchEvent(ev)
        if (historyFragment != null) historyFragment!!.onTouchEvent(ev)
    }

    override fun onDistanceError(type: Int, message: String?) {}
    override fun onUpdateAvailable(version: String?) {}

    companion object
}
