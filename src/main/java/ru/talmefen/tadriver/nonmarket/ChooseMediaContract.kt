package ru.talmefen.tadriver.nonmarket

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

/**
 * Lets the user pick one or more images or videos. A cancelled pick gives an empty list.
 */
class ChooseMediaContract : ActivityResultContract<MediaType, ArrayList<Uri>>() {

    override fun createIntent(context: Context, input: MediaType): Intent =
        Intent(Intent.ACTION_GET_CONTENT)
            .setType(if (input == MediaType.VIDEO) "video/*" else "image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

    override fun parseResult(resultCode: Int, intent: Intent?): ArrayList<Uri> {
        val uris = ArrayList<Uri>()
        if (resultCode != Activity.RESULT_OK || intent == null) return uris
        // Several items come as clip data, a single one may come only as data.
        val clip = intent.clipData
        if (clip != null) {
            for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) }
        } else {
            intent.data?.let { uris.add(it) }
        }
        return uris
    }
}
