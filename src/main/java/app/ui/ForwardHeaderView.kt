/*
 * A clickable header over a forwarded message. It shows the sender's avatar, name and formatted
 * date. bind resolves the sender as a User or a Group to get the name and photo. It loads the
 * avatar through Glide and colours the texts for a dark or light bubble. Tapping the header opens
 * the sender's profile or group page through context extensions.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.kontakt.extensions.isDarkTextColor
import app.kontakt.extensions.openGroup
import app.kontakt.extensions.openUserProfile
import app.kontakt.extensions.resolveDrawableAttr
import app.util.AppUtils
import app.util.GlideHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager
import com.vk.sdk.api.model.VKApiOwner

class ForwardHeaderView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val avatarView: ImageView
    private val nameView: TextView
    private val dateView: TextView
    private val moreView: ImageView

    init {
        val rootView = inflate(context, R.layout.view_forward_header, this)
        avatarView = rootView.findViewById(R.id.avatar)
        nameView = rootView.findViewById(R.id.name)
        dateView = rootView.findViewById(R.id.date)
        moreView = rootView.findViewById(R.id.more)

        // Only top padding is applied, separating the header from content above it.
        val padding = context.resources.getDimension(com.alsarex.kontakt.R.dimen.padding_small).toInt()
        setPadding(0, padding, 0, 0)
        isClickable = true
        isFocusable = true
        // The theme's selectable background gives touch feedback, since the whole header is
        // clickable.
        ViewCompat.setBackground(this, context.resolveDrawableAttr(R.attr.selectableItemBackground))
    }

    fun bind(isDark: Boolean, message: Message, glide: RequestManager) {
        val dateText = AppUtils.formatTimestamp(
                context, message.date)

        // For senders that are neither User nor Group, name and photo stay null; the avatar loader
        // receives null, and the name view keeps its previous text.
        var name: String? = null
        var smallPhoto: String? = null
        val owner = message.from
        if (owner is User) {
            name = owner.fullName()
            smallPhoto = owner.smallPhoto
        } else if (owner is Group) {
            name = owner.name
            smallPhoto = owner.smallPhoto
        }
        GlideHelper.loadAvatar(
                context, glide, smallPhoto, avatarView)

        name?.run { nameView.text = this }

        dateView.text = dateText
        when {
            // Dark bubbles use black or white names, with the date at half alpha of the same
            // colour.
            isDark && isDarkTextColor(context) -> {
                val dateColor = AppUtils.scaleColorAlpha(Color.BLACK, 0.5f)
                nameView.setTextColor(Color.BLACK)
                dateView.setTextColor(dateColor)
            }
            isDark -> {
                val dateColor = AppUtils.scaleColorAlpha(Color.WHITE, 0.5f)
                nameView.setTextColor(Color.WHITE)
                dateView.setTextColor(dateColor)
            }
            else -> {
                // Light bubbles take the name and date colours from theme attributes, with
                // blue_500 as the fallback for either; the array is recycled after both reads.
                val ta = nameView.context.theme.obtainStyledAttributes(intArrayOf(
                        R.attr.mainTextColor,
                        R.attr.subTextColor
                ))
                val nameColor = ta.getColor(0, ContextCompat.getColor(nameView.context, R.color.blue_500))
                val dateColor = ta.getColor(1, ContextCompat.getColor(nameView.context, R.color.blue_500))
                nameView.setTextColor(nameColor)
                dateView.setTextColor(dateColor)
                ta.recycle()
            }
        }

        setOnClickListener { v -> onOwnerClick(owner, this, v) }
    }

    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    /**
     * Other owner types, or null, are ignored on tap.
     */
    private fun onOwnerClick(owner: VKApiOwner?, header: ForwardHeaderView, v: View) {
        if (owner is User) {
            header.context.openUserProfile(owner)
        } else if (owner is Group) {
            header.context.openGroup(owner)
        }
    }

}
