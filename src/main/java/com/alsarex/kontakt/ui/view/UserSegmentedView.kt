/*
 * Shows a horizontally scrolling strip of profile counters. Each label shows a bold count followed
 * by a pluralized, uppercased title, or only the plain title when the count is not positive.
 * bindUser attaches the click handlers and fills every label from the user's counters, using
 * buildCountLabel for the styling. Clicks go through onClick and the private handlers to a
 * Listener held by a WeakReference. The init block must inflate the layout before it looks up the
 * child views.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.kontakt.extensions.formatNumber
import app.kontakt.extensions.pluralize
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.User
import java.lang.ref.WeakReference

class UserSegmentedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : HorizontalScrollView(context, attrs, defStyle), View.OnClickListener {

    private val friendsView: TextView
    private val followersView: TextView
    private val groupsView: TextView
    private val photosView: TextView
    private val albumsView: TextView
    private val videosView: TextView
    private val mutualFriendsView: TextView

    /**
     * The view does not keep the listener alive, so the caller must hold its own strong reference.
     * Once the listener is collected, or if none is set, clicks do nothing.
     */
    var listener: WeakReference<Listener>? = null

    interface Listener {
        fun onItemSelected(item: String)
        fun onMutualFriendsClick()
        fun onFriendsClick()
        fun onFollowersClick()
        fun onPhotosClick()
        fun onAlbumsClick()
        fun onVideosClick()
        fun onGroupsClick()
    }

    init {
        // Inflating attaches the layout's children to this view, which the findViewById lookups
        // below depend on.
        View.inflate(context, R.layout.view_user_segment, this)
        this.friendsView = findViewById(R.id.friends)
        this.followersView = findViewById(R.id.followers)
        this.groupsView = findViewById(R.id.groups)
        this.photosView = findViewById(R.id.photos)
        this.albumsView = findViewById(R.id.albums)
        this.videosView = findViewById(R.id.videos)
        this.mutualFriendsView = findViewById(R.id.mutualFriends)
    }

    fun bindUser(user: User?) {
        // Listeners are set on every call, even when user is null, so a null bind still makes the
        // labels clickable. Mutual friends gets a separate lambda because it is not handled in
        // onClick.
        val viewsWithClickListener = arrayOf(followersView, friendsView, groupsView, photosView, albumsView, videosView)
        for (view in viewsWithClickListener) {
            view.setOnClickListener(this)
        }
        mutualFriendsView.setOnClickListener { this.onMutualFriendsClick(it) }

        // With no user, the labels keep whatever text they already had.
        if (user == null) return

        // A counter of -1 is shown as zero
        var mutualFriends = user.counters?.mutual_friends ?: 0
        if (mutualFriends == -1) mutualFriends = 0
        var friends = user.counters?.friends ?: 0
        if (friends == -1) friends = 0
        // Unlike the other counters, followers is not clamped. A value of -1 fails the > 0 checks
        // below, so the label shows only the plain title, the same result a zero would give.
        val followers = user.counters?.followers ?: 0
        var groups = user.counters?.groups ?: 0
        if (groups == -1) groups = 0
        var photos = user.counters?.photos ?: 0
        if (photos == -1) photos = 0
        var videos = user.counters?.videos ?: 0
        if (videos == -1) videos = 0
        var albums = user.counters?.albums ?: 0
        if (albums == -1) albums = 0

        val mutualFriendsTitle: String
        // With no mutual friends the view is hidden and its text is not updated at the end, so
        // earlier text may remain but is not shown.
        if (mutualFriends > 0) {
            mutualFriendsView.visibility = View.VISIBLE
            mutualFriendsTitle = mutualFriends
                .pluralize(context.resources.getStringArray(R.array.number_mutual_friends)).uppercase()
        } else {
            mutualFriendsTitle = ""
            mutualFriendsView.visibility = View.GONE
        }
        // For example, friends = 5 picks a form from R.array.number_friends through pluralize,
        // while friends = 0 falls back to the generic R.string.friends title.
        val followersTitle =
            if (followers > 0) followers.pluralize(context.resources.getStringArray(R.array.number_subscribers))
                .uppercase() else context.getString(R.string.followers).uppercase()
        val friendsTitle = if (friends > 0) friends.pluralize(context.resources.getStringArray(R.array.number_friends))
            .uppercase() else context.getString(R.string.friends).uppercase()
        val groupsTitle = if (groups > 0) groups.pluralize(context.resources.getStringArray(R.array.number_groups))
            .uppercase() else context.getString(R.string.groups).uppercase()
        val photosTitle = if (photos > 0) photos.pluralize(context.resources.getStringArray(R.array.number_photos))
            .uppercase() else context.getString(R.string.photos).uppercase()
        val videosTitle = if (videos > 0) videos.pluralize(context.resources.getStringArray(R.array.number_videos))
            .uppercase() else context.getString(R.string.videos).uppercase()
        val albumsTitle = if (albums > 0) albums.pluralize(context.resources.getStringArray(R.array.number_albums))
            .uppercase() else context.getString(R.string.albums).uppercase()

        if (mutualFriends > 0) {
            mutualFriendsView.text = buildCountLabel(this, mutualFriends, mutualFriendsTitle)
        }

        groupsView.text = buildCountLabel(this, groups, groupsTitle)
        followersView.text = buildCountLabel(this, followers, followersTitle)
        friendsView.text = buildCountLabel(this, friends, friendsTitle)
        photosView.text = buildCountLabel(this, photos, photosTitle)
        albumsView.text = buildCountLabel(this, albums, albumsTitle)
        videosView.text = buildCountLabel(this, videos, videosTitle)
    }

    /**
     * Views are matched by reference. Groups and albums call the listener directly, while the
     * other views go through the private helpers, which do the same thing.
     */
    override fun onClick(v: View) {
        if (v == groupsView) {
            this.listener?.get()?.onGroupsClick()
        } else if (v == followersView) {
            this.onFollowersClick()
        } else if (v == friendsView) {
            this.onFriendsClick()
        } else if (v == photosView) {
            this.onPhotosClick()
        } else if (v == albumsView) {
            this.listener?.get()?.onAlbumsClick()
        } else if (v == videosView) {
            this.onVideosClick()
        }
    }

    private fun onFollowersClick() {
        this.listener?.get()?.onFollowersClick()
    }
    private fun onMutualFriendsClick(view: View) {
        this.listener?.get()?.onMutualFriendsClick()
    }
    private fun onFriendsClick() {
        this.listener?.get()?.onFriendsClick()
    }
    private fun onPhotosClick() {
        this.listener?.get()?.onPhotosClick()
    }
    private fun onVideosClick() {
        this.listener?.get()?.onVideosClick()
    }

    companion object {
        /**
         * Theme attributes are resolved on every call, so each bind repeats the lookup for up to
         * seven labels.
         */
        private fun buildCountLabel(
            view: UserSegmentedView,
            count: Int,
            title: String
        ): SpannableStringBuilder {
            val attrs = view.context.theme.obtainStyledAttributes(
                intArrayOf(
                    com.alsarex.kontakt.R.attr.mainTextColor, com.alsarex.kontakt.R.attr.subTextColor
                )
            )
            // Indices 0 and 1 follow the order of the attribute array. The grey colors are used
            // when the theme does not define the attribute.
            val primaryColor = attrs.getColor(0, ContextCompat.getColor(view.context, R.color.grey_900))
            val secondaryColor = attrs.getColor(1, ContextCompat.getColor(view.context, R.color.grey_500))
            val spannable = SpannableStringBuilder("")
            if (count > 0) {
                spannable.append(count.formatNumber())
                // Both spans are set before the title is appended, so they cover only the
                // formatted number. Being exclusive at both ends, they do not spread onto the text
                // appended later.
                spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(ForegroundColorSpan(primaryColor), 0,
                    spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.append(" $title")
                // The start offset is the length minus the title length, which skips the leading
                // space, so only the title takes the secondary color.
                spannable.setSpan(ForegroundColorSpan(secondaryColor),
                    spannable.length - title.length, spannable.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                spannable.append(title)
                spannable.setSpan(ForegroundColorSpan(secondaryColor),
                    spannable.length - title.length, spannable.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // The TypedArray is recycled only after both colors have been read, and it must not be
            // used after this point.
            attrs.recycle()
            return spannable
        }
    }
}
