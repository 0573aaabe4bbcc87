/*
 * Shows a chat's picture and an editable title, and reports title edits to a TitleListener. The
 * constructor inflates chat_info_item_view and binds the photo and title views. bind then fills
 * both views from a Chat, attaches a text watcher and tints the title field's background, so the
 * field takes the accent color while focused and the theme's sub-text color otherwise.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Chat
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.navigation.ThemeUtils

class ChatInfoView : ConstraintLayout {

    @BindView(R.id.photo)
    lateinit var mPhotoView: MultiDraweeView
    @BindView(R.id.title)
    lateinit var mTitle: EditText

    constructor(context: Context) : super(context) {
        initView(context, null, 0)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyle: Int) {
        inflate(context, R.layout.chat_info_item_view, this)

        ButterKnife.bind(this)
    }

    /**
     * Order matters here: ColorStateList uses the first state set that matches, and the empty set
     * matches every state, so the focused entry must come first. If the theme has no subTextColor,
     * grey_700 is used; with no context an empty list is returned.
     */
    private fun getColorStateListForEditText(): ColorStateList {
        context?.let {
            val textColor = it.theme.obtainStyledAttributes(
                intArrayOf(
                    R.attr.subTextColor
                )
            )

            val primaryColor = ThemeUtils.getAccentColor(it)

            val states = arrayOf(
                intArrayOf(android.R.attr.state_focused), // focused
                intArrayOf() // default
            )

            val colors = intArrayOf(
                primaryColor,
                textColor.getColor(0, ContextCompat.getColor(it, R.color.grey_700))
            )

            // The typed array is read into colors before it is recycled, because it cannot be used
            // afterwards.
            textColor.recycle()

            return ColorStateList(states, colors)
        }

        return ColorStateList(arrayOf(), intArrayOf())
    }

    fun bind(chat: Chat, listener: TitleListener) {
        val uris = mutableListOf<String>()
        val users = chat.usersObjects

        // A non-empty chat photo is used directly. An empty or null photo falls back to one image
        // per member: entries that are not User are skipped, and banned or deleted users get
        // getBannedPhoto instead of their chat-info photo.
        chat.photo?.let {
            if (it.isNotEmpty())
                mPhotoView.setImageUri(it)
            else {
                users.forEach { user ->
                    if (user is User) {
                        if (user.deactivated == "banned" || user.deactivated == "deleted")
                            uris.add(user.getBannedPhoto())
                        else {
                            uris.add(user.getPhotoForChatInfo())
                        }
                    }
                }
                mPhotoView.setImageUris(uris)
            }
        } ?: run {
            users.forEach { user ->
                if (user is User) {
                    if (user.deactivated == "banned" || user.deactivated == "deleted")
                        uris.add(user.getBannedPhoto())
                    else {
                        uris.add(user.getPhotoForChatInfo())
                    }
                }
            }
            mPhotoView.setImageUris(uris)
        }

        // An empty or null title is replaced by the members joined with ", ", using each member's
        // string form.
        chat.title?.let {
            if (it.isNotEmpty())
                mTitle.setText(chat.title)
            else
                mTitle.setText(users.joinToString(", "))
        } ?: run {
            mTitle.setText(users.joinToString(", "))
        }

        // Both callbacks send the current text with leading and trailing characters at or below a
        // space removed, so the listener can receive the same title more than once per edit.
        mTitle.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                listener.onTitleChanged(mTitle.text.toString().trim { it <= ' ' })
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                listener.onTitleChanged(mTitle.text.toString().trim { it <= ' ' })
            }
        })

        val editColorList = getColorStateListForEditText()
        ViewCompat.setBackgroundTintList(mTitle, editColorList)
    }

    interface TitleListener {
        fun onTitleChanged(title: String)
    }

}
