/*
 * Shows a post's author as a name label beside an accent-tinted image, and opens the author's
 * screen on tap. The constructor inflates and binds the views first, and setOwner then picks the
 * label text and the click target from the owner's runtime type.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.GroupActivity
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import app.kontakt.extensions.startActivityWithParcelables
import com.alsarex.kontakt.navigation.ThemeUtils
import com.vk.sdk.api.model.VKApiOwner

class PostSignerView(context: Context) : ConstraintLayout(context) {
    @BindView(R.id.user_image)
    lateinit var mUserImage: AppCompatImageView
    @BindView(R.id.user_name)
    lateinit var mUserNameView: TextView

    init {
        this.initView(context, null, 0)
    }

    fun setOwner(owner: VKApiOwner) {
        // A User opens UserActivity and a Group opens GroupActivity, each passing the owner under
        // its own key; any other owner leaves the text and the previous listener unchanged.
        when (owner) {
            is User -> {
                mUserNameView.text = owner.fullName()
                mUserNameView.setOnClickListener {
                    mUserNameView.context.startActivityWithParcelables(UserActivity::class.java, mapOf(
                        "com.alsarex.kontakt.adapter.user" to owner
                    ))
                }
            }
            is Group -> {
                mUserNameView.text = owner.name
                mUserNameView.setOnClickListener {
                    mUserNameView.context.startActivityWithParcelables(GroupActivity::class.java, mapOf(
                        "com.alsarex.kontakt.adapter.FeedPostAdapter.group" to owner
                    ))
                }
            }
        }
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        inflate(context, R.layout.view_post_signer, this)
        // Binding must follow inflate, because the bound ids exist only once the layout is
        // attached to this view.
        ButterKnife.bind(this)

        mUserNameView.setTextColor(ThemeUtils.getAccentColor(context))
        mUserImage.setColorFilter(ThemeUtils.getAccentColor(context))
    }

    /**
     * Returning false lets the framework apply alpha to this view without an offscreen buffer.
     */
    override fun hasOverlappingRendering(): Boolean = false
}
