/*
 * Runs the login screen: it fills the login, password and server-address fields from the host
 * activity's `sPref`, checks and saves them, then calls `tryAuthorize()` on the activity.
 * Afterwards it follows the connection through `onServerMessage`, showing progress or errors in
 * the status card. It also keeps the login button disabled until fine-location permission is
 * granted. `login` resets `isAuthComplete` and `isAuthError` before each try, and `stopConnection`
 * sets `isAuthComplete`, after which incoming messages are ignored. `statusMessageIsShown` stops
 * the location-permission display from overwriting a connection status that is on screen.
 */
package ru.talmefen.tadriver.nonmarket

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import ru.talmefen.tadriver.nonmarket.databinding.LoginBinding
import java.util.regex.Pattern

class LoginFragment : Fragment() {
    /**
     * The binding is inflated only while this is null, so it survives repeated `onCreateView`
     * calls; `onDestroy` clears it, and `binding` throws if used after that.
     */
    private var _binding: LoginBinding? = null
    private val binding get() = _binding!!
    /**
     * Holds the addresses reported as disconnected during the current try; `login` clears it, and
     * `MSG_DISCONNECTED` compares it with the saved address list.
     */
    private var usedAddresses = ArrayList<String>()
    private var isAuthComplete = false
    /**
     * Once set by `MSG_AUTH_ERROR`, later disconnects of the same try are ignored, so the
     * authorization error text stays on screen.
     */
    private var isAuthError = false

    /**
     * Records that the system permission dialog has already been launched; a later denial without
     * rationale then counts as permanent rather than first-time.
     */
    private var askedForLocation = false
    /**
     * While true, `showLocation` returns at once, so the permission message cannot replace a
     * connection status.
     */
    private var statusMessageIsShown = false

    private var locationPermissionResult = LocationPermissionResult.UNKNOWN

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (_binding == null) {
            _binding = LoginBinding.inflate(inflater, container, false)
        }
        binding.loginButton.setOnClickListener { login() }
        binding.savePassword.setOnClickListener { saveLogin() }
        binding.bRestorePassword.setOnClickListener(restorePassword)
        val activity = activity as MainMaterialActivity
        val sp_login: String? = activity.sPref.getString(LOGIN, "")
        // `trim { it <= ' ' }` drops spaces and control characters at both ends.
        binding.Login.setText(sp_login?.trim { it <= ' ' })
        // The save-password flag is stored as the string "1" or "0", not as a boolean.
        if (activity.sPref.getString(SAVE_PSW, "") == "1") {
            binding.savePassword.isChecked = true
            binding.Password.setText(activity.sPref.getString(PASSWORD, ""))
        }
        if (activity.inKioskMode) {
            binding.bExitKioskMode.visibility = View.VISIBLE
            binding.bExitKioskMode.setOnClickListener {
                val mIntent = Intent("ru.talmefen.kioskmode.DISABLE")
                activity.sendBroadcast(mIntent)
                activity.finish()
            }
        }
        // If the first saved address is non-empty, the field shows a placeholder instead of the
        // real address. The listeners below clear the placeholder on focus or touch and restore it
        // on blur if the field was left empty. `login` and `saveLogin` treat the placeholder as
        // "keep the saved address".
        val addrs = CommonFunctions.LoadIPFromSPrefs(activity.sPref)
        if (addrs.size > 0 && addrs[0].isNotEmpty()) {
            binding.ip1Str.setText(getString(R.string.ip_address_is_hidden))
        }
        binding.ip1Str.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (binding.ip1Str.text.toString() == resources.getString(R.string.ip_address_is_hidden)) {
                    binding.ip1Str.setText("")
                }
            } else {
                if (binding.ip1Str.text.toString() == "" && addrs.size > 0 && addrs[0].isNotEmpty()) {
                    binding.ip1Str.setText(resources.getString(R.string.ip_address_is_hidden))
                }
            }
        }
        binding.ip1Str.setOnTouchListener { _, _ ->
            if (binding.ip1Str.text.toString() == resources.getString(R.string.ip_address_is_hidden)) {
                binding.ip1Str.setText("")
            }
            // Returning false lets the touch still reach the field, so focus and the cursor behave
            // normally.
            false
        }
        try {
            val ai = if (Build.VERSION.SDK_INT >= 33) {
                activity.packageManager.getApplicationInfo(
                    activity.packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                activity.packageManager.getApplicationInfo(
                    activity.packageName,
                    PackageManager.GET_META_DATA
                )
            }
            // The boolean meta-data flag picks the version suffix: with `play_market_mode` false
            // and a version code of 57, the label reads "v.57β".
            val market = ai.metaData.getBoolean("play_market_mode")
            val beta = if (market) ("") else ("β")
            val pInfo = if (Build.VERSION.SDK_INT >= 33) {
                activity.packageManager.getPackageInfo(
                    activity.packageName,
                    PackageManager.PackageInfoFlags.of(0L)
                )
            } else {
                @Suppress("DEPRECATION")
                activity.packageManager.getPackageInfo(activity.packageName, 0)
            }
            // `longVersionCode` exists only from API 28; older devices use the int `versionCode`.
            val ver = if (Build.VERSION.SDK_INT >= 28) ("${pInfo.longVersionCode}") else ("${pInfo.versionCode}")
            binding.tvVersion.text = String.format("v.%s%s", ver, beta)
        } catch (e: PackageManager.NameNotFoundException) {
            binding.tvVersion.visibility = View.GONE
        }
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        val activity = activity as MainMaterialActivity
        // Until the agreement flag is stored, a non-cancelable dialog is shown. Declining finishes
        // the activity, and the permission check runs only after acceptance or when it was
        // accepted before.
        val isAgreementAccepted = activity.sPref.getBoolean("isAgreementAccepted3", false)
        if (!isAgreementAccepted) {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.agreement_title)
                .setMessage(HtmlCompat.fromHtml(getString(R.string.agreement), HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setNegativeButton(R.string.decline) { _, _ ->
                    activity.finish()
                }
                .setPositiveButton(R.string.accept) { _, _ ->
                    val editor = activity.sPref.edit()
                    editor.putBoolean("isAgreementAccepted3", true)
                    editor.apply()

                    checkLocationPermissions()
                }
                .setCancelable(false)
                .create()
                .show()
        } else {
            checkLocationPermissions()
        }
    }

    /**
     * Registered as a property initializer so it exists before the fragment is created. A grant
     * sets ALLOW and leaves the views to the next `showLocation` call, such as in `onResume`. A
     * denial shows the rationale when the system asks for one; otherwise it becomes permanent if
     * we had already asked.
     */
    private val locationPermissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            locationPermissionResult = LocationPermissionResult.ALLOW
        } else {
            locationPermissionResult = LocationPermissionResult.DENY
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                showLocationPermissionRationale()
            } else if (askedForLocation) {
                locationPermissionResult = LocationPermissionResult.DENY_PERMANENTLY
            }
            showLocation()
        }
    }

    private fun askForLocationPermission() {
        locationPermissionRequest.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun showLocationPermissionRationale() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.allow_gps_title)
            .setMessage(R.string.allow_gps_message)
            .setPositiveButton(R.string.allow) { _, _ ->
                askForLocationPermission()
                // Set after launching, but it is only read when the result callback runs, so the
                // order does not affect that check.
                askedForLocation = true
            }
            .setNegativeButton(R.string.no) { _, _ ->
                requireActivity().finish()
            }
            .create()
            .show()
    }

    private fun showLocation() {
        if (statusMessageIsShown) {
            return
        }
        // UNKNOWN is only the initial value and leaves the views untouched.
        when (locationPermissionResult) {
            LocationPermissionResult.ALLOW -> {
                binding.loginButton.isEnabled = true
                binding.LoginStatusCard.visibility = View.GONE
            }

            LocationPermissionResult.DENY -> {
                binding.loginButton.isEnabled = false
                binding.LoginStatusCard.visibility = View.VISIBLE
                binding.LoginStatus.text = getString(R.string.gps_permission_denied_message)
                // While simply denied, tapping the status text launches the system permission
                // request again.
                binding.LoginStatus.setOnClickListener {
                    locationPermissionRequest.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }
                binding.pbStatus.visibility = View.GONE
            }

            LocationPermissionResult.DENY_PERMANENTLY -> {
                binding.loginButton.isEnabled = false
                binding.LoginStatusCard.visibility = View.VISIBLE
                binding.LoginStatus.text = getString(R.string.gps_permission_denied_message)
                // After a permanent denial the system dialog will not appear, so tapping offers to
                // open this app's details page in system settings, addressed by a "package" URI.
                binding.LoginStatus.setOnClickListener {
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.allow_gps_title)
                        .setMessage(R.string.allow_gps_disabled_permanently)
                        .setPositiveButton(R.string.open_settings) { _, _ ->
                            val intent =
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            val uri = Uri.fromParts(
                                "package",
                                requireActivity().packageName,
                                null
                            )
                            intent.data = uri
                            startActivity(intent)
                        }
                        .setNeutralButton(R.string.close, null)
                        .create()
                        .show()
                }
                binding.pbStatus.visibility = View.GONE
            }

            LocationPermissionResult.UNKNOWN -> {
            }
        }
    }

    private fun checkLocationPermissions() {
        // Besides returning a state, `getLocationPermissions` may show the rationale or launch the
        // system request as a side effect.
        locationPermissionResult = getLocationPermissions()
        showLocation()
    }

    /**
     * Checks in order: granted gives ALLOW; a rationale request shows the dialog and gives DENY;
     * if not yet asked, it launches the request and gives DENY; otherwise DENY_PERMANENTLY.
     * Example: on first run, not granted, no rationale and `askedForLocation` false, it launches
     * the request and returns DENY.
     */
    private fun getLocationPermissions(): LocationPermissionResult {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return LocationPermissionResult.ALLOW
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Additional rationale should be displayed
                showLocationPermissionRationale()
                return LocationPermissionResult.DENY
            }
            if (!askedForLocation) {
                locationPermissionRequest.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                askedForLocation = true
                return LocationPermissionResult.DENY
            }
        }
        return LocationPermissionResult.DENY_PERMANENTLY
    }

    override fun onResume() {
        super.onResume()
        // `setDecorFitsSystemWindows` exists only from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity?.window?.setDecorFitsSystemWindows(true)
        }
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // Re-applies the last stored permission result to the views; the permission itself is not
        // queried again here.
        showLocation()
    }

    private val restorePassword =
        View.OnClickListener { (activity as MainMaterialActivity).switchMode(MainMaterialActivity.CurrentMode.GET_PASSWORD) }

    /**
     * All three fields are checked before returning, so every error shows at once. The address
     * passes if it matches the IP pattern, the domain pattern, or equals the placeholder.
     */
    fun login() {
        usedAddresses.clear()
        val login = binding.Login.text.toString()
        val password = binding.Password.text.toString()
        var failed = false
        val ip1Str = binding.ip1Str.text.toString().trim { it <= ' ' }
        val ipAddrPattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(:\\d{1,5})?")
        val domainPattern = Pattern.compile("([a-zA-Z0-9\\-_]+\\.)+([a-zA-Z]{2,4})(:\\d{1,5})?")
        if (!ipAddrPattern.matcher(ip1Str).matches() && !domainPattern.matcher(ip1Str)
                .matches() && ip1Str != getString(R.string.ip_address_is_hidden)
        ) {
            binding.tilIp1Str.error = getText(R.string.main_ip_doesnt_match)
            failed = true
        } else {
            binding.tilIp1Str.error = null
        }
        if (login == "") {
            binding.inputLayoutLogin.error = getString(R.string.no_login_error)
            failed = true
        } else {
            binding.inputLayoutLogin.error = null
        }
        if (password == "") {
            binding.inputLayoutPassword.error = getString(R.string.no_password_error)
            failed = true
        } else {
            binding.inputLayoutPassword.error = null
        }
        // Saves before authorizing so the activity reads the new values. The two flags are reset
        // so `onServerMessage` handles the new try.
        if (!failed) {
            val activity = activity as MainMaterialActivity
            saveLogin()
            isAuthComplete = false
            isAuthError = false
            activity.tryAuthorize()
        }
    }

    /**
     * Also runs when the save-password checkbox is tapped. The password is written in every case;
     * `SAVE_PSW` only decides whether `onCreateView` refills it.
     */
    private fun saveLogin() {
        val activity = activity as MainMaterialActivity
        val oldIP0 = activity.sPref.getString(IP0, "")
        val oldLogin = activity.sPref.getString(LOGIN, "")
        val oldPassword = activity.sPref.getString(PASSWORD, "")
        var ip1Str = binding.ip1Str.text.toString().trim { it <= ' ' }
        // The placeholder becomes empty, which the checks below treat as "address unchanged".
        if (ip1Str == getString(R.string.ip_address_is_hidden)) {
            ip1Str = ""
        }
        val newLogin = binding.Login.text.toString()
        val newPassword = binding.Password.text.toString()
        val editor = activity.sPref.edit()
        editor.putString(PASSWORD, newPassword)
        editor.putString(SAVE_PSW, if (binding.savePassword.isChecked) ("1") else ("0"))
        editor.putString(LOGIN, newLogin)
        // A new non-empty address replaces ip0 and clears ip1. A background thread then deletes
        // the Firebase installation and requests a messaging token.
        if (oldIP0 != ip1Str && ip1Str.isNotEmpty()) {
            editor.putString("ip0", ip1Str)
            editor.putString("ip1", "")
            Thread {
                FirebaseInstallations.getInstance().delete()
                FirebaseMessaging.getInstance().token
                Log.d("TADRIVER", "Firebase login invalidated. New requested")
            }.start()
        }
        // Any change of login, password or address clears the success flag; only `MSG_ONLINE` sets
        // it again.
        if (oldLogin != newLogin || oldPassword != newPassword || (ip1Str.isNotEmpty() && oldIP0 != ip1Str)) {
            editor.putBoolean(LOGIN_SUCCESSFUL, false)
        }
        editor.apply()
    }

    /**
     * Error text is red; otherwise the colour depends on whether `selected_schema` is 0. Setting
     * `statusMessageIsShown` blocks `showLocation` until `hideStatusMessage` runs.
     */
    fun showStatusMessage(message: String, isError: Boolean, withProgress: Boolean) {
        binding.LoginStatusCard.visibility = View.VISIBLE
        binding.LoginStatus.text = message
        if (withProgress) {
            binding.pbStatus.visibility = View.VISIBLE
        } else {
            binding.pbStatus.visibility = View.GONE
        }
        val color = if (isError) {
            Color.RED
        } else {
            val activity = activity as MainMaterialActivity
            if (activity.selected_schema == 0) {
                Color.parseColor("#444444")
            } else {
                Color.parseColor("#cccccc")
            }
        }
        binding.LoginStatus.setTextColor(color)
        statusMessageIsShown = true
    }

    private fun hideStatusMessage() {
        binding.LoginStatusCard.visibility = View.GONE
        statusMessageIsShown = false
    }

    fun onServerMessage(type: Int, msg: Any?) {
        // After `stopConnection` has run for this try, every message is dropped until `login`
        // resets the flag.
        if (isAuthComplete)
            return
        when (type) {
            ConnectionThread.MSG_DISCONNECTED -> {
                // Once an authorization error has been shown, connection failures of that try are
                // no longer counted, so that error text stays on screen.
                if (isAuthError)
                    return
                // A null address is recorded as an empty string.
                usedAddresses.add(msg as String? ?: "")
                val activity = activity as MainMaterialActivity
                val addresses = CommonFunctions.LoadIPFromSPrefs(activity.sPref)
                // The error appears only when both lists hold the same addresses, that is, when
                // every saved address has failed. Example: saved [a, b]; after a fails, used is
                // [a] and lacks b, so nothing shows; after b fails, both checks pass and the
                // connection is stopped.
                if (addresses.containsAll(usedAddresses)) {
                    if (usedAddresses.containsAll(addresses)) {
                        val errorText = getString(R.string.connection_error)
                        showStatusMessage(errorText, isError = true, withProgress = false)
                        stopConnection()
                    }
                }
            }
            ConnectionThread.MSG_CONNECTION_1 -> {
                // The count arrives zero-based and is shown one-based, so 0 is displayed as "(1)".
                val retry_count = msg as Int + 1
                showStatusMessage(getString(R.string.connecting_to_server2) + " (" + retry_count + ")", isError = false, withProgress = true)
            }
            ConnectionThread.MSG_AUTH_ERROR -> {
                var errorText = msg as String?
                // Если с сервера прислали пустое сообщение, выдаем стандартное
                if (errorText == null || errorText.trim { it <= ' ' }.isEmpty())
                    errorText = getString(R.string.authorization_error)
                // After the fallback above `errorText` cannot be null, so `!!` does not throw
                // here.
                showStatusMessage(errorText!!, isError = true, withProgress = false)
                isAuthError = true
                stopConnection()
            }
            // On success the status card is hidden, the success flag is stored and the activity is
            // told; `isAuthComplete` is not set here.
            ConnectionThread.MSG_ONLINE -> {
                hideStatusMessage()
                val activity = activity as MainMaterialActivity
                val editor = activity.sPref.edit()
                editor.putBoolean(LOGIN_SUCCESSFUL, true)
                editor.apply()
                activity.setAuthorized()
            }
        }
    }

    /**
     * Setting `isAuthComplete` first makes later messages from the connection be ignored. The
     * service is stopped only if the activity currently holds a reference to it.
     */
    private fun stopConnection() {
        isAuthComplete = true
        val activity = activity as MainMaterialActivity
        val service = activity.talmefenService
        if (service != null) {
            service.stopConnection()
            activity.stopService(activity.serviceIntent)
        }
    }

    /**
     * UNKNOWN is the state before any check; DENY means a request can still be made, while
     * DENY_PERMANENTLY sends the user to system settings.
     */
    enum class LocationPermissionResult {
        UNKNOWN,
        ALLOW,
        DENY,
        DENY_PERMANENTLY
    }

    companion object {
        const val STACK_NAME = "LoginFragment"

        /**
         * Keys in the activity's `sPref`; `login` and `saveLogin` write them, and `onCreateView`
         * reads them back.
         */
        const val LOGIN = "login"
        const val PASSWORD = "password"
        const val SAVE_PSW = "save_password"
        const val IP0 = "ip0"
        const val IP1 = "ip1"
        const val LOGIN_SUCCESSFUL = "login_successful"
    }
}
