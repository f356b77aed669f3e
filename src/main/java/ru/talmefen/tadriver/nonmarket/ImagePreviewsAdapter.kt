/*
 * Holds up to five attachment entries, each with a URI, an optional thumbnail drawable, a
 * description and a byte size, and shows them as rows in a RecyclerView. addItem checks the count,
 * duplicate URIs and the combined size before it appends an entry with no thumbnail, so that row
 * shows a loading spinner. setThumbnail later fills in the drawable for the matching URI and
 * redraws that row. Once a row has a thumbnail, tapping it asks for confirmation and removes it. A
 * successful add, a removal and a clear each report the new count and total size through
 * Callbacks.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import ru.talmefen.tadriver.nonmarket.databinding.ThumbnailLayoutBinding

class ImagePreviewsAdapter(val context: Context, val callback: Callbacks) : RecyclerView.Adapter<ImagePreviewsAdapter.ViewHolder>() {

    companion object {
        const val MAX_ITEMS = 5
        /**
         * The 50 MiB limit applies to the sum of all entries' sizes, not to each file.
         */
        const val MAX_SIZE = 50L * 1024L * 1024L

        /**
         * Results returned by addItem, where OK is zero and every error is negative.
         */
        const val OK = 0
        const val MAX_ITEMS_ERROR = -1
        const val MAX_SIZE_ERROR = -2
        const val SAME_URI_ERROR = -3
    }

    interface Callbacks {
        fun totalSizeChanged(fileCount: Int, newSize: Long)
    }

    data class ThumbnailInfo(val uri: Uri, var thumbnail: Drawable?, val description: String, val size: Long)

    class ViewHolder(val binding: ThumbnailLayoutBinding) : RecyclerView.ViewHolder(binding.root)

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val items = ArrayList<ThumbnailInfo>(MAX_ITEMS)

    /**
     * The checks run in a fixed order: count, then duplicate URI while summing sizes, then total
     * size. A sixth entry gets MAX_ITEMS_ERROR even if it is also a duplicate. Example: with 30 MB
     * and 15 MB already present, a new 10 MB entry sums to 55 MB, which is over 50 MB, so the
     * method returns MAX_SIZE_ERROR and adds nothing.
     */
    fun addItem(uri: Uri, description: String, size: Long): Int {
        if (items.size >= MAX_ITEMS)
            return MAX_ITEMS_ERROR

        var totalSize: Long = 0
        for (info in items) {
            // URIs are compared by their string form.
            if (info.uri.toString() == uri.toString())
                return  SAME_URI_ERROR

            totalSize += info.size
        }

        totalSize += size
        if (totalSize > MAX_SIZE)
            return MAX_SIZE_ERROR

        items.add(ThumbnailInfo(uri, null, description, size))
        // The reported total already includes the new entry's size.
        callback.totalSizeChanged(items.size, totalSize)

        return OK
    }

    /**
     * Updates only the first entry whose URI is equal, and does nothing if that URI is no longer
     * in the list.
     */
    fun setThumbnail(uri: Uri, thumbnail: Drawable) {
        for(index in items.indices) {
            val item = items[index]
            if (item.uri == uri) {
                item.thumbnail = thumbnail
                notifyItemChanged(index)
                break
            }
        }
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()

        // Reports zero files and zero bytes.
        callback.totalSizeChanged(0, 0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ThumbnailLayoutBinding.inflate(inflater, parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val info = items[position]
        holder.binding.tvDescription.text = info.description

        // Without a thumbnail the row counts as loading, so its click listener is cleared and a
        // recycled holder cannot keep a previous entry's delete action.
        if (info.thumbnail == null) {
            holder.binding.pbLoading.visibility = View.VISIBLE
            holder.binding.ivDelete.visibility = View.GONE
            holder.binding.root.setOnClickListener(null)
        } else {
            holder.binding.pbLoading.visibility = View.GONE
            holder.binding.ivDelete.visibility = View.VISIBLE
            holder.binding.root.setOnClickListener {
                AlertDialog.Builder(context)
                    .setMessage(context.resources.getString(R.string.delete_attachment_message))
                    .setPositiveButton(R.string.yes) { _, _ ->
                        var newIndex = -1
                        var newSize = 0L
                        for (index in items.indices) {
                            val item = items[index]
                            if (item.uri.toString() == info.uri.toString())
                                newIndex = index
                            else
                                newSize += item.size
                        }

                        // If the entry was already removed, nothing changes and no callback fires.
                        if (newIndex >= 0) {
                            items.removeAt(newIndex)
                            notifyItemRemoved(newIndex)

                            callback.totalSizeChanged(items.size, newSize)
                        }
                    }
                    .setNeutralButton(R.string.no, null)
                    .create()
                    .show()
            }
        }
        // A null drawable clears any image left from a recycled row.
        holder.binding.ivThumbnail.setImageDrawable(info.thumbnail)
    }

}
