/*
 * A settings row that shows a label, a description and a switch, and changes the switch only after
 * an external action succeeds. The constructor inflates the layout, binds the four views through
 * ButterKnife and tints the switch by checked state, so bind must be called after construction.
 * bind sets the starting values and sets a row click handler. A click passes the opposite of the
 * current state to the listener, and the switch moves only when the supplied callback's onSuccess
 * runs.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import api.APIManager as CommentRepository
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.utils.extensions.adjustAlpha
import com.vk.api.sdk.exceptions.VKApiExecutionException

class SwitchSubTextView : ConstraintLayout {

    @BindView(R.id.layout)
    lateinit var mLayout: ConstraintLayout
    @BindView(R.id.text)
    lateinit var mText: TextView
    @BindView(R.id.description)
    lateinit var mDescriptionText: TextView
    @BindView(R.id.switch_button)
    lateinit var mSwitchButton: SwitchCompat

    interface OnSwitchToggleListener {
        fun onToggle(checked: Boolean, callback: CommentRepository.ActionCallback)
    }

    constructor(context: Context) : super(context) {
        setUpViews(context, null, 0)
    }

    private fun setUpViews(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        inflate(context, R.layout.settings_switcher_subtext_view, this)
        ButterKnife.bind(this)

        // Each state set pairs by index with the colour arrays below: index 0 matches when the
        // switch is not checked and index 1 when it is.
        val states = arrayOf(
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_checked)
        )

        val accentColor = ThemeUtils.getAccentColor(this.context)
        // The track colours are the thumb colours passed through adjustAlpha(0.5f), so the track
        // and thumb differ only by that adjustment.
        val colorAccentLight = accentColor.adjustAlpha(0.5f)
        val a = context.theme.obtainStyledAttributes(intArrayOf(
                R.attr.uncheckedColor
        ))
        // If the theme does not define uncheckedColor, the grey_700 resource is used instead.
        val colorOffLight = a.getColor(0, ContextCompat.getColor(context, R.color.grey_700))
        val colorOffDark = colorOffLight.adjustAlpha(0.5f)
        val thumbColors = intArrayOf(colorOffLight, accentColor)
        val trackColors = intArrayOf(colorOffDark, colorAccentLight)

        // The tint list goes on the drawable returned by wrap, so the thumb and track change
        // colour automatically when the checked state changes.
        DrawableCompat.setTintList(DrawableCompat.wrap(mSwitchButton.thumbDrawable), ColorStateList(states, thumbColors))
        DrawableCompat.setTintList(DrawableCompat.wrap(mSwitchButton.trackDrawable), ColorStateList(states, trackColors))

        // The TypedArray is recycled only after its colour has been read, and it must not be used
        // after this.
        a.recycle()
    }

    /**
     * Each call replaces the earlier click handler. With a null listener, clicks never change the
     * switch, because only onSuccess sets it.
     */
    fun bind(value: Boolean, text: String, description: String, listener: OnSwitchToggleListener?) {
        mSwitchButton.isChecked = value
        mText.text = text
        mDescriptionText.text = description

        mLayout.setOnClickListener {
            // The state is read at click time. For example, if the switch is checked, requested is
            // false, and the switch becomes unchecked only after success.
            val requested = !mSwitchButton.isChecked
            listener?.onToggle(requested, object : CommentRepository.ActionCallback() {
                override fun onSuccess() {
                    // Sets the requested value rather than flipping the current state.
                    mSwitchButton.isChecked = requested
                }

                // Nothing here changes the switch, so after an error it keeps its previous state.
                override fun onError(error: VKApiExecutionException) {
                    super.onError(error)
                }

            })
        }
    }

}
