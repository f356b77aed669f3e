package ru.talmefen.tadriver.nonmarket

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.google.android.gms.auth.api.phone.SmsRetriever

/**
 * Runs the SMS User Consent screen given by SmsRetriever. The result is the text of the SMS the
 * user allowed to read, or null when the user refused.
 */
class SMSConsentContract : ActivityResultContract<Intent?, String?>() {

    override fun createIntent(context: Context, input: Intent?): Intent = input ?: Intent()

    override fun parseResult(resultCode: Int, intent: Intent?): String? {
        if (resultCode != Activity.RESULT_OK) return null
        return intent?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
    }
}
