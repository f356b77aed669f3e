/*
 * Recovers a driver's login and password by phone in four screens: the phone number and captcha,
 * the SMS code, the choice of account, and the resulting credentials. Each screen is a group of
 * views shown or hidden by a switchToStage method, and currentStage records which screen is
 * active. Every server step runs on its own worker thread in a fixed order: captcha, then SMS
 * request, then code check, then account info. Each step takes the session cookie that the step
 * before it stored in savedSessionCookie. The send time, phone, message type and cookie are
 * written to the host activity's sPref so that a recreated fragment can reopen the code screen.
 * The stage and the account list are kept in the instance state Bundle.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle

import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

import ru.talmefen.tadriver.nonmarket.GetAccountInfoThread.AccountInfo
import ru.talmefen.tadriver.nonmarket.GetAccountInfoThread.GetAccountInfoThreadCallback
import ru.talmefen.tadriver.nonmarket.SendSMSCodeThread.DriverAccount
import ru.talmefen.tadriver.nonmarket.databinding.GetPassLayoutBinding

/**
 * The host activity must be a MainMaterialActivity, because onCreateView casts it with a plain as,
 * which throws ClassCastException for any other host.
 */
class GetPasswordByPhoneFragment : Fragment() {
    companion object {
        /**
         * This key and the next three name entries in the instance state Bundle written by
         * onSaveInstanceState.
         */
        private const val CURRENT_STAGE = "currentStage"
        private const val ACCOUNTS_LIST = "accountsList"
        private const val NO_ACCOUNTS_SHOWN = "noAccountsShown"
        private const val NOTICE_SHOWN = "noticeShown"
        /**
         * This key is stored in sPref. Zero means no code is pending, and any other value makes a
         * fresh onCreateView open the code screen.
         */
        private const val LAST_SMS_SEND_TIME = "lastSMSSendTime"

        /**
         * These sPref keys hold what a successful SMS request returned, so switchToStageCode can
         * still show the phone and message type after the process restarts.
         */
        private const val GET_SMS_PHONE = "getSMSPhone"
        private const val GET_SMS_MSG_TYPE = "getSMSType"
        private const val GET_SMS_COOKIE = "getSMSCookie"

        /**
         * Seconds before the resend button is enabled. For example, if the SMS went out 12 seconds
         * ago, the timer is started with 18.
         */
        private const val SMS_DELAY = 30
        /**
         * When the code field reaches exactly this many characters, sendSMSCode runs on its own
         * without a button press.
         */
        private const val SMS_CODE_LENGTH = 5
    }

    /**
     * Set to null only in onDestroy. The binding getter below uses !!, so any callback that may
     * run after that point checks _binding first.
     */
    private var _binding: GetPassLayoutBinding? = null
    private val binding get() = _binding!!

    private var countDownTimer: CountDownTimer? = null
    /**
     * Receives the seconds remaining from CountDownTimer. At zero it hides the delay text and
     * enables resend, but it still writes the text for that final tick.
     */
    private var countDownTimerCallback: CountDownTimer.CountDownTimerCallback = CountDownTimer.CountDownTimerCallback { secondsLeft ->
        if (_binding == null) return@CountDownTimerCallback
        if (secondsLeft == 0) {
            // Обратный отсчёт завершён
            binding.tvResendDelay.visibility = View.GONE
            binding.bResendCode.isEnabled = true
        }
        binding.tvResendDelay.text = HtmlCompat.fromHtml(getString(R.string.change_timer_text, secondsLeft), HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Epoch milliseconds of the last successful SMS request. It is also read from sPref on each
     * onCreateView, and zero means no request is pending.
     */
    private var lastSMSSendTime: Long = 0
    private var savedPhone: String = ""
    private var savedMessageType: String = ""
    /**
     * Passed into every worker thread. It is updated after a captcha loads, after an SMS is sent
     * and after a code is accepted, so each request continues the same server session.
     */
    private var savedSessionCookie: String = ""
    /**
     * Null until the user taps an item in spAccounts. While it is null, the account info button
     * shows an error instead of making a request.
     */
    private var selectedAccount: DriverAccount? = null

    private var currentStage: STAGE = STAGE.PHONE
    /**
     * Kept so that onCapcha can read the cookie this thread ended up with.
     */
    private var getCaptchaThread: GetCapchaThread? = null
    /**
     * The worker thread started most recently. onStop interrupts it whatever step it belongs to.
     */
    private var runningThread: Thread? = null

    /**
     * Stops overlapping code checks. The SMS consent result sets the code field, which makes the
     * text watcher call sendSMSCode, and then calls sendSMSCode itself; the second call returns
     * because this flag is already true.
     */
    var isCodeChecking: Boolean = false


    /**
     * The raw values go into the Bundle as ints.
     */
    enum class STAGE(val raw: Int) {
        NONE(0),
        PHONE(1),
        CODE(2),
        ACCOUNTS(3),
        SUMMARY(4);

        companion object {
            /**
             * Unknown values map to NONE. For example, Bundle.getInt on a missing key returns 0,
             * which gives NONE, and onCreateView then shows no screen.
             */
            fun fromRaw(raw: Int): STAGE {
                return entries.find { it.raw == raw } ?: NONE
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The binding is reused when the view is rebuilt while the fragment still exists, because
        // it is cleared only in onDestroy.
        if (_binding == null)
            _binding = GetPassLayoutBinding.inflate(inflater, container, false)

        // Устанавливает курсор в конец поля ввода
        binding.etPhoneNumber.text?.run {
            // Moves the cursor to the end of any number already in the field, such as one kept
            // from an earlier view.
            binding.etPhoneNumber.setSelection(length)
        }

        // Разрешает нажатие на кнопку получения кода из СМС только если введена капча
        binding.etCaptcha.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A null or empty captcha keeps the request button disabled. updateCaptcha clears
                // the field, so each new captcha disables the button until the user types.
                binding.bGetSMSCode.isEnabled = (s != null && s.isNotEmpty())
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // По нажатию на кнопку пробуем получить код из СМС
        binding.bGetSMSCode.setOnClickListener { getSMSCode() }

        // По нажатию на кнопку обновляем капчу
        binding.bRefreshCaptcha.setOnClickListener { updateCaptcha() }

        // Событие на кнопке «Отправить» на виртуальной клавиатуре в поле капчи
        binding.etCaptcha.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {

                // Пробуем получить код из СМС
                if (v != null && v.text.toString() != "") {
                    // An empty field still consumes the Send action, by returning true, but does
                    // not start a request.
                    getSMSCode()
                }

                // Событие обработано
                true
            } else {
                // Событие не обработано
                false
            }
        }

        // Автоматически отправляет код на сервер, если длина введённого кода равна нужной
        binding.etSMSCode.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The length must be exactly five. A pasted six-character string does nothing
                // here, and the code can then only be sent by the consent flow or the retry
                // button.
                if (s != null && s.length == SMS_CODE_LENGTH) {
                    sendSMSCode()
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Кнопка повторной отправки кода: возврат к вводу номера
        binding.bResendCode.setOnClickListener { switchToStagePhone(false) }

        // Кнопка повторной проверки кода после ошибки сети
        binding.bSendCode.setOnClickListener { sendSMSCode() }

        // Событие нажатия на элемент списка
        binding.spAccounts.setOnItemClickListener { parent, _, position, _ ->
            selectedAccount = parent.getItemAtPosition(position) as? DriverAccount
        }

        // Кнопка получения данных выбранной учётной записи
        binding.bGetAccountInfo.setOnClickListener {
            // A null selection shows get_logins_choose as an error and leaves the screen as it is.
            selectedAccount?.let {
                getAccountInfo(it.server_id, it.id)
            } ?: run {
                val message = getString(R.string.get_logins_choose)
                showStatus(message, true, false)
            }
        }

        // This cast throws if the host activity is of another type.
        val activity = activity as MainMaterialActivity

        // Кнопка «Назад»
        binding.bBack.setOnClickListener { activity.returnToLogin("") }

        // Кнопка «Вернуться к вводу логина и пароля»
        binding.bReturn.setOnClickListener { activity.returnToLogin("") }

        // needAutoFillPhone opens the phone number picker only on a fresh start at the phone
        // screen. buildAccountsList and needShowLoginsNotice are set only when a Bundle is being
        // restored.
        var needAutoFillPhone = true
        var buildAccountsList = false
        var needShowLoginsNotice = false
        // These values are reread from sPref on every view creation, so a code request made before
        // the process was killed is picked up again.
        lastSMSSendTime = activity.sPref.getLong(LAST_SMS_SEND_TIME, 0)
        savedSessionCookie = activity.sPref.getString(GET_SMS_COOKIE, "") ?: ""
        savedPhone = activity.sPref.getString(GET_SMS_PHONE, "") ?: ""
        savedMessageType = activity.sPref.getString(GET_SMS_MSG_TYPE, "") ?: ""
        currentStage = STAGE.PHONE

        // A saved Bundle takes priority. Without one, a nonzero send time resumes the code screen,
        // and switchToStageCode falls back to the phone screen if the code has expired.
        if (savedInstanceState != null) {
            currentStage = STAGE.fromRaw(savedInstanceState.getInt(CURRENT_STAGE))
            buildAccountsList = true
            needAutoFillPhone = false
            needShowLoginsNotice = savedInstanceState.getBoolean(NOTICE_SHOWN, false)
        } else if (lastSMSSendTime != 0L) {
            currentStage = STAGE.CODE
            needAutoFillPhone = false
        }

        when (currentStage) {
            STAGE.NONE -> {}
            STAGE.PHONE -> switchToStagePhone(needAutoFillPhone)
            STAGE.CODE -> switchToStageCode()
            STAGE.ACCOUNTS -> {
                if (buildAccountsList) {
                    val accountsList = ArrayList<DriverAccount>()

                    // From Android 13 on, the typed getParcelableArrayList is used; older versions
                    // use the deprecated untyped form. A missing list leaves accountsList empty,
                    // which shows the no-accounts message.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        savedInstanceState?.getParcelableArrayList(ACCOUNTS_LIST, DriverAccount::class.java)?.let {
                            accountsList.addAll(it)
                        }
                    } else {
                        @Suppress("DEPRECATION")
                        savedInstanceState?.getParcelableArrayList<DriverAccount?>(ACCOUNTS_LIST)?.let {
                            accountsList.addAll(it)
                        }
                    }

                    switchToStageAccounts(accountsList, needShowLoginsNotice)
                }
            }
            // Reads the login and password that getAccountInfo wrote to sPref, with an empty
            // string if either is absent.
            STAGE.SUMMARY -> switchToStageSummary(activity.sPref.getString("login", "") ?: "", activity.sPref.getString("password", "") ?: "")
        }

        return binding.root
    }

    override fun onStart() {
        super.onStart()

        // Возобновляем обратный отсчёт, остановленный в onStop
        if (_binding != null && binding.llEnterCode.visibility == View.VISIBLE && countDownTimer?.isAlive != true && !binding.bResendCode.isEnabled) {
            // Restarts a countdown that onStop stopped. This happens only while the code screen is
            // visible, no timer is running and resend is still disabled. For example, an SMS sent
            // 10 seconds ago gives a new 20-second timer, and one sent 35 seconds ago enables
            // resend at once.
            val waitingTime = (System.currentTimeMillis() - lastSMSSendTime) / 1000
            if (waitingTime < SMS_DELAY) {
                countDownTimer = CountDownTimer((SMS_DELAY - waitingTime).toInt(), countDownTimerCallback).apply {
                    start()
                }
            } else {
                binding.tvResendDelay.visibility = View.GONE
                binding.bResendCode.isEnabled = true
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Registered in onResume and unregistered in onPause, so every registration is matched
        // while the fragment is in the foreground.
        val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        // Only senders that hold SmsRetriever.SEND_PERMISSION can deliver this broadcast. It has
        // to be exported because it comes from Google Play services, not from this app.
        ContextCompat.registerReceiver(requireActivity(), smsVerificationReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        // This must stay paired with the registration in onResume. Unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        requireActivity().unregisterReceiver(smsVerificationReceiver)
    }

    override fun onStop() {
        super.onStop()

        // Завершаем поток если он запущен
        if (runningThread != null) {
            // The thread is only interrupted; runningThread keeps its reference, and how the
            // thread reacts is up to the thread class.
            runningThread?.interrupt()
        }

        // Останавливаем обратный отсчёт если он запущен
        if (countDownTimer != null && countDownTimer!!.isAlive) {
            countDownTimer?.interrupt()
            // Clearing the timer lets onStart see that no timer is running and create a new one
            // from lastSMSSendTime.
            countDownTimer = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The binding is dropped here, not in onDestroyView, which is why onCreateView can reuse
        // it when the view is rebuilt.
        _binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(CURRENT_STAGE, currentStage.raw)
        // The notice's visibility is saved so that a restored accounts screen shows it again and
        // does not auto-select a single account.
        outState.putBoolean(NOTICE_SHOWN, (binding.tvGetLoginsNotice.visibility == View.VISIBLE))
        outState.putBoolean(NO_ACCOUNTS_SHOWN, (binding.tvNoAccountFound.visibility == View.VISIBLE))

        // Получаем список учётных записей
        val adapter = binding.spAccounts.adapter
        // Copies every DriverAccount from the spinner adapter and skips items of any other type.
        // Any exception is swallowed, in which case no list is saved and a restored accounts
        // screen shows the no-accounts message.
        if (adapter != null) {
            try {
                val accountsList = ArrayList<DriverAccount>()
                var i = 0
                val c = adapter.count
                while (i < c) {
                    (adapter.getItem(i) as? DriverAccount)?.let {
                        accountsList.add(it)
                    }
                    i++
                }

                // This Bundle entry is what onCreateView reads back when it rebuilds the accounts
                // screen.
                outState.putParcelableArrayList(ACCOUNTS_LIST, accountsList)
            } catch (_: Exception) {}
        }

        super.onSaveInstanceState(outState)
    }

    /**
     * Показывает статусную плашку и устанавливает в ней текст
     */
    private fun showStatus(message: String, isError: Boolean, showProgress: Boolean) {
        // Callers show the progress spinner while a request is in flight and hide it for errors.
        // Error text uses the theme's colorError, and other text uses colorOnSurface.
        binding.cvStatus.visibility = View.VISIBLE
        binding.statusText.text = message

        if (showProgress) {
            binding.statusProgress.visibility = View.VISIBLE
        } else {
            binding.statusProgress.visibility = View.GONE
        }

        // The colors come from theme attributes, so they follow the current theme instead of using
        // fixed values.
        binding.statusText.setTextColor(
            if (isError) requireContext().getColorFromAttr(R.attr.colorError)
            else requireContext().getColorFromAttr(R.attr.colorOnSurface)
        )
    }

    private fun hideStatus() {
        binding.cvStatus.visibility = View.GONE
    }

    /**
     * Получает свежую капчу с сервера
     */
    private fun updateCaptcha() {
        // The request button and captcha field stay disabled until the new image arrives. The
        // field is cleared so that an answer to the old captcha cannot be sent.
        binding.bGetSMSCode.isEnabled = false
        binding.etCaptcha.apply {
            isEnabled = false
            setText("")
        }

        val callback = object: GetCapchaThread.GetCapchaThreadCallback {
            override fun onError(error: Int) {
                // Views are changed only while the fragment is at least STARTED. A result that
                // arrives after that is dropped, but runningThread is still cleared.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    val activity = activity as? MainMaterialActivity ?: return
                    Toast.makeText(activity.applicationContext, R.string.get_capcha_error, Toast.LENGTH_LONG).show()
                    binding.ivCaptcha.setImageDrawable(null)
                    binding.pbGetCapcha.visibility = View.GONE
                    binding.ivCaptcha.visibility = View.VISIBLE
                }
                runningThread = null
            }

            override fun onCapcha(capcha: Bitmap) {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    binding.ivCaptcha.setImageBitmap(capcha)
                    binding.pbGetCapcha.visibility = View.GONE
                    binding.ivCaptcha.visibility = View.VISIBLE
                    binding.etCaptcha.isEnabled = true

                    runningThread = null

                    // Сохраняем цепочку куки
                    getCaptchaThread?.cookie?.run {
                        // The cookie the captcha request produced becomes the session that the
                        // following SMS request must use.
                        savedSessionCookie = this
                    }
                }
            }
        }

        // The current cookie is passed in, so a refreshed captcha stays in the same server
        // session.
        getCaptchaThread = GetCapchaThread(savedSessionCookie, callback)
        getCaptchaThread?.start()

        runningThread = getCaptchaThread
    }

    private fun autoFillPhoneNumber() {
        // Uses the Google Identity phone number hint. If the request succeeds, the picker is
        // launched and its result goes to phoneNumberHintIntentResultLauncher. If it fails,
        // nothing happens and the user types the number.
        val request: GetPhoneNumberHintIntentRequest = GetPhoneNumberHintIntentRequest.builder().build()
        Identity.getSignInClient(requireActivity())
            .getPhoneNumberHintIntent(request)
            .addOnSuccessListener { result ->
                val intentSender = result.intentSender
                // The number the user chooses comes back through
                // phoneNumberHintIntentResultLauncher, not here.
                phoneNumberHintIntentResultLauncher.launch(IntentSenderRequest.Builder(intentSender).build())
            }
            .addOnFailureListener {
                // Намеренно пусто
            }
    }

    /**
     * Выполняет проверку введённых данных и вызывает GetSMSCodeThread
     */
    private fun getSMSCode() {
        // If the fragment is no longer attached to a MainMaterialActivity, the request is not
        // made.
        val activity = activity as? MainMaterialActivity ?: return

        // Прячем клавиатуру
        activity.hideKeyboard()

        // A null Editable becomes an empty string, which matches no prefix below and is reported
        // as a phone number error.
        val phoneNumberText = binding.etPhoneNumber.text?.toString() ?: ""

        // Сбрасываем ошибку поля номера телефона
        binding.tilPhoneNumber.error = null

        // Проверяем корректность номера телефона
        val phoneNumber: Phonenumber.PhoneNumber
        val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()
        var e164 = ""

        try {
            // The first character decides how the number is parsed. A number starting with + or 8
            // is parsed with RU as the default region. A number starting with 9 gets +7 added, so
            // 9001234567 becomes +79001234567. Any other start, including 7 with no plus sign, is
            // rejected.
            if (phoneNumberText.startsWith("+") || phoneNumberText.startsWith("8")) {
                // Разбираем номер, по умолчанию считая его российским
                phoneNumber = phoneUtil.parse(phoneNumberText, "RU")
            } else if (phoneNumberText.startsWith("9")) {
                // Добавляем код страны к отсутствующему
                phoneNumber = phoneUtil.parse("+7$phoneNumberText", "RU")
            } else {
                // Ошибка формата номера телефона
                binding.tilPhoneNumber.error = getString(R.string.phone_number_error)
                return
            }

            // Удостоверяемся в корректности номера телефона
            if (!phoneUtil.isValidNumber(phoneNumber)) {
                binding.tilPhoneNumber.error = getString(R.string.phone_number_error)
                return
            }

            // Приводим номер телефона к нужному формату
            val numberText = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
            // The server gets the E.164 form, while the field is rewritten in international format
            // so the user sees the number as it will be sent.
            e164 = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
            binding.etPhoneNumber.setText(numberText)
        } catch (_: NumberParseException) {
            // Ошибка парсинга номера телефона
            binding.tilPhoneNumber.error = getString(R.string.phone_number_error)
            return
        }

        // SMS user consent starts before the request, so the code SMS that arrives is caught. A
        // null sender means messages from any number qualify.
        val client = SmsRetriever.getClient(requireActivity())
        // The result arrives as an SMS_RETRIEVED broadcast handled by smsVerificationReceiver.
        client.startSmsUserConsent(null)

        // Устанавливаем статус ожидания
        val message = getString(R.string.sending_info)
        showStatus(message, isError = false, showProgress = true)

        // Проверка пройдена, можно начинать обмен с сервером
        val captchaText = binding.etCaptcha.text?.toString() ?: ""

        // Error codes are mapped to messages. A code not listed here shows no new message, but the
        // captcha is still refreshed.
        val callback = object: GetSMSCodeThread.GetSMSCodeThreadCallback {
            override fun onOk(phone: String, messageType: String, cookie: String) {

                // Сохраняем время отправки SMS-сообщения
                lastSMSSendTime = System.currentTimeMillis()

                // These values are stored in memory and in sPref before the binding check, so the
                // code screen can be rebuilt even if the view has already been destroyed.
                savedPhone = phone
                savedSessionCookie = cookie
                savedMessageType = messageType

                // The edit extension applies all four values in one commit-free apply.
                activity.sPref.edit {
                    putLong(LAST_SMS_SEND_TIME, lastSMSSendTime)
                    putString(GET_SMS_COOKIE, savedSessionCookie)
                    putString(GET_SMS_PHONE, savedPhone)
                    putString(GET_SMS_MSG_TYPE, savedMessageType)
                }

                // Переключаем на страницу ввода кода
                if (_binding == null) return
                // The status bar is hidden before the switch, so the sending message does not stay
                // over the code screen.
                hideStatus()
                switchToStageCode()
            }

            // Every error, network failures included, ends with updateCaptcha, because the user
            // needs a new captcha to try again.
            override fun onError(error: Int) {
                if (_binding == null) return
                when (error) {
                    1 -> {
                        // Ошибка: отсутствует идентификатор сессии
                        val message = getString(R.string.get_sms_session_error)
                        showStatus(message, isError = true, showProgress = false)
                    }
                    2 -> {
                        // Ошибка: неправильно введён капча-код
                        val message = getString(R.string.get_sms_capcha_error)
                        showStatus(message, isError = true, showProgress = false)
                    }
                    3 -> {
                        // Ошибка: неверный формат номера телефона
                        val message = getString(R.string.phone_number_error)
                        showStatus(message, isError = true, showProgress = false)
                    }
                    4 -> {
                        // Ошибка: не удалось отправить СМС-код
                        val message = getString(R.string.get_sms_send_error)
                        showStatus(message, isError = true, showProgress = false)
                    }
                    100 -> {
                        // Ошибка сети
                        val message = getString(R.string.get_sms_net_error)
                        showStatus(message, isError = true, showProgress = false)
                    }
                }

                // Обновляем капчу
                updateCaptcha()
            }
        }

        // The package name is sent with the phone and captcha. The thread receives the cookie that
        // the captcha step produced.
        val smsThread = GetSMSCodeThread(savedSessionCookie, e164, captchaText, activity.packageName, callback)
        smsThread.start()

        runningThread = smsThread
    }

    /**
     * Вызывает поток отправки кода на сервер
     */
    private fun sendSMSCode() {
        val activity = activity as? MainMaterialActivity ?: return

        // Прячем клавиатуру
        activity.hideKeyboard()

        // The keyboard is hidden before this guard, so even a duplicate call hides it.
        if (isCodeChecking) return
        isCodeChecking = true

        // The field is sent as it is; the length check happens only in the text watcher.
        val smsCodeText = binding.etSMSCode.text?.toString() ?: ""

        // Устанавливаем статус ожидания
        val progressMessage = getString(R.string.sending_info)
        showStatus(progressMessage, isError = false, showProgress = true)

        val callback = object: SendSMSCodeThread.SendSMSCodeThreadCallback {
            override fun onOk(
                accounts: ArrayList<DriverAccount>,
                message: String,
                cookie: String
            ) {
                // On success, the send time in sPref is reset to zero, so reopening the screen no
                // longer jumps to the code screen. A non-empty server message shows the logins
                // notice and turns off automatic selection of a single account.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    // Показываем полученный список аккаунтов
                    savedSessionCookie = cookie
                    hideStatus()
                    activity.sPref.edit {
                        putLong(LAST_SMS_SEND_TIME, 0)
                    }
                    switchToStageAccounts(accounts, (message.isNotEmpty()))
                }
                // The flag is reset whether or not the view could be updated, so a later code
                // check is not blocked.
                isCodeChecking = false
            }

            override fun onError(error: Int) {
                if (_binding == null) return
                // Codes 1 to 4 and 6 to 8 send the user back to the phone screen, which clears the
                // pending send time and loads a new captcha. Code 5 keeps the code screen so the
                // user can type the code again. Code 100 shows bSendCode to retry the same code.
                when (error) {
                    1 -> {
                        // Ошибка: отсутствует идентификатор сессии
                        val message = getString(R.string.get_logins_session_lost)
                        showStatus(message, isError = true, showProgress = false)

                        // Возвращаемся на страницу отправки кода
                        switchToStagePhone(false)
                    }
                    2, 3 -> {
                        // Ошибка: требуется начать заново
                        val message = getString(R.string.get_logins_restart_required)
                        showStatus(message, isError = true, showProgress = false)

                        // Возвращаемся на страницу отправки кода
                        switchToStagePhone(false)
                    }
                    4 -> {
                        // Ошибка: слишком много неправильных кодов подтверждения
                        val message = getString(R.string.get_logins_too_many_attempts)
                        showStatus(message, isError = true, showProgress = false)

                        // Возвращаемся на страницу отправки кода
                        switchToStagePhone(false)
                    }
                    5 -> {
                        // Ошибка: неверный код подтверждения
                        val message = getString(R.string.get_logins_wrong_code)
                        showStatus(message, isError = true, showProgress = false)
                    }
                    6 -> {
                        // Неизвестная ошибка 3
                        val message = getString(R.string.get_logins_unknown_error, 3)
                        showStatus(message, isError = true, showProgress = false)

                        // Возвращаемся на страницу отправки кода
                        switchToStagePhone(false)
                    }
                    7 -> {
                        // Неизвестная ошибка 2
                        val message = getString(R.string.get_logins_unknown_error, 2)
                        showStatus(message, isError = true, showProgress = false)

                        // Возвращаемся на страницу отправки кода
                        switchToStagePhone(false)
                    }
                    8 -> {
                        // Неизвестная ошибка 1
                        val message = getString(R.string.get_logins_unknown_error, 1)
                        showStatus(message, isError = true, showProgress = false)

                        // Возвращаемся на страницу отправки кода
                        switchToStagePhone(false)
                    }
                    100 -> {
                        // Ошибка сети
                        binding.bSendCode.visibility = View.VISIBLE

                        // The code screen stays open, and the retry button calls sendSMSCode with
                        // whatever is in the field.
                        val message = getString(R.string.get_sms_net_error)
                        showStatus(message, isError = true, showProgress = false)
                    }
                }

                isCodeChecking = false
            }
        }

        // The cookie given here is the one saved after the SMS request.
        val accountsThread = SendSMSCodeThread(savedSessionCookie, smsCodeText, callback)
        accountsThread.start()

        // Stored so that onStop can interrupt the check if the fragment leaves the screen.
        runningThread = accountsThread
    }

    /**
     * Получает с сервера данные для входа в приложение и заносит их в SharedPreferences
     */
    private fun getAccountInfo(server_id: Int, id: Int) {
        // Устанавливаем статус ожидания
        val message = getString(R.string.sending_info)
        // Called from the account button, or from switchToStageAccounts when exactly one account
        // is found and no notice is shown.
        showStatus(message, isError = false, showProgress = true)

        val callback = object: GetAccountInfoThreadCallback {
            override fun onOk(info: AccountInfo) {
                // The credentials are written to sPref before the binding check. This way the
                // login is saved even if the view is gone, and a later restore of the summary
                // screen reads them from there.
                val activity = activity as? MainMaterialActivity ?: return

                // save_password and login_successful are set together with the login and password,
                // and the two ip values are copied from the server response.
                activity.sPref.edit {
                    // Записываем логин и пароль в SharedPreferences
                    putString("password", info.password)
                    putString("save_password", "1")
                    putBoolean("login_successful", true)
                    putString("login", info.login)
                    putString("ip0", info.ip1)
                    putString("ip1", info.ip2)
                }

                // Only the screen change depends on the view existing; the saved credentials do
                // not.
                if (_binding == null) return
                switchToStageSummary(info.login, info.password)
                hideStatus()
            }

            override fun onError(error: Int) {
                if (_binding == null) return
                // Codes 1, 2, 3, 20 and 6 to 9 return the user to the phone screen, each with its
                // own message. Code 100 shows the network error and the bSendCode button.
                when (error) {
                    1 -> {
                        // Ошибка: отсутствует идентификатор сессии
                        val message = getString(R.string.get_logins_session_lost)
                        showStatus(message, isError = true, showProgress = false)

                        // Возвращаемся на страницу отправки кода
                        switchToStagePhone(false)
                    }
                    2, 3, 20 -> {
                        // Ошибка: требуется начать заново
                        val message = getString(R.string.get_logins_restart_required)
                        showStatus(message, isError = true, showProgress = false)

                        // Возвращаемся на страницу отправки кода
                        switchToStagePhone(false)
                    }
                    6 -> {
                        // Неизвестная ошибка 3
                        val message = getString(R.string.get_logins_unknown_error, 3)
                        showStatus(message, isError = true, showProgress = false)

                        // Возвращаемся на страницу отправки кода
                        switchToStagePhone(false)
                    }
                    7 -> {
                        // Неизвестная ошибка 2
                        val message = getString(R.string.get_logins_unknown_error, 2)
                        showStatus(message, isError = true, showProgress = false)

                        // Возвращаемся на страницу отправки кода
                        switchToStagePhone(false)
                    }
                    8 -> {
                        // Неизвестная ошибка 1
                        val message = getString(R.string.get_logins_unknown_error, 1)
                        showStatus(message, isError = true, showProgress = false)

                        // Возвращаемся на страницу отправки кода
                        switchToStagePhone(false)
                    }
                    9 -> {
                        // Неизвестная ошибка 4
                        val message = getString(R.string.get_logins_unknown_error, 4)
                        showStatus(message, isError = true, showProgress = false)

                        // Возвращаемся на страницу отправки кода
                        switchToStagePhone(false)
                    }
                    100 -> {
                        // Ошибка сети
                        binding.bSendCode.visibility = View.VISIBLE

                        val message = getString(R.string.get_sms_net_error)
                        showStatus(message, isError = true, showProgress = false)
                    }
                }
            }
        }

        // server_id and id come from the chosen DriverAccount, and the session cookie is the one
        // the code check returned.
        val infoThread = GetAccountInfoThread(savedSessionCookie, server_id, id, callback)
        infoThread.start()

        runningThread = infoThread
    }

    /**
     * Переключает экран на стадию ввода номера телефона
     */
    private fun switchToStagePhone(autoFillNumber: Boolean) {
        // If the fragment is not attached to a MainMaterialActivity, the view and preferences are
        // left unchanged.
        val activity = activity as? MainMaterialActivity ?: return

        // Останавливаем обратный отсчёт если он запущен
        if (countDownTimer != null && countDownTimer!!.isAlive) {
            // The timer is only interrupted here and keeps its reference, unlike in onStop.
            countDownTimer?.interrupt()
        }

        // Setting zero in sPref means a recreated fragment starts at the phone screen instead of
        // the code screen.
        activity.sPref.edit {
            // Сбрасываем таймер повтора отправки СМС
            putLong(LAST_SMS_SEND_TIME, 0)
        }

        // Показываем страницу номера телефона и капчи, скрываем остальное
        binding.llGetCode.visibility = View.VISIBLE
        // The code, account and result sections are hidden together, so only the phone and captcha
        // section is visible.
        binding.llEnterCode.visibility = View.GONE
        binding.tvResendDelay.visibility = View.GONE
        binding.bResendCode.visibility = View.GONE
        binding.llChooseAccount.visibility = View.GONE
        binding.tvGetLoginsNotice.visibility = View.GONE
        binding.llResult.visibility = View.GONE

        // Автоматически вывести номер телефона из устройства
        if (autoFillNumber) {
            // Passing false, as the resend and error paths do, keeps whatever number the user
            // already entered.
            autoFillPhoneNumber()
        }

        // Обновляем капчу
        updateCaptcha()
    }

    /**
     * Codes are treated as valid for 300 seconds. With lastSMSSendTime at 0 the elapsed time is
     * huge, so the user is sent back to the phone screen. For example, 10 seconds after sending, a
     * 20-second timer starts; after 45 seconds, resend is enabled at once.
     */
    private fun switchToStageCode() {
        // Отправленный код считается действительным 5 минут
        val tick = 5 * 60L // 5 минут
        // Whole seconds since the SMS was sent, with the remainder dropped by integer division.
        var waitingTime = (System.currentTimeMillis() - lastSMSSendTime) / 1000
        if (waitingTime < tick) {
            // The description text depends on the message type the server returned. Only
            // "voice_message" selects the voice text, and any other type uses the SMS text.
            if (savedMessageType == "voice_message") {
                binding.tvMessageSent.text = HtmlCompat.fromHtml(getString(R.string.voice_code_description, savedPhone), HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                binding.tvMessageSent.text = HtmlCompat.fromHtml(getString(R.string.sms_code_description, savedPhone), HtmlCompat.FROM_HTML_MODE_LEGACY)
            }

            // Показываем страницу ввода полученного по смс кода, скрываем остальное
            binding.llGetCode.visibility = View.GONE
            binding.llEnterCode.visibility = View.VISIBLE
            binding.bResendCode.visibility = View.VISIBLE
            binding.bSendCode.visibility = View.GONE

            // Сбрасываем поле ввода кода, если в нём что-то было
            binding.etSMSCode.apply {
                setText("")
                requestFocus()
            }

            // This is the same 30-second rule as in onStart. The delay text stays visible until
            // the timer callback reaches zero.
            if (waitingTime < SMS_DELAY) {
                // Создаём таймер обратного отсчета
                countDownTimer = CountDownTimer((SMS_DELAY - waitingTime).toInt(), countDownTimerCallback).apply {
                    start()
                }
                binding.tvResendDelay.visibility = View.VISIBLE
                binding.bResendCode.isEnabled = false
            } else {
                // Обратный отсчёт должен был завершиться за это время
                binding.tvResendDelay.visibility = View.GONE
                binding.bResendCode.isEnabled = true
            }
        } else {
            // An expired or missing send time sends the user back to the phone screen without
            // auto-fill, and a new captcha is loaded.
            switchToStagePhone(false)
        }
    }

    /**
     * Переключает экран на стадию выбора акканта
     */
    private fun switchToStageAccounts(accounts: ArrayList<DriverAccount>, showLoginsNotice: Boolean) {
        // Скрываем страницу номера телефона и капчи, показываем на её месте предупреждение
        binding.llGetCode.visibility = View.GONE
        binding.llEnterCode.visibility = View.GONE
        binding.tvResendDelay.visibility = View.GONE
        binding.bResendCode.visibility = View.GONE
        binding.llChooseAccount.visibility = View.VISIBLE

        // Exactly one account is selected automatically only when no notice is shown. With a
        // notice, the user has to read it and choose the account themselves.
        var autoChoose = true
        if (showLoginsNotice) {
            binding.tvGetLoginsNotice.visibility = View.VISIBLE
            autoChoose = false
        }else {
            binding.tvGetLoginsNotice.visibility = View.GONE
        }

        // With no accounts, the selector and its button are hidden and the no-accounts message is
        // shown. The resend controls are hidden in both branches.
        if (accounts.isEmpty()) {
            // Не найдено аккаунтов под полученный номер телефона
            binding.tvChooseAccountCaption.visibility = View.GONE
            binding.spAccounts.visibility = View.GONE
            binding.bGetAccountInfo.visibility = View.GONE

            binding.tvNoAccountFound.visibility = View.VISIBLE

            // A running timer is given a lifetime of zero, and resend is enabled directly.
            countDownTimer?.let {
                if (it.isAlive) {
                    // Resend is enabled here because this screen offers no other way back to the
                    // code screen.
                    it.lifetime = 0
                    binding.tvResendDelay.visibility = View.GONE
                    binding.bResendCode.isEnabled = true
                }
            }

            binding.tvResendDelay.visibility = View.GONE
            binding.bResendCode.visibility = View.GONE
        } else {
            // Если аккаунт только один, выбираем его автоматически
            if (accounts.size == 1 && autoChoose) {
                // The request starts before the adapter is built, so the list still appears while
                // the request runs.
                getAccountInfo(accounts[0].server_id, accounts[0].id)
            }

            // Создаём адаптер с полученными аккаунтами и вставляем его в выпадающий список
            val arrayAdapter = ArrayAdapter<DriverAccount>(requireContext(), android.R.layout.simple_spinner_item).apply {
                // The adapter shows each DriverAccount using its toString, in the platform's
                // simple spinner layouts.
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                addAll(accounts)
            }
            binding.spAccounts.setAdapter(arrayAdapter)

            binding.tvNoAccountFound.visibility = View.GONE
            binding.tvChooseAccountCaption.visibility = View.VISIBLE
            binding.spAccounts.visibility = View.VISIBLE
            binding.bGetAccountInfo.visibility = View.VISIBLE
            binding.tvResendDelay.visibility = View.GONE
            binding.bResendCode.visibility = View.GONE
        }

        // The stage is set last, so onSaveInstanceState records ACCOUNTS for both the empty and
        // the non-empty list.
        currentStage = STAGE.ACCOUNTS
    }

    private fun switchToStageSummary(login: String, password: String) {
        // Останавливаем обратный отсчёт если он запущен
        if (countDownTimer != null && countDownTimer!!.isAlive) {
            // Stops a countdown that may still be running when the code screen is skipped.
            countDownTimer?.interrupt()
        }

        binding.llGetCode.visibility = View.GONE
        binding.llEnterCode.visibility = View.GONE
        binding.tvResendDelay.visibility = View.GONE
        binding.bResendCode.visibility = View.GONE
        binding.llChooseAccount.visibility = View.GONE
        binding.tvGetLoginsNotice.visibility = View.GONE

        // Выводим полученные данные
        binding.llResult.visibility = View.VISIBLE
        // These values come either from the server response or from sPref when the screen is
        // restored.
        binding.tvLogin.text = login
        binding.tvPassword.text = password

        currentStage = STAGE.SUMMARY
    }


    // Ожидаем получения номера телефона
    private val phoneNumberHintIntentResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        try {
            // The number is read from the picker result. If the user cancels or no number comes
            // back, the exception is caught by the outer handler and the field stays as it was.
            val phoneNumber: String = Identity.getSignInClient(requireActivity()).getPhoneNumberFromIntent(result.data)

            val phoneUtil = PhoneNumberUtil.getInstance()

            try {
                // RU is only the default region. A number returned with its own country code keeps
                // that country code.
                val phone = phoneUtil.parse(phoneNumber, "RU")
                val numberText = phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
                binding.etPhoneNumber.setText(numberText)

                // Фокус на капчу
                binding.etCaptcha.requestFocus()
            } catch (_: NumberParseException) {
                // Ошибка парсинга номера телефона, ничего не делаем
            }
        } catch (_: Exception) {
            // Ошибка парсинга номера телефона, ничего не делаем
        }
    }


    // Ожидаем получения кода из СМС
    private val smsConsentResultLauncher =
        registerForActivityResult(SMSConsentContract()) { message ->
        message?.let {
            // Записываем код в поле ввода
            val messageClear = it.replace("[^0-9]*".toRegex(), "")
            // All non-digits are removed from the whole message. "Code: 12345" gives 12345, which
            // the text watcher sends. A message with other digits, such as "12345, 5 min", gives
            // 123455, and only the explicit call below sends it.
            binding.etSMSCode.setText(messageClear)

            // Отправляем код на сервер
            sendSMSCode()
        }
    }

    /**
     * Handles the SMS user consent broadcast. A SUCCESS status opens the system consent screen,
     * whose result reaches smsConsentResultLauncher; any other status is ignored.
     */
    private val smsVerificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts with any other action are ignored.
            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                val extras = intent.extras
                val smsRetrieverStatus: Status

                // If the extras or the status are missing, the resulting NullPointerException is
                // caught and the broadcast is ignored.
                try {
                    smsRetrieverStatus = if (Build.VERSION.SDK_INT >= 33) {
                        extras!!.getParcelable(SmsRetriever.EXTRA_STATUS, Status::class.java)!!
                    } else {
                        @Suppress("DEPRECATION")
                        extras!!.get(SmsRetriever.EXTRA_STATUS) as Status
                    }
                } catch (_: NullPointerException) {
                    return
                }

                // Only CommonStatusCodes.SUCCESS is handled, so a timeout or any other status
                // leaves the user to type the code.
                when (smsRetrieverStatus.statusCode) {
                    // The consent intent opens the system screen where the user allows the app to
                    // read this one message.
                    CommonStatusCodes.SUCCESS -> {
                        // Получаем код подтверждения из СМС-сообщения
                        // Запускаем намерение, чтобы главное приложение получило доступ к сообщению
                        val consentIntent: Intent?
                        if (Build.VERSION.SDK_INT >= 33) {
                            consentIntent = extras!!.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            consentIntent = extras!!.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT)
                        }
                        // If no activity can handle the consent intent, nothing happens and the
                        // user enters the code by hand.
                        try {
                            smsConsentResultLauncher.launch(consentIntent)
                        } catch (_: ActivityNotFoundException) {}
                    }
                }
            }
        }
    }
}
