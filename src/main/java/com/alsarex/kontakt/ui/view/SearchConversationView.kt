/*
 * Fills one search-result row from a Conversation. bindConversation first clears what the previous
 * bind left. It then takes one of two paths: the group-chat path gives a coloured photo, a title
 * and a member-count subtitle, and the single-peer path takes the avatar and title from a User or
 * a Group. Last, it sets the online badge. The badge flags are set only on the User path, so group
 * chats and Group peers end with the badge hidden.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import app.kontakt.extensions.*
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.widget.TypefacedTextView
import com.bumptech.glide.RequestManager

class SearchConversationView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * This block runs before the property initializers below, because Kotlin runs init blocks and
     * initializers in declaration order, and the findViewById calls need the inflated children to
     * exist.
     */
    init {
        inflate(context, R.layout.view_search_conversation, this)
    }

    private val layout: ConstraintLayout = findViewById(R.id.layout)
    private val photo: ColoredImageTextView = findViewById(R.id.photo)
    private val online: ImageView = findViewById(R.id.online)
    private val title: TypefacedTextView = findViewById(R.id.title)
    private val subtitle: TypefacedTextView = findViewById(R.id.subtitle)
    private val addedInfo: LinearLayoutCompat = findViewById(R.id.added_info)
    private val more: ImageView = findViewById(R.id.more)

    init {
        addedInfo.removeAllViews()
    }

    /**
     * Empties the extra-info container and hides the overflow icon, so a second bind does not keep
     * extras from the previous conversation.
     */
    private fun clearAddedInfo() {
        addedInfo.removeAllViews()
        more.visibility = View.GONE
    }

    fun bindConversation(conversation: Conversation, glide: RequestManager) {
        var isOnline = false
        var isOnlineMobile = false
        clearAddedInfo()
        title.text = ""
        subtitle.text = ""

        // Peer ids starting at 2000000000 belong to group chats
        if ((conversation.peer?.peerId ?: 0) >= 2000000000L) {
            val activeUsers = conversation.chat_settings?.active_users
            // No avatar is loaded for group chats. The photo only gets a colour derived from the
            // chat title, or from the literal "Title" when the title is null.
            photo.setColorFromText(conversation.chat_settings?.title ?: "Title")
            // An empty or null title falls back to the active users joined with ", ". If that list
            // is also null, the title is set to null.
            if (conversation.chat_settings?.title.isNullOrEmpty())
                title.text = activeUsers?.joinToString(", ")
            else title.text = conversation.chat_settings?.title
            // Builds text such as "12 " followed by the word form that pluralize picks for 12 from
            // the number_members array.
            subtitle.text = StringBuilder().also {
                it.append(conversation.chat_settings?.members_count)
                it.append(" ")
                it.append(
                        conversation.chat_settings?.members_count?.pluralize(context.resources.getStringArray(R.array.number_members))
                )
            }.toString()
        } else {
            // When peer or peer.peer is null, nothing below runs, so the title and subtitle stay
            // empty and the badge ends hidden.
            conversation.peer?.peer?.let {
                when (it) {
                    is User -> {
                        // Banned or deleted users show bannedPhoto. Any other deactivated value,
                        // including null, uses mediumPhoto.
                        if (it.deactivated == "banned" || it.deactivated == "deleted")
                            photo.loadAvatar(it.bannedPhoto, glide)
                        else
                            photo.loadAvatar(it.mediumPhoto, glide)

                        isOnline = it.online
                        isOnlineMobile = it.online_mobile

                        // A non-empty chat title overrides the user's full name, the same rule the
                        // group-chat and Group branches follow.
                        if (conversation.chat_settings?.title.isNullOrEmpty())
                            title.text = it.fullName()
                        else title.text = conversation.chat_settings?.title
                    }

                    is Group -> {
                        if (it.deactivated == "banned" || it.deactivated == "deleted")
                            photo.loadAvatar(it.getBannedPhoto(), glide)
                        else
                            photo.loadAvatar(it.getMediumPhoto() ?: "", glide)

                        if (conversation.chat_settings?.title.isNullOrEmpty())
                            title.text = it.name
                        else title.text = conversation.chat_settings?.title
                    }
                }
            }
        }

        when {
            // The mobile state takes precedence: a user with both flags true gets the mobile
            // drawable. Each drawable is looked up through a theme attribute.
            isOnlineMobile -> {
                online.visibility = View.VISIBLE
                online.setImageResource(online.context.getAttrResourceId(R.attr.onlineMobileDrawable))
            }
            isOnline -> {
                online.visibility = View.VISIBLE
                online.setImageResource(online.context.getAttrResourceId(R.attr.onlineDrawable))
            }
            else -> online.visibility = View.GONE
        }
    }

}
