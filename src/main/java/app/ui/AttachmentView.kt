/*
 * Shows one attachment row with an icon, a title and a subtitle, filled from a `Doc`, a local
 * `File` or a `Note`. The constructor inflates the layout once and keeps the three child views,
 * and each bind method then overwrites their content. The bind methods set colours, icon and text
 * independently of one another. Only `bindDocument` installs a click handler, and it reaches the
 * listener through a weak reference so that the row does not keep the listener alive.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.format.Formatter
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.kontakt.extensions.getFileExtension
import app.kontakt.extensions.getFileIconRes
import app.kontakt.extensions.getFileName
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isDarkTextColor
import app.util.AppUtils
import app.util.GlideHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Note
import com.bumptech.glide.RequestManager
import ui.callback.AttachmentListener
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale

class AttachmentView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attrs,
        defStyle) {

    private val iconView: ImageView
    private val titleView: TextView
    private val subtitleView: TextView

    /**
     * On API 23 and above, the theme's selectable-item background becomes the foreground ripple,
     * and `rounded_dialog` is used when the attribute resolves to no resource. The typed array is
     * recycled right after its single read.
     */
    init {
        val v = inflate(context, R.layout.view_post_audio, this)

        iconView = v.findViewById(R.id.audioImageView)
        subtitleView = v.findViewById(R.id.subtitle)
        titleView = v.findViewById(com.alsarex.kontakt.R.id.title)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val sba = intArrayOf(R.attr.selectableItemBackground)
            val typedArray = context.theme.obtainStyledAttributes(sba)
            foreground = ContextCompat.getDrawable(context,
                    typedArray.getResourceId(0, R.drawable.rounded_dialog))
            typedArray.recycle()
        }

        // The same dimension is used as top and bottom padding, while the horizontal padding is
        // zero.
        val padding = resources.getDimension(R.dimen.padding_normal).toInt()
        setPadding(0, padding, 0, padding)
    }

    override fun hasOverlappingRendering(): Boolean = false

    fun bindDocument(inverted: Boolean, document: Doc, glide: RequestManager,
                     weakref: WeakReference<AttachmentListener>?) {
        // The `when` branches are tried in order. An inverted row on a theme with dark text gets
        // black, any other inverted row gets white, and a row that is not inverted uses the
        // selected accent colour.
        val mainColor = when {
            inverted && isDarkTextColor(context) -> Color.BLACK
            inverted -> Color.WHITE
            else -> context.getSelectedColor()
        }
        // Only inverted rows fade the subtitle, to half alpha of the main colour; otherwise the
        // subtitle shares the main colour.
        val subTextColor = if (inverted) AppUtils.scaleColorAlpha(mainColor, 0.5f) else mainColor

        // Text colours are written only in the inverted case, so a row that is not inverted keeps
        // whatever colour its text views already have.
        if (inverted) {
            titleView.setTextColor(mainColor)
            subtitleView.setTextColor(subTextColor)
        }

        val photo = document.correctPhoto
        // A null or empty photo falls back to an icon chosen by the file extension, tinted with
        // the main colour. Any other photo is loaded by Glide, cropped to a circle and shown over
        // a placeholder colour.
        if (photo.isNullOrEmpty()) {
            val extension = document.ext
            val res = extension.getFileIconRes()
            iconView.setImageResource(res)
            iconView.setColorFilter(mainColor)
        } else {
            glide.load(photo)
                    .circleCrop()
                    .placeholder(GlideHelper.getPlaceholderColor(iconView.context))
                    .into(iconView)
        }
        titleView.text = document.title
        // The subtitle is built by filling the `file_description` format string, in the default
        // locale, with the extension and a human-readable size produced from `size`.
        subtitleView.text = String.format(Locale.getDefault(),
                context.getString(R.string.file_description), document.ext,
                Formatter.formatFileSize(context, document.size.toLong()))
        // Each bind replaces the earlier click listener, so a recycled row always reports the
        // document it currently shows.
        setOnClickListener {
            onDocClick(weakref, document, it)
        }
    }

    /**
     * Works like `bindDocument` for a file on disk, except that the icon is always the extension
     * icon and inverted rows always use white. No click listener is set here.
     */
    fun bindFile(inverted: Boolean, documentFile: File) {
        val res = documentFile.getFileExtension().getFileIconRes()
        val mainColor = if (inverted) Color.WHITE else context.getSelectedColor()
        val subTextColor = if (inverted) AppUtils.scaleColorAlpha(mainColor, 0.5f) else mainColor

        if (inverted) {
            titleView.setTextColor(mainColor)
            subtitleView.setTextColor(subTextColor)
        }

        iconView.setImageResource(res)
        iconView.setColorFilter(mainColor)
        titleView.text = documentFile.getFileName()
        subtitleView.text = String.format(Locale.getDefault(),
                context.getString(R.string.file_description), documentFile.getFileExtension(),
                Formatter.formatFileSize(context, documentFile.length()))
    }

    /**
     * Sets only the note icon, the title and the fixed note label, and leaves text colours and the
     * icon tint as an earlier bind left them.
     */
    fun bindNote(note: Note) {
        iconView.setImageResource(R.drawable.icon_file_note)
        titleView.text = note.title
        subtitleView.text = context.getString(R.string.note)
    }

    companion object {
        /**
         * If the reference is null or its listener has been collected, the click is dropped with
         * no error.
         */
        private fun onDocClick(weakref: WeakReference<AttachmentListener>?, document: Doc, v: View) {
            weakref?.get()?.onDocClick(v, document)
        }
    }
}
