package ru.talmefen.tadriver.nonmarket

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import java.util.Locale

class MainFragment : Fragment(), TalmefenService.TalmefenServiceCallbacks {
    private var photoFragment: Photo_Fragment? = null
    private var ratingFragment: Rating_Fragment? = null
    private var htmlFragment: HTMLFragment? = null
    private var settingsFragment: Settings_Fragment? = null
    private var historyFragment: HistoryFragment? = null
    private var feedbackFragment: Feedback_Fragment? = null
    private var leaveFeedbackFragment: LeaveFeedbackFragment? = null
    private var mDrawerToggle: ActionBarDrawerToggle? = null
    private var ordersListFragment: OrdersList_Fragment? = null
    private val handler = Handler(Looper.getMainLooper())

    companion object

    /**
     * Shows at most one prompt per call: runtime permissions first, then the external taxometer
     * dialog only if nothing was requested.
     */
    private fun checkPermissions(act: MainMaterialActivity) {
        // Set to true whenever a permission request or dialog is shown here, so the delayed alarm
        // manual does not open on top of it.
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

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_DENIED
            ) {
                perrmissionList.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        if (perrmissionList.size > 0) {
            havePermissions = true
            // Request code 9 is the value the permission result callback receives.
            ActivityCompat.requestPermissions(
                act,
                perrmissionList.toTypedArray(),
                9
            )
        } else
        {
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

        // Runs 2000 ms later and reads havePermissions as it was set above; if the service is not
        // bound by then, nothing is shown.
        handler.postDelayed({
            val talmefenService: TalmefenService = act.talmefenService ?: return@postDelayed

            val order = talmefenService.currentOrder
            // The manual opens only when no prompt was shown, there is no current order, the alarm
            // is enabled and the "alarm_manual_shown3" flag is not set.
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

        // The countdown thread is stopped and dropped on pause.
        if (backTimer != null) {
            backTimer!!.interrupt()
            backTimer = null
        }
    }

    @SuppressLint("NewApi")
    override fun onResume() {
        super.onResume()

        binding.drawerLayout.closeDrawer(GravityCompat.START)

        // setDecorFitsSystemWindows exists only from API 30, which is why NewApi is suppressed on
        // this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (activity != null) {
                if (activity!!.window != null) {
                    activity!!.window.setDecorFitsSystemWindows(false)
                }
            }
        }
        if (activity != null) {
            if (activity!!.window != null) {
                activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
        }
        if (activity is MainMaterialActivity) {
            (activity as MainMaterialActivity?)!!.hideKeyboard()
        }
        // If the service is already bound, onServiceConnected runs again so the screen picks up
        // its current state on every resume.
        val act = activity
        if (act is MainMaterialActivity) {
            val talmefenService = act.talmefenService
            if (talmefenService != null) onServiceConnected(talmefenService)
        }


        for (fragment in childFragmentManager.fragments) {
            fragmentResumed(fragment)
        }
    }

    private fun initDrawerToggle(act: MainMaterialActivity) {
        mDrawerToggle = MainDrawerToggle(
            act, this, binding.drawerLayout,
            binding.headView.tbMain
        )
        mDrawerToggle!!.setToolbarNavigationClickListener {
            act.onBackPressedDispatcher.onBackPressed()
        }

        // More than one back stack entry means a secondary screen sits above the main one, so the
        // hamburger indicator is hidden.
        if (childFragmentManager.backStackEntryCount > 1) mDrawerToggle?.setDrawerIndicatorEnabled(
            false
        )

    }


    fun updateRating() {
        val rating: Float = (activity as MainMaterialActivity).sPref.getFloat("Rating", 0.0f)
        // Example: 4.0 gives "4.00" and ends up as "4", while 4.5 stays "4.50". Both separators
        // are stripped because the default locale may use a comma.
        var strRating = String.format(Locale.getDefault(), "%.2f", rating)
        strRating = strRating.replace(".00", "").replace(",00", "") // раз незачем выводить дробную часть, сразу  её и удалим
        binding.driverInfo.tvRating.text = strRating
    }


    fun showChatFragment() {
        if (chatFragment == null) chatFragment =
            Chat_Fragment() else if (chatFragment!!.isAdded) return
        mDrawerToggle?.setDrawerIndicatorEnabled(false)

        // clear backstack if not main exists
        val fm = childFragmentManager
        // Keeps the stack at main plus one screen. The pop is queued before the new transaction
        // and runs first.
        if (fm.backStackEntryCount > 1) fm.popBackStack()


        val ft = fm.beginTransaction()
        ft.replace(R.id.frameMain, chatFragment!!).addToBackStack("Chat").commit()
    }

    private var chatFragment: Chat_Fragment? = null


    var rechargeAccountFragment: RechargeAccountFragment? = null
    private fun showRechargeAccountFragment(companyInfo: String, currency: String, commission: Float, paymentCards: ArrayList<PaymentCardInfo>, canRemoveCard: Boolean, needReceiptEmail: Boolean) {
        // An existing instance gets fresh data before the isAdded check, so an already visible
        // screen is updated in place.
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
    private fun showWithdrawMoneyFragment(provider: PayoutProvider, balance: Float) {
        // As with recharge, new data reaches the existing instance even when it is already shown.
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
        if (htmlFragment == null) htmlFragment = HTMLFragment.create(url, closeURL, backToMain) else {
            htmlFragment!!.changeURL(act, url, closeURL, backToMain)
            if (htmlFragment!!.isAdded) return
        }
        // Nothing is popped here, so this screen can stack over any other, and back returns to it.
        mDrawerToggle?.setDrawerIndicatorEnabled(false)


        // added on top of the current fragment instead of replacing it
        val ft = childFragmentManager.beginTransaction()
        ft.add(R.id.frameMain, htmlFragment!!).addToBackStack("HTML_FRAGMENT").commit()
    }

    private fun showRatingFragment() {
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
        // The history screen locks the activity to portrait.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // A new instance is created on every call, unlike the other screens, which reuse theirs.
        historyFragment = HistoryFragment()

        mDrawerToggle?.setDrawerIndicatorEnabled(false)


        // clear backstack if not main exists
        val fm = childFragmentManager
        if (fm.backStackEntryCount > 1) fm.popBackStack()


        val ft = fm.beginTransaction()
        ft.replace(R.id.frameMain, historyFragment!!).addToBackStack("History").commit()
    }


    private var backTimer: CountdownToZeroThread? = null

    private fun showSettingsFragment() {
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
        if (leaveFeedbackFragment == null) leaveFeedbackFragment =
            LeaveFeedbackFragment() else if (leaveFeedbackFragment!!.isAdded) return

        // Neither pops the stack nor changes the drawer indicator, so the current screen stays
        // beneath it.
        val ft = childFragmentManager.beginTransaction()
        ft.replace(R.id.frameMain, leaveFeedbackFragment!!).addToBackStack("LeaveFeedbackFragment").commit()
    }

    fun showPhotoFragment() {
        // A fresh photo screen is created unless one is already attached.
        if (photoFragment != null && photoFragment!!.isAdded) return

        photoFragment = Photo_Fragment()
        ordersListFragment?.let { ordersListFragment = null }
        // The photo screen acts as a root, so the drawer indicator is shown and one entry is
        // always popped.
        mDrawerToggle?.setDrawerIndicatorEnabled(true)

        val fm = childFragmentManager
        fm.popBackStack()


        val ft = fm.beginTransaction()

        ft.replace(R.id.frameMain, photoFragment!!).addToBackStack(Photo_Fragment.STACK_NAME).commit()
    }

    fun closePhoto() {
        val autService = (activity as MainMaterialActivity).talmefenService
        autService?.needToStartPhotoActivity =
            false // чтобы заново не открывалось принудительно.

        ordersListFragment = OrdersList_Fragment()
        val fm = childFragmentManager
        fm.popBackStack()
        val ft = fm.beginTransaction()
        // Not added to the back stack, so back does not return to the photo screen from the orders
        // list.
        ft.replace(R.id.frameMain, ordersListFragment!!).commit()
    }

}
