/*
 * A toolbar that shows a user's or group's avatar, name, verified mark and status, and sets itself
 * up as the activity's support action bar with an up button. Both bind methods first reset the
 * verified mark and name padding. All later steps happen only when the activity is an
 * AppCompatActivity. The avatar is sized to the action bar height minus the photo margins. Tapping
 * the name area opens the user's profile or the group.
 */
package com.alsarex.kontakt.ui.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import app.kontakt.extensions.getActionBarSize
import app.kontakt.extensions.openGroup
import app.kontakt.extensions.openUserProfile
import app.util.AppUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager

class ToolbarUserView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : Toolbar(context, attrs, defStyleAttr) {

    /**
     * The inner toolbar from the inflated layout; this, not the outer view, becomes the support
     * action bar.
     */
    private val toolbar: Toolbar
    private val userContainer: View
    private val photoView: ColoredImageTextView
    private val nameView: TextView
    private val statusView: TextView
    private val preTitleIcon: AppCompatImageView

    /**
     * Last status line shown, set by either bind method.
     */
    private var statusText: String? = null

    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    init {
        View.inflate(context, R.layout.toolbar_user, this)
        toolbar = findViewById(R.id.toolbar)
        userContainer = findViewById(R.id.user_container)
        photoView = findViewById(R.id.photo)
        nameView = findViewById(R.id.user_name)
        statusView = findViewById(R.id.status)
        preTitleIcon = findViewById(R.id.preTitleImage)
    }

    fun bindGroup(
        activity: Activity?,
        group: Group?,
        glide: RequestManager
    ) {
        // These resets happen before any check, so a reused view never keeps an earlier verified
        // mark, even when activity is not an AppCompatActivity or group is null.
        preTitleIcon.setVisibility(View.GONE)
        nameView.setPadding(AppUtils.dpIntToPx(context, 8), 0, 0, 0)

        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            activity.supportActionBar?.setDisplayShowHomeEnabled(true)

            // Update photo view size according to action bar size
            val resources = activity.getResources()
            // The margin counts twice, top and bottom. For example, a 4px dimen and a 56px action
            // bar give margin 8 and a 48x48 photo, with 4px above and below.
            val margin =
                2 * resources.getDimensionPixelSize(R.dimen.user_photo_margin)
            val toolbarHeight = activity.getActionBarSize() - margin
            val params = ConstraintLayout.LayoutParams(
                toolbarHeight,
                toolbarHeight
            )
            params.setMargins(0, margin / 2, 0, margin / 2)
            // Anchors the photo's top to the container, so the top margin sets its place.
            params.topToTop = R.id.user_container
            photoView.setLayoutParams(params)
            // A null group leaves only the action bar and photo size set; the name, status, photo
            // and click handler keep any earlier values.
            if (group != null) {
                if (group.verified) {
                    // Less padding when verified, so the name sits close to the verified mark.
                    nameView.setPadding(AppUtils.dpIntToPx(context, 4), 0, 0, 0)
                    preTitleIcon.setVisibility(View.VISIBLE)
                } else {
                    nameView.setPadding(AppUtils.dpIntToPx(context, 8), 0, 0, 0)
                    preTitleIcon.setVisibility(View.GONE)
                }
                photoView.loadAvatar(group.smallPhoto, glide)
                nameView.text = group.name
                val status = group.status
                // An empty or null status falls back to a label for the group type: 0, 1 and 2 map
                // to the group, page and event strings, and any other type gives "".
                statusText =
                    if (status == null || status.isEmpty()) {
                        when (group.type) {
                            0 -> getContext()?.getString(R.string.group_type_group)
                            1 -> getContext()?.getString(R.string.group_type_page)
                            2 -> getContext()?.getString(R.string.group_type_event)
                            else -> ""
                        }
                    } else {
                        group.status
                    }
                statusView.text = statusText
                // Captures this activity and group, so the tap opens the group bound last.
                userContainer.setOnClickListener { activity.openGroup(group) }
            }
        }
    }

    fun bindUser(
        activity: Activity?,
        user: User?,
        glide: RequestManager
    ) {
        preTitleIcon.setVisibility(View.GONE)
        // Same reset as in bindGroup, done for the same reason.
        nameView.setPadding(AppUtils.dpIntToPx(context, 8), 0, 0, 0)

        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            activity.supportActionBar?.setDisplayShowHomeEnabled(true)

            // Update photo view size according to action bar size
            val resources = activity.getResources()
            val margin =
                2 * resources.getDimensionPixelSize(R.dimen.user_photo_margin)
            // Same sizing as in bindGroup: the action bar height minus the top and bottom photo
            // margins.
            val toolbarHeight = activity.getActionBarSize() - margin
            val params = ConstraintLayout.LayoutParams(
                toolbarHeight,
                toolbarHeight
            )
            params.setMargins(0, margin / 2, 0, margin / 2)
            params.topToTop = R.id.user_container
            photoView.setLayoutParams(params)
            // A null user leaves the earlier name, status and click handler as they were.
            if (user != null) {
                if (user.verified) {
                    nameView.setPadding(AppUtils.dpIntToPx(context, 4), 0, 0, 0)
                    preTitleIcon.setVisibility(View.VISIBLE)
                } else {
                    nameView.setPadding(AppUtils.dpIntToPx(context, 8), 0, 0, 0)
                    preTitleIcon.setVisibility(View.GONE)
                }
                photoView.loadAvatar(user.smallPhoto, glide)
                nameView.text = user.fullName()
                // The status is the user's online or last-seen text, worked out for this activity.
                statusText = user.onlineOrLastSeenString(activity)
                statusView.text = statusText
                userContainer.setOnClickListener { activity.openUserProfile(user) }
            }
        }
    }
}
