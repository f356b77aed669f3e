/*
 * Lets the user write a feedback message, attach images or videos, and upload everything as one
 * multipart POST with a progress bar. Picked media URIs go through imagesSelected, which reads
 * each file's name and size, adds it to the ImagePreviewsAdapter and decodes a thumbnail off the
 * main thread. The send button reads the adapter's items and runs sendFeedback on the IO scope.
 * sendFeedback streams the form fields and file bytes on a worker thread, posts progress through
 * onFeedbackProgressUpdate, then shows a result dialog. Attached URIs are saved as strings in the
 * instance state and re-added through imagesSelected when the view is rebuilt.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import java.io.BufferedInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.talmefen.tadriver.nonmarket.databinding.FragmentFeedbackBinding

class Feedback_Fragment : Fragment() {
    /**
     * Main scope for thumbnail and progress work, and IO scope for the upload; both live as long
     * as the fragment object, not its view.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)
    /**
     * Keeps the disclaimer toggling edge-triggered, so visibility changes only when the keyboard
     * state flips and not on every layout pass.
     */
    private var keyboardShown = false
    private var _binding: FragmentFeedbackBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; background code reads _binding instead
     * and stops if it is null.
     */
    private val binding get() = _binding!!

    /**
     * Registered while the fragment is being constructed, which registerForActivityResult
     * requires; photo and video buttons share this one launcher.
     */
    private val chooseImagesContract = registerForActivityResult(ChooseMediaContract()) {
        imagesSelected(it)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFeedbackBinding.inflate(inflater, container, false)
        (activity as MainMaterialActivity).window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Detects the soft keyboard from the shrink of the resized root: for example, a 2000px
        // root view height and a 1400px fragment root give a 600px difference, which counts as
        // shown if it exceeds 200dp.
        binding.root.viewTreeObserver.addOnGlobalLayoutListener {
            // The listener may fire after onDestroyView, so it works only when the binding still
            // exists.
            _binding?.let { binding ->
                val heightDiff = binding.root.rootView.height - binding.root.height
                if (heightDiff > CommonFunctions.DPtoPX(context, 200F)) {
                    if (!keyboardShown) {
                        binding.tvDisclaimer.visibility = View.GONE
                        binding.tvDisclaimer2.visibility = View.GONE
                        keyboardShown = true
                    }
                } else {
                    if (keyboardShown) {
                        binding.tvDisclaimer.visibility = View.VISIBLE
                        binding.tvDisclaimer2.visibility = View.VISIBLE
                        keyboardShown = false
                    }
                }
            }
        }

        // The Done action lets the user close the keyboard from the message field.
        binding.etMessage.setImeOptions(EditorInfo.IME_ACTION_DONE)

        binding.bAddPhoto.setOnClickListener(addPhotoClickListener)
        binding.bAddVideo.setOnClickListener(addVideoClickListener)

        context?.let { context ->
            binding.rvAttachments.adapter = ImagePreviewsAdapter(context, object : ImagePreviewsAdapter.Callbacks {
                // The adapter reports size changes here, but this screen takes no action on them.
                override fun totalSizeChanged(fileCount: Int, newSize: Long) {
                }
            })
            // Five columns, matching the span count given to the spacing decorator with its 8dp
            // gaps.
            binding.rvAttachments.layoutManager = GridLayoutManager(context, 5)
            binding.rvAttachments.addItemDecoration(SpacesItemDecorator(5, CommonFunctions.DPtoPX(context, 8F), false))
        }

        binding.bSend.setOnClickListener(sendFeedbackListener)

        // Restores the attachments saved by onSaveInstanceState; they pass through imagesSelected
        // again, so file info and thumbnails are rebuilt from the URIs.
        if (savedInstanceState != null) {
            val uris: ArrayList<String>? = savedInstanceState.getStringArrayList(URIS_KEY)
            if (!uris.isNullOrEmpty()) imagesSelected(ArrayList<Uri>(uris.map { Uri.parse(it) }))
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Adds each URI to the adapter in order, using the adapter's return code to choose which
     * dialog, if any, to show. URIs whose file info cannot be read are skipped silently.
     */
    private fun imagesSelected(uris: ArrayList<Uri>) {
        val adapter = binding.rvAttachments.adapter as ImagePreviewsAdapter
        context?.let { context ->
            val contentResolver: ContentResolver? = context.contentResolver
            if (contentResolver != null) {
                for (uri in uris) {
                    val fileInfo = getFileInfo(uri, contentResolver) ?: continue

                    when (adapter.addItem(uri, fileInfo.filename, fileInfo.size)) {
                        // total size limit exceeded
                        ImagePreviewsAdapter.MAX_SIZE_ERROR -> {
                            AlertDialog.Builder(context).setMessage(getString(R.string.maximum_attachment_size_error, 50F)).setPositiveButton(R.string.close, null).create().show()
                        }
                        // attachment count limit exceeded
                        ImagePreviewsAdapter.MAX_ITEMS_ERROR -> {
                            AlertDialog.Builder(context)
                                .setMessage(getString(R.string.maximum_attachment_error, ImagePreviewsAdapter.MAX_ITEMS))
                                .setPositiveButton(R.string.close, null)
                                .create()
                                .show()
                            // Refreshes the list before the early return so items added earlier in
                            // this batch are shown; the remaining URIs in the batch are dropped.
                            adapter.notifyDataSetChanged()
                            return
                        }
                        // the same file is already attached
                        ImagePreviewsAdapter.SAME_URI_ERROR -> continue
                        else -> { }
                    }

                    // Each thumbnail loads on its own coroutine, so the list appears at once and
                    // previews fill in later.
                    uiScope.launch {
                        getThumbnail(uri, context)
                    }
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Prefers the provider's display name and size for content URIs. If that query yields nothing,
     * it falls back to the URI path: for "/storage/pics/a.jpg" the name is "a.jpg", and the size
     * is the length of that file on disk.
     */
    private fun getFileInfo(uri: Uri, contentResolver: ContentResolver): AttachmentFileInfo? {
        var fileInfo: AttachmentFileInfo? = null
        if (uri.scheme == "content") {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val columnIndexFilename = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val columnIndexSize = cursor.getColumnIndex(OpenableColumns.SIZE)
                    // getColumnIndex returns -1 for a missing column, so both columns must exist
                    // before any value is read.
                    if (columnIndexFilename >= 0 && columnIndexSize >= 0) {
                        val filename = cursor.getString(columnIndexFilename)
                        val size = cursor.getLong(columnIndexSize)
                        fileInfo = AttachmentFileInfo(filename, size)
                    }
                }
            }
        }
        if (fileInfo == null) {
            uri.path?.let { path ->
                val filenameSeparator = path.lastIndexOf('/')
                val filename = if (filenameSeparator == -1) path else path.substring(filenameSeparator + 1)
                // File.length() returns 0 when the path does not exist as a file, so such an
                // attachment is recorded with size 0.
                val size = File(path).length()
                fileInfo = AttachmentFileInfo(filename, size)
            }
        }
        return fileInfo
    }

    /**
     * Fits the image into a maxSize box while keeping its aspect ratio: each side is capped at
     * maxSize, then the shorter side is recomputed from the ratio. For maxSize 200, 4000x3000
     * gives scale 1.333, so 200x150; 3000x4000 gives scale 0.75, so 150x200; 100x50 stays 100x50.
     */
    private fun getScaledSize(maxSize: Int, originalWidth: Int, originalHeight: Int): Pair<Int, Int> {
        val scale = originalWidth * 1F / originalHeight
        var width = if (originalWidth < maxSize) originalWidth else maxSize
        var height = if (originalHeight < maxSize) originalHeight else maxSize
        if (scale > 1F) {
            //landscape
            height = (width / scale).roundToInt()
        } else {
            //portrait or square
            width = (height * scale).roundToInt()
        }
        return Pair(width, height)
    }

    /**
     * Picks a decoder from the major part of the MIME type, for example "video" from "video/mp4".
     * A type that is missing or not split into two parts gives "", which returns null.
     */
    private fun loadThumbnailsFromUri(context: Context, uri: Uri, maxSize: Int): Bitmap? {
        val contentResolver: ContentResolver? = context.contentResolver
        val contentTypeParts = contentResolver?.getType(uri)?.split("/")
        val contentType = if (contentTypeParts?.size == 2) contentTypeParts.get(0) else ""
        when (contentType) {
            "video" -> {
                val metadataRetriever = MediaMetadataRetriever()
                var bitmap: Bitmap? = null
                try {
                    metadataRetriever.setDataSource(context, uri)
                    // Takes the frame closest to the 1 microsecond mark, which is in effect the
                    // first frame.
                    bitmap = metadataRetriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST)
                    bitmap?.let { bitmap ->
                        val scaledSize = getScaledSize(maxSize, bitmap.width, bitmap.height)
                        return Bitmap.createScaledBitmap(bitmap, scaledSize.first, scaledSize.second, false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // Runs even after the return inside try, so the retriever is always released.
                    metadataRetriever.release()
                }
                return bitmap
            }
            "image" -> {
                // Above O_MR1 means API 28 and later, where ImageDecoder can scale while decoding
                // and avoids a full-size bitmap. Older versions decode at full size and then
                // scale.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                    try {
                        val source = ImageDecoder.createSource(contentResolver!!, uri)
                        return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                            val scaledSize = getScaledSize(maxSize, info.size.width, info.size.height)
                            decoder.setTargetSize(scaledSize.first, scaledSize.second)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return null
                    }
                } else {
                    var bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                    bitmap?.let { bitmap ->
                        val scaledSize = getScaledSize(maxSize, bitmap.width, bitmap.height)
                        return Bitmap.createScaledBitmap(bitmap, scaledSize.first, scaledSize.second, false)
                    }
                    return bitmap
                }
            }
            else -> return null
        }
    }

    /**
     * Decodes on the Default dispatcher and returns to Main only to hand the drawable to the
     * adapter, skipping that step if the view is gone by then. A failed decode leads to a drawable
     * with a null bitmap.
     */
    private suspend fun getThumbnail(uri: Uri, context: Context) {
        withContext(Dispatchers.Default) {
            val bitmap = loadThumbnailsFromUri(context, uri, 200)
            val bitmapDrawable = BitmapDrawable(context.resources, bitmap)
            withContext(Dispatchers.Main) {
                val binding = _binding ?: return@withContext
                val adapter = binding.rvAttachments.adapter as ImagePreviewsAdapter
                adapter.setThumbnail(uri, bitmapDrawable)
            }
        }
    }

    /**
     * Switches the bar from indeterminate to 0–100 on the first call, which is made with sent 0.
     * For example, 512000 of 1024000 bytes gives 50; a total of 0 keeps it at 0.
     */
    private suspend fun onFeedbackProgressUpdate(sent: Long, totalSize: Long) {
        withContext(Dispatchers.Main) {
            val binding = _binding ?: return@withContext
            if (sent == 0.toLong()) {
                binding.pbUpload.isIndeterminate = false
                binding.pbUpload.max = 100
            }
            val progress = if (totalSize > 0.toLong()) sent * 100L / totalSize else 0.toLong()
            binding.pbUpload.progress = progress.toInt()
        }
    }

    /**
     * Builds the multipart body by hand: a message part, then version, version_api, ip and login,
     * then one attachments[] part per item, then the closing boundary. Each part ends in CRLF
     * before the next boundary.
     */
    private suspend fun sendFeedback(message: String, attachmentItems: ArrayList<ImagePreviewsAdapter.ThumbnailInfo>, context: Context, ip: String, login: String) {
        withContext(Dispatchers.IO) {
            val contentResolver: ContentResolver = context.getContentResolver()
            // The timestamp makes the boundary differ on each send.
            val boundary = "FeedbackFORMBoundary" + System.currentTimeMillis()
            // Sum of the sizes the adapter recorded, used as the progress denominator.
            val totalSize: Long = attachmentItems.fold(0.toLong(), operation = { total, item -> total + item.size })
            // The blocking HTTP work runs on a plain thread, and suspendCoroutine suspends until
            // that thread resumes with the HTTP status, or with -1 on an IOException.
            val responseCode = suspendCoroutine<Int> { continuation ->
                Thread {
                    try {
                    val connection = (URL("https://feedback.example/server/drivers_feedback.php").openConnection() as HttpURLConnection).apply {
                        doInput = true
                        doOutput = true
                        useCaches = false
                        requestMethod = "POST"
                    }
                    // Chunked streaming sends the body in pieces instead of buffering whole files
                    // in memory to compute a Content-Length.
                    connection.setChunkedStreamingMode(1024)
                    connection.setRequestProperty("Connection", "Keep-Alive")
                    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=$boundary")

                    val dataOutputStream = DataOutputStream(connection.outputStream)
                    // URLEncoder encodes spaces as "+", so they are turned into "%20".
                    var postParameter = URLEncoder.encode(message, "UTF-8").replace("+", "%20")
                    dataOutputStream.writeBytes("--$boundary\r\nContent-Disposition: form-data; name=\"message\"\r\n\r\n$postParameter" + "\r\n") //"\r\n" is important, at least this character must precede next boundary, othervise file(s) wont be uploaded

                    // Sends the long version code, or "err" if the package lookup fails; API 33
                    // and later require the PackageInfoFlags overload.
                    val versionName = try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            val pInfo: PackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0))
                            PackageInfoCompat.getLongVersionCode(pInfo).toString()
                        } else {
                            val pInfo: PackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                            PackageInfoCompat.getLongVersionCode(pInfo).toString()
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        "err"
                    }
                    dataOutputStream.writeBytes("--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"version\"\r\n\r\n" + versionName + "\r\n")
                    dataOutputStream.writeBytes("--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"version_api\"\r\n\r\n" + Build.VERSION.RELEASE + "\r\n")
                    dataOutputStream.writeBytes("--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"ip\"\r\n\r\n" + ip + "\r\n")
                    dataOutputStream.writeBytes("--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"login\"\r\n\r\n" + login + "\r\n")

                    var bytesAvailable: Int
                    var read = 0
                    var maxBufferSize = 1024
                    var bufferSize: Int
                    var buffer: ByteArray
                    var i = 0
                    var totalSent = 0.toLong()

                    uiScope.launch {
                        onFeedbackProgressUpdate(0, totalSize)
                    }

                    for (item in attachmentItems) {
                        dataOutputStream.writeBytes("--$boundary\r\nContent-Disposition: form-data; name=\"attachments[]\"; filename=\"" + item.description + "\"\r\n\r\n")
                        // FileNotFoundException is caught first and leaves that part's body empty,
                        // while any other IOException is rethrown and ends the upload with -1.
                        try {
                            (contentResolver.openInputStream(item.uri) ?: continue).use { inputStream ->
                                bytesAvailable = inputStream.available()
                                // The buffer is sized from available() but never exceeds 1024
                                // bytes, and takes the full 1024 when available() reports 0.
                                bufferSize = if (bytesAvailable > 0) Math.min(bytesAvailable, maxBufferSize) else maxBufferSize
                                buffer = ByteArray(bufferSize)

                                read = inputStream.read(buffer)
                                while (read > 0) {
                                    dataOutputStream.write(buffer, 0, read)
                                    totalSent += read.toLong()
                                    i++

                                    if (i % 100 == 0) {
                                        uiScope.launch {
                                            onFeedbackProgressUpdate(totalSent, totalSize)
                                        }
                                    }

                                    read = inputStream.read(buffer)
                                }
                            }
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            throw e
                        }

                        dataOutputStream.writeBytes("\r\n")
                    }

                    dataOutputStream.writeBytes("--" + boundary + "--" + "\r\n")
                    dataOutputStream.flush()

                    dataOutputStream.close()
                    // Opening the response stream makes the request complete before responseCode
                    // is read.
                    val inputStream = BufferedInputStream(connection.inputStream)
                    inputStream.close()

                    continuation.resume(connection.responseCode)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        continuation.resume(-1)
                    }
                }.start()
            }
            withContext(Dispatchers.Main) {
                val binding = _binding ?: return@withContext
                binding.layoutProgress.visibility = View.GONE
                // On 200 the dialog can't be dismissed without the button, which clears the
                // message and attachments and then goes back. Any other code, including -1, shows
                // the failure message.
                if (responseCode == 200) {
                    AlertDialog.Builder(binding.root.context).setMessage(R.string.send_feedback_ok).setCancelable(false).setPositiveButton(R.string.close) { _, _ ->
                        binding.etMessage.setText("")
                        val adapter = binding.rvAttachments.adapter as ImagePreviewsAdapter
                        adapter.clearItems()
                        (activity as MainMaterialActivity).backPressed()
                    }.create().show()
                } else {
                    AlertDialog.Builder(binding.root.context).setMessage(R.string.send_feedback_failed).setPositiveButton(R.string.close, null).create().show()
                }
            }
        }
    }

    private val addPhotoClickListener = View.OnClickListener {
        chooseImagesContract.launch(MediaType.IMAGE)
    }

    private val addVideoClickListener = View.OnClickListener {
        chooseImagesContract.launch(MediaType.VIDEO)
    }

    /**
     * Refuses an empty message with a toast. It sends only if at least one stored IP entry exists,
     * using the first one; otherwise it does nothing.
     */
    private val sendFeedbackListener = View.OnClickListener {
        val message = binding.etMessage.text.toString()
        activity?.applicationContext?.let { context ->
            if (message == "") {
                Toast.makeText(context, context.getString(R.string.no_feedback_message), Toast.LENGTH_SHORT).show()
                return@OnClickListener
            }

            val adapter = binding.rvAttachments.adapter as ImagePreviewsAdapter
            // The adapter's list is passed straight to the upload.
            val attachmentItems: ArrayList<ImagePreviewsAdapter.ThumbnailInfo> = adapter.items

            var totalSize = 0.toLong()
            attachmentItems.forEach {
                totalSize += it.size
            }

            val mainActivity = activity as MainMaterialActivity
            val userData= CommonFunctions.LoadIPFromSPrefs(mainActivity.sPref)
            val login = mainActivity.sPref.getString("login", "") ?: ""

            if (userData.size > 0) {
                binding.layoutProgress.visibility = View.VISIBLE
                binding.pbUpload.isIndeterminate = true

                ioScope.launch {
                    sendFeedback(message, attachmentItems, context, userData[0], login)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val adapter = binding.rvAttachments.adapter as ImagePreviewsAdapter
        val attachmentItems: ArrayList<ImagePreviewsAdapter.ThumbnailInfo> = adapter.items
        // Only URI strings are saved; names, sizes and thumbnails are recovered from them on
        // restore.
        val uris: ArrayList<String> = attachmentItems.map { it.uri.toString() } as ArrayList<String>
        outState.putStringArrayList(URIS_KEY, uris)
    }

    companion object {
        const val STACK_NAME = "Feedback_Fragment"
        /**
         * Bundle key shared by onSaveInstanceState and the restore in onCreateView.
         */
        const val URIS_KEY = "uris"
    }

    /**
     * Display name and byte size of one attachment, read by getFileInfo and passed into the
     * adapter.
     */
    private data class AttachmentFileInfo (
        val filename: String,
        val size: Long
    )
}
