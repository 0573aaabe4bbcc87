/*
 * Renders the row of attachments queued for a message as a RecyclerView. getItemViewType maps each
 * attachment model to a numeric code, onCreateViewHolder turns that code into a holder with one of
 * several layouts, and onBindViewHolder hands the item at that position to its holder. Items live
 * in provider: the adapter reads size and elements from it, and every remove button deletes
 * through it. editMode and progresses are read by the file holders at bind time, so a changed mode
 * or a new upload fraction appears only once the affected rows are bound again.
 */
package attachments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.util2.dpToPx
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.quavito.flexinput.model.Attachment
import com.quavito.flexinput.model.ForwardMessage
import com.quavito.flexinput.model.KeyboardFileAttachment
import com.quavito.flexinput.model.KeyboardFilePhotoAttachment
import com.quavito.flexinput.model.KeyboardFilePhotoVideo
import com.quavito.flexinput.model.KeyboardPostAttachment
import com.quavito.flexinput.model.KeyboardSharingFilePhoto
import com.quavito.flexinput.model.KeyboardVKDoc
import com.quavito.flexinput.model.KeyboardVKPhoto
import com.quavito.flexinput.model.KeyboardVKProduct
import com.quavito.flexinput.model.KeyboardVKVideo
import com.quavito.flexinput.model.KeyboardVkAlbum
import com.quavito.flexinput.model.KeyboardVkAudio
import com.quavito.flexinput.model.KeyboardVkCommentAttachment
import com.quavito.flexinput.model.KeyboardVkLink
import com.quavito.flexinput.model.KeyboardVkNote
import com.quavito.flexinput.model.KeyboardVkPoll
import com.quavito.flexinput.utils.CircleProgressBarView
import com.quavito.flexinput.utils.AttachmentCollection
import androidx.documentfile.provider.DocumentFile
import files.FileNameUtils
import java.io.File
import com.alsarex.kontakt.R
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/**
 * Adapter for the pending attachment row; each model class maps to a numeric view type, and the
 * rows come from provider. Without a factory, a default AttachmentCollection is built around this
 * adapter.
 */
class AttachmentAdapter<T : Attachment<*>> @JvmOverloads constructor(
        private val glide: RequestManager,
        providerFactory: ((AttachmentAdapter<T>) -> AttachmentCollection<T>)? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Built once, with this adapter passed in. A supplied factory replaces the default collection
     * entirely.
     */
    val provider = providerFactory?.invoke(this) ?: AttachmentCollection(this)

    /**
     * While true, the file rows show the progress bar instead of the remove button. The other rows
     * only hide the remove button.
     */
    var editMode = false
    /**
     * Upload fraction per attachment, keyed by the attachment itself, so lookups rely on its
     * equals and hashCode. A missing key reads as 0.
     */
    var progresses : HashMap<Attachment<*>, Float> = hashMapOf()

    companion object {}

    override fun getItemCount(): Int

        {return provider.size}

    /**
     * The is-checks run top to bottom, so a class that matches more than one branch gets the
     * earliest code. A class with no branch falls back to the base adapter's value, 0, which
     * onCreateViewHolder sends to the default file layout.
     */
    override fun getItemViewType(position: Int): Int
    {
        val item = provider[position]
        return when (item) {
            is KeyboardPostAttachment -> 3
            is KeyboardVkCommentAttachment -> 9
            is ForwardMessage -> 2
            is KeyboardFilePhotoVideo -> 1
            is KeyboardFileAttachment -> 13
            is KeyboardFilePhotoAttachment -> 14
            is KeyboardVKPhoto -> 4
            is KeyboardVKVideo -> 5
            is KeyboardVKDoc -> 6
            is KeyboardVkAudio -> 7
            is KeyboardVkPoll -> 10
            is KeyboardVkNote -> 11
            is KeyboardVkLink -> 8
            is KeyboardVkAlbum -> 12
            is KeyboardSharingFilePhoto -> 15
            is KeyboardVKProduct -> 16
            else -> super.getItemViewType(position)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
            // Holder types not listed in this when are created but receive no data here, and keep
            // whatever their layout inflates with.
            when (holder) {
                is AttachmentAdapter<T>.FileViewHolder -> holder.bind(provider[position], progresses, editMode)
                is AttachmentAdapter<T>.ForwardViewHolder -> holder.bind(provider[position], editMode)
                is AttachmentAdapter<T>.RepostViewHolder -> holder.bind(provider[position], editMode)
                is AttachmentAdapter<T>.AudioViewHolder -> holder.bind(provider[position], editMode)
                is AttachmentAdapter<T>.LinkViewHolder -> holder.bind(provider[position], editMode)
            }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        when (viewType) {
            // Every media and file model shares the file layout, and the bind step below chooses
            // between its thumbnail form and its file-card form.
            1, 4, 5, 6, 13, 14, 15, 16  -> {
                return FileViewHolder(
                        LayoutInflater.from(parent.context).inflate(R.layout.rb_keyboard_attachment_file, parent, false),
                        glide
                )
            }
            // Poll, forward, comment and album rows (codes 10, 2, 9 and 12) all inflate the
            // forward layout and differ only in holder class.
            10 -> {
                return PollViewHolder(
                        LayoutInflater.from(parent.context).inflate(R.layout.rb_keyboard_attachment_forward, parent, false)
                )
            }
            2 -> {
                return ForwardViewHolder(
                        LayoutInflater.from(parent.context).inflate(R.layout.rb_keyboard_attachment_forward, parent, false)
                )
            }
            9 -> {
                return CommentViewHolder(
                        LayoutInflater.from(parent.context).inflate(R.layout.rb_keyboard_attachment_forward, parent, false)
                )
            }
            3 -> {
                return RepostViewHolder(
                        LayoutInflater.from(parent.context).inflate(R.layout.rb_keyboard_attachment_repost, parent, false)
                )
            }
            7 -> {
                return AudioViewHolder(
                        LayoutInflater.from(parent.context).inflate(R.layout.rb_keyboard_attachment_audio, parent, false)
                )
            }
            8 -> {
                return LinkViewHolder(
                        LayoutInflater.from(parent.context).inflate(R.layout.rb_keyboard_attachment_link, parent, false)
                )
            }
            12 -> {
                return AlbumViewHolder(
                        LayoutInflater.from(parent.context).inflate(R.layout.rb_keyboard_attachment_forward, parent, false)
                )
            }
        }
        // Reached for view type 0 or any code not handled above, so unknown attachments still get
        // a file row.
        return FileViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.rb_keyboard_attachment_file, parent, false),
                glide
        )
    }

    fun clearItems() {
        // The count must be read before clear, because itemCount reads provider.size; afterwards
        // it would be 0 and the removal notice would cover no rows.
        val count = itemCount
        provider.clear()
        notifyItemRangeRemoved(0, count)
    }

    /**
     * A single bind serves local files, shared photos and VK media. Holders are recycled, so bind
     * starts by resetting visibility and then shows either the square thumbnail or the file card.
     */
    inner class FileViewHolder(itemView: View, private val glide: RequestManager) : RecyclerView.ViewHolder(itemView) {
        private val photo: ImageView = itemView.findViewById(R.id.photo)
        private val progress: CircleProgressBarView = itemView.findViewById(R.id.progress_bar_upload)
        private val removeView: ImageView = itemView.findViewById(R.id.remove)
        private val fileLayout: ConstraintLayout = itemView.findViewById(R.id.container)
        private val fileicon: ImageView = itemView.findViewById(R.id.icon)
        private val filename: TextView = itemView.findViewById(R.id.filename)
        private val fileinfo: TextView = itemView.findViewById(R.id.fileinfo)

        private fun onItemClick(a: AttachmentAdapter<T>, item: T, v: View) {
            // Removal is delegated to provider. The holder itself sends no notify call.
            a.provider.remove(item)
        }

        /**
         * Uses integer division at each step, so values round down. For example, 5,000,000 bytes
         * gives 4882 KB, which is not below 1024, so the result is 4 MB. Anything under 1024 bytes
         * shows as 0 KB.
         */
        private fun formatSize(size: Long): String {
            val kb = size / 1024
            if (kb < 1024)
                return "$kb KB"
            else {
                val mb = kb / 1024
                if (mb < 1024)
                    return "$mb MB"
                else {
                    return "${mb/1024} GB"
                }
            }
        }

        private fun getFileSize(item: T): Long {
            val file = item.data as? File
            // A File in data is wrapped directly; otherwise the item's uri is opened as a single
            // document. Either way the size comes from DocumentFile.length().
            val document = if (file != null) DocumentFile.fromFile(file) else DocumentFile.fromSingleUri(itemView.context, item.uri)
            // A null document gives 0. length() itself reports 0 when the size cannot be read.
            return document?.length() ?: 0
        }

        fun bind(item: T, progresses: HashMap<Attachment<*>, Float>, edit: Boolean) {
            // Shared request template: a cross-fade, then a centre crop and corners rounded with a
            // radius of 15 pixels. Each branch below adds its own source and target.
            var glideRequestBuilder = glide
                    .asDrawable()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .transform(CenterCrop(), RoundedCorners(15))
            // Every view is reset to the thumbnail form first, because a recycled holder may still
            // show the file card from the item it held before.
            photo.visibility = View.VISIBLE
            fileLayout.visibility = View.GONE
            fileicon.visibility = View.GONE
            filename.visibility = View.GONE
            fileinfo.visibility = View.GONE
            var progressVisible = true

            if (item is KeyboardFilePhotoVideo || item is KeyboardFilePhotoAttachment || item is KeyboardVKProduct )
            {
                // Width is copied from height to make the thumbnail square. The non-null assertion
                // throws if the view has no layout params.
                photo.layoutParams?.width = photo.layoutParams?.height!! // always square
                glideRequestBuilder.load(item.uri).into(photo)
            }

            else
            if (item is KeyboardSharingFilePhoto)
            {
                photo.layoutParams?.width = photo.layoutParams?.height!! // always square
                glideRequestBuilder.load(item.uri).into(photo)
            }

            else if (item is KeyboardVKPhoto || item is KeyboardVKVideo || item is KeyboardVKDoc) {
                // These two settings last only when progressVisible ends up false. Otherwise the
                // progress block further down replaces them based on edit.
                removeView.visibility = View.VISIBLE
                progress.visibility = View.GONE
                photo.layoutParams?.width = photo.layoutParams?.height!! // always square
                val attachmentItem = item
                // A VK item with a non-blank uri loads it at the square width, or at 64 dp when no
                // layout params exist. A blank uri switches only a document to the file card.
                if (!item.uri.toString().isBlank()) {
                    glideRequestBuilder.load(attachmentItem.uri).override(photo.layoutParams?.width
                            ?: photo.context.dpToPx(64)).into(photo)
                } else if (item is KeyboardVKDoc) {
                    photo.visibility = View.GONE
                    fileLayout.visibility = View.VISIBLE
                    fileicon.visibility = View.VISIBLE
                    filename.visibility = View.VISIBLE
                    fileinfo.visibility = View.VISIBLE
                    val extension = FileNameUtils.getExtension(item.displayName) ?: ""
                    // Drops the first character of whatever getExtension returned. An empty
                    // extension stays empty.
                    val docSize = if (extension.isNotEmpty()) extension.substring(1) else ""
                    val fileInfoText = "$docSize, ${formatSize(item.docId)}"
                    filename.text = item.displayName
                    fileinfo.text = fileInfoText
                    glideRequestBuilder.load(FileNameUtils.getIconRes(extension)).into(fileicon)
                    // Document cards show no progress bar, so the final block shows the remove
                    // button for them whatever edit is.
                    progressVisible = false
                }
            } else {
                photo.visibility = View.GONE
                fileLayout.visibility = View.VISIBLE
                fileicon.visibility = View.VISIBLE
                filename.visibility = View.VISIBLE
                fileinfo.visibility = View.VISIBLE
                // The whole file-card fill runs only when the icon has layout params; otherwise
                // the card is shown with its previous texts.
                fileicon.layoutParams?.run {
                    val size = getFileSize(item)
                    val file = item.data as? File
                    if(file !=null) {
                        val extension = FileNameUtils.getExtension(file.getName()) ?: ""
                        val docSize = if (extension != "") extension.substring(1) else ""
                        val fileInfoText = "$docSize, ${formatSize(size)}"
                        filename.text = file.getName()
                        fileinfo.text = fileInfoText
                        // The suffix check is case-sensitive and applies to the full uri string. A
                        // uri ending in "JPG" therefore gets the generic icon for its extension
                        // instead of a preview.
                        if (item.uri.toString().endsWith("jpg") || item.uri.toString().endsWith("jpeg") ||
                                item.uri.toString().endsWith("png") || item.uri.toString().endsWith("mp4") ||
                                item.uri.toString().endsWith("gif"))
                            glideRequestBuilder.load(item.uri).into(fileicon)
                        else
                            glideRequestBuilder.load(FileNameUtils.getIconRes(extension)).into(fileicon)
                    }
                    else {
                        // Without a File, the name and extension come from displayName, while the
                        // size still comes from the uri through getFileSize.
                        val extension = FileNameUtils.getExtension(item.displayName) ?: ""
                        val docSize = if (extension != "") extension.substring(1) else ""
                        val fileInfoText = "$docSize, ${formatSize(size)}"
                        filename.text = item.displayName
                        fileinfo.text = fileInfoText
                        glideRequestBuilder.load(FileNameUtils.getIconRes(extension)).into(fileicon)
                    }
                }
            }
            // check progress
            if (progressVisible) {

                // Edit mode swaps the remove button for the progress bar, so an item cannot be
                // removed while it is in that mode.
                if (edit) {
                    removeView.visibility = View.GONE
                    progress.visibility = View.VISIBLE
                } else {
                    removeView.visibility = View.VISIBLE
                    progress.visibility = View.GONE
                }

                val progressValue = progresses[item] ?: 0f
                // The stored value is scaled by 10000 before it reaches the bar; for example, 0.25
                // becomes 2500.
                progress.setProgress(progressValue * 10000)
                progress.invalidate() // force redraw
            } else {
                removeView.visibility = View.VISIBLE
                progress.visibility = View.GONE
            }

            // The listener is set again on every bind so that it removes the item now shown, not
            // one the recycled holder held earlier.
            removeView.setOnClickListener { onItemClick(this@AttachmentAdapter, item, it) }
        }
    }


    inner class RepostViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        private var title: TextView? = itemView.findViewById(R.id.attachment_text)
        private var removeView: ImageView? = itemView.findViewById(R.id.remove)

        private fun onItemClick(a: AttachmentAdapter<T>, item: T, v: View) {
            a.provider.remove(item)
        }

        fun bind(item: T, edit: Boolean){
            (item as? KeyboardPostAttachment)?.run {
                // The row label counts the list held in data. Data that is not an ArrayList counts
                // as 0, which pluralEnding renders with its third form.
                val dataSize = (item.data as? ArrayList<*>)?.size ?: 0
                val context = itemView.context
                title?.text = context.run {
                    "$dataSize ${pluralEnding(dataSize, resources.getStringArray(R.array.number_reposts)).lowercase()}"
                }
            }
            // The remove button is hidden in edit mode. Unlike the file rows, this row has no
            // progress bar to show in its place.
            if (edit) {
                removeView?.visibility = View.GONE
            } else {
                removeView?.visibility = View.VISIBLE
            }
            removeView?.setOnClickListener { onItemClick(this@AttachmentAdapter, item, it) }
        }
    }

    inner class ForwardViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        private var title: TextView? = itemView.findViewById(R.id.attachment_text)
        private var removeView: ImageView? = itemView.findViewById(R.id.remove)

        private fun onItemClick(a: AttachmentAdapter<T>, item: T, v: View) {
            a.provider.remove(item)
        }

        fun bind(item: T, edit: Boolean) {
            (item as? ForwardMessage)?.run {
                // Same counting as the repost row, but the word forms come from the
                // forwarded-message plural array.
                val dataSize = (item.data as? ArrayList<*>)?.size ?: 0
                val context = itemView.context
                title?.text = context.run {
                    "$dataSize ${pluralEnding(dataSize, resources.getStringArray(R.array.number_fwd_msg)).lowercase()}"
                }
            }
            if (edit) {
                removeView?.visibility = View.GONE
            } else {
                removeView?.visibility = View.VISIBLE
            }
            removeView?.setOnClickListener { onItemClick(this@AttachmentAdapter, item, it) }
        }
    }

    inner class AudioViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        private var title: TextView? = itemView.findViewById(R.id.attachment_text)
        private var subtitle: TextView? = itemView.findViewById(R.id.attachment_subtitle_text)
        private var removeView: ImageView? = itemView.findViewById(R.id.remove)

        private fun onItemClick(a: AttachmentAdapter<T>, item: T, v: View) {
            a.provider.remove(item)
        }

        fun bind(item: T, edit: Boolean) {
            // Texts are set only for a VK audio item; any other item keeps the recycled holder's
            // previous texts.
            if (item is KeyboardVkAudio) {
                title?.text = item.title
                subtitle?.text = item.subtitle
            }
            if (edit) {
                removeView?.visibility = View.GONE
            } else {
                removeView?.visibility = View.VISIBLE
            }
            removeView?.setOnClickListener { onItemClick(this@AttachmentAdapter, item, it) }
        }
    }

    inner class LinkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var title: TextView? = itemView.findViewById(R.id.attachment_text)
        private var removeView: ImageView? = itemView.findViewById(R.id.remove)

        private fun onItemClick(a: AttachmentAdapter<T>, item: T, v: View) {
            a.provider.remove(item)
        }

        fun bind(item: T, edit: Boolean) {
            // Only a VK link sets the title; other items keep the previous text.
            if (item is KeyboardVkLink) {
                title?.text = item.title
            }
            if (edit) {
                removeView?.visibility = View.GONE
            } else {
                removeView?.visibility = View.VISIBLE
            }
            removeView?.setOnClickListener { onItemClick(this@AttachmentAdapter, item, it) }
        }

    }

    inner class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var title: TextView? = itemView.findViewById(R.id.attachment_text)
        private var removeView: ImageView? = itemView.findViewById(R.id.remove)

    }

    inner class PollViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var title: TextView? = itemView.findViewById(R.id.attachment_text)
        private var removeView: ImageView? = itemView.findViewById(R.id.remove)

    }

    inner class AlbumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var title: TextView? = itemView.findViewById(R.id.attachment_text)
        private var removeView: ImageView? = itemView.findViewById(R.id.remove)

    }

    // picks the plural form from [one, few, many]
    fun pluralEnding(count: Int, endingArray: Array<String>): String {
        // Only the last two digits matter. The teens 11 to 19 always take the third form, and
        // otherwise the last digit decides. For example, 1 and 21 give index 0, 3 and 104 give
        // index 1, and 12, 113 and 0 give index 2.
        val n100 = count % 100

        val case = if (n100 in 11..19) {
            2
        } else {
            when (n100 % 10) {
                1 -> 0
                2, 3, 4 -> 1
                else -> 2
            }
        }

        // endingArray needs at least three entries, or indexing throws for counts that pick index
        // 2.
        return endingArray[case]
    }

    fun setProgress(attachment: Attachment<*> , progress : Float) {
        // Only stores the fraction and sends no notify call; the bar shows it on the next bind of
        // that row.
        progresses[attachment] = progress
    }
}
