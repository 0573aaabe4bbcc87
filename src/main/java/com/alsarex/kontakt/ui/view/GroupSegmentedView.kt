/*
 * Shows a horizontally scrollable row of six group counters (followers, topics, photos, videos,
 * albums, docs), each rendered as a bold number in the main text colour followed by an uppercase
 * label in a secondary colour. The init block inflates the layout and caches the six text views.
 * bindGroup must be called to attach click handling and fill the texts, with buildCountLabel
 * turning each count and label into styled text. Taps go through onClick, which maps the tapped
 * view to one callback on the weakly held SegmentListener.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import app.kontakt.extensions.formatNumber
import app.kontakt.extensions.pluralize
import java.lang.ref.WeakReference

class GroupSegmentedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : HorizontalScrollView(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Held as a WeakReference, so this view does not keep the listener reachable; when the field
     * is null or the referent has been collected, taps are silently dropped.
     */
    var listener: WeakReference<SegmentListener>? = null

    private val followersView: TextView
    private val topicsView: TextView
    private val photosView: TextView
    private val videosView: TextView
    private val albumsView: TextView
    private val docsView: TextView

    init {
        View.inflate(context, R.layout.view_group_segment, this)
        followersView = findViewById(R.id.groupFollowers)
        topicsView = findViewById(R.id.groupTopics)
        photosView = findViewById(R.id.groupPhotos)
        videosView = findViewById(R.id.groupVideos)
        albumsView = findViewById(R.id.groupAlbums)
        docsView = findViewById(R.id.groupDocs)
    }

    /**
     * Click listeners are attached before the null check, so with a null group the six views still
     * respond to taps but keep whatever text they had. A group without a counters object gets 0
     * for every counter except followers.
     */
    fun bindGroup(group: Group?) {
        followersView.setOnClickListener(this)
        topicsView.setOnClickListener(this)
        albumsView.setOnClickListener(this)
        photosView.setOnClickListener(this)
        videosView.setOnClickListener(this)
        docsView.setOnClickListener(this)

        group ?: return

        // Followers come from members_count and skip the -1 rule below; a value of -1 or 0 still
        // falls to the plain label through the positive test in the label step.
        var followersCount = group.members_count
        // A counter of -1 is shown as zero
        var topicsCount = if (group.counters != null) group.counters!!.topics else 0
        topicsCount = if (topicsCount == -1) 0 else topicsCount
        var albumsCount = if (group.counters != null) group.counters!!.albums else 0
        albumsCount = if (albumsCount == -1) 0 else albumsCount
        var photosCount = if (group.counters != null) group.counters!!.photos else 0
        photosCount = if (photosCount == -1) 0 else photosCount
        var videosCount = if (group.counters != null) group.counters!!.videos else 0
        videosCount = if (videosCount == -1) 0 else videosCount
        var docsCount = if (group.counters != null) group.counters!!.docs else 0
        docsCount = if (docsCount == -1) 0 else docsCount

        // A positive count gets the form that pluralize picks from the matching string array; zero
        // or below gets the bare title string, so a count of 0 reads as the title alone with no
        // number in front.
        var followersLabel = if (followersCount > 0) followersCount.pluralize(resources.getStringArray(R.array.number_subscribers)).uppercase() else context.getString(R.string.followers).uppercase()
        var topicsLabel = if (topicsCount > 0) topicsCount.pluralize(resources.getStringArray(R.array.number_topics)).uppercase() else context.getString(R.string.topics).uppercase()
        var photosLabel = if (photosCount > 0) photosCount.pluralize(resources.getStringArray(R.array.number_photos)).uppercase() else context.getString(R.string.photos).uppercase()
        var albumsLabel = if (albumsCount > 0) albumsCount.pluralize(resources.getStringArray(R.array.number_albums)).uppercase() else context.getString(R.string.albums).uppercase()
        var videosLabel = if (videosCount > 0) videosCount.pluralize(resources.getStringArray(R.array.number_videos)).uppercase() else context.getString(R.string.videos).uppercase()
        var docsLabel = if (docsCount > 0) docsCount.pluralize(resources.getStringArray(R.array.number_docs)).uppercase() else context.getString(R.string.docs).uppercase()

        followersView.text = buildCountLabel(followersCount, followersLabel)
        topicsView.text = buildCountLabel(topicsCount, topicsLabel)
        photosView.text = buildCountLabel(photosCount, photosLabel)
        videosView.text = buildCountLabel(videosCount, videosLabel)
        albumsView.text = buildCountLabel(albumsCount, albumsLabel)
        docsView.text = buildCountLabel(docsCount, docsLabel)
    }

    /**
     * Theme colours are resolved on every call, falling back to grey_900 and grey_500 when the
     * attributes are missing, and the typed array is recycled as soon as both are read. For a
     * positive count with label "PHOTOS", the formatted number is bold in the main colour, then a
     * space and the label are appended and the last 6 characters get the secondary colour, so the
     * space carries no span. For zero or below, the builder is empty before the append, so the
     * colour span covers the whole text.
     */
    private fun buildCountLabel(count: Int, label: String): SpannableStringBuilder {
        val typedArray = context.theme.obtainStyledAttributes(intArrayOf(R.attr.mainTextColor, R.attr.subTextColor))
        val textColor = typedArray.getColor(0, ContextCompat.getColor(context, R.color.grey_900))
        val subTextColor = typedArray.getColor(1, ContextCompat.getColor(context, R.color.grey_500))
        typedArray.recycle()
        val result = SpannableStringBuilder("")
        if (count > 0) {
            result.append(count.formatNumber())
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the bold and main-colour spans from stretching over
            // the label appended after them.
            result.setSpan(StyleSpan(Typeface.BOLD), 0, result.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            result.setSpan(ForegroundColorSpan(textColor), 0, result.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            result.append(" $label")
            result.setSpan(ForegroundColorSpan(subTextColor), result.length - label.length, result.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            result.append(label)
            result.setSpan(ForegroundColorSpan(subTextColor), result.length - label.length, result.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return result
    }

    /**
     * Matches the tapped view by equality against the cached fields; any other view falls through
     * without a callback.
     */
    override fun onClick(view: View?) {
        when(view) {
            followersView -> listener?.get()?.onFollowersClicked()
            topicsView -> listener?.get()?.onTopicsClicked()
            albumsView -> listener?.get()?.onAlbumsClicked()
            videosView -> listener?.get()?.onVideosClicked()
            photosView -> listener?.get()?.onPhotosClicked()
            docsView -> listener?.get()?.onDocsClicked()
        }
    }

    interface SegmentListener {

        fun onFollowersClicked()

        fun onTopicsClicked()

        fun onAlbumsClicked()

        fun onVideosClicked()

        fun onPhotosClicked()

        fun onDocsClicked()


        fun onTextSelected(text: String)

    }

}
