/*
 * Shows who signed a post: a tinted image and a name that opens that owner's profile screen.
 * `bind` chooses the text and the click action from the owner's runtime type. The click actions
 * live in the companion object and receive this view only so that they can reach a `Context` and
 * start an activity with the owner passed as a parcelable extra.
 */
package app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.startActivityWithParcelables
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.GroupActivity
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiOwner

class PostSignerView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    private val userImage: AppCompatImageView
    private val userName: TextView

    companion object {

        /**
         * Opens the group screen and passes the owner as a parcelable under the group key.
         */
        private val onGroupClick = fun
            (view: PostSignerView, owner: VKApiOwner, v: View) {
            view.userName.context.startActivityWithParcelables(
                    GroupActivity::class.java,
                    mapOf("com.alsarex.kontakt.adapter.FeedPostAdapter.group" to owner)
            )
        }

        /**
         * Opens the user screen with the owner under the user key.
         */
        private val onUserClick = fun(view: PostSignerView, owner: VKApiOwner, v: View) {
            view.userName.context.startActivityWithParcelables(UserActivity::class.java,
                    mapOf("com.alsarex.kontakt.adapter.user" to owner))
        }
    }

    init {
        inflate(context, R.layout.view_post_signer, this)

        userImage = findViewById(R.id.user_image)
        userName = findViewById(R.id.user_name)

        // Both the name and the image use the selected accent colour, applied once at
        // construction.
        userName.setTextColor(context.getSelectedColor())
        userImage.setColorFilter(context.getSelectedColor())
    }

    override fun hasOverlappingRendering(): Boolean = false

    fun bind(owner: VKApiOwner) {
        // An owner that is neither `User` nor `Group` matches no branch, so the name and click
        // listener from the previous bind stay in place.
        when (owner) {
            is User -> {
                userName.text = owner.fullName()
                userName.setOnClickListener { onUserClick(this, owner, it) }
            }
            is Group -> {
                userName.text = owner.name
                userName.setOnClickListener { onGroupClick(this, owner, it) }
            }
        }
    }

}
