/*
 * A header for a story that shows the owner's name and avatar and the story date. Each bind sets
 * up click handlers that send taps on the whole header, the close button and the menu button to a
 * listener held only weakly. The owner is handled as a User or a Group; any other owner type gets
 * an empty name and no photo URL.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.AppUtils
import app.util.GlideHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference

class ToolbarStoryView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val closeButton: ImageView
    private val photoView: ImageView
    private val titleView: TextView
    private val subtitleView: TextView
    private val menuButton: AppCompatImageView
    /**
     * Held weakly, so the view does not keep the listener alive; once it is collected, get()
     * returns null and taps do nothing.
     */
    var listener: WeakReference<StoryListener>? = null

    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    init {
        View.inflate(context, R.layout.toolbar_story, this)
        closeButton = findViewById(R.id.close)
        photoView = findViewById(R.id.photo)
        titleView = findViewById(R.id.title)
        subtitleView = findViewById(R.id.subtitle)
        menuButton = findViewById(R.id.menuOptions)
    }

    /**
     * Users give first_name and largePhoto, groups give name and getLargePhoto(). Any other owner
     * leaves name as "" and photoUrl as null, which is passed on to loadAvatar unchanged.
     */
    fun bind(story: Story, glide: RequestManager) {
        val owner = story.owner
        var name = ""
        var photoUrl: String? = null
        if (owner is User) {
            name = owner.first_name
            photoUrl = owner.largePhoto
        } else if (owner is Group) {
            name = owner.name
            photoUrl = owner.getLargePhoto()
        }
        titleView.text = name
        GlideHelper.loadAvatar(context, glide, photoUrl, photoView)
        subtitleView.text = AppUtils.formatDateTime(context, story.date)

        // Each bind replaces the earlier handlers, so taps always report the owner and story of
        // the latest bind.
        setOnClickListener {
            if (owner is User) {
                listener?.get()?.onUserClick(it, owner)
            } else if (owner is Group) {
                listener?.get()?.onGroupClick(it, owner)
            }
        }
        closeButton.setOnClickListener {
            listener?.get()?.onCloseClick(it)
        }
        menuButton.setOnClickListener {
            listener?.get()?.onMenuClick(it, story)
        }
    }

    interface StoryListener {
        fun onGroupClick(view: View, group: Group)
        fun onCloseClick(view: View)
        fun onUserClick(view: View, user: User)
        fun onMenuClick(view: View, story: Story)
    }
}
