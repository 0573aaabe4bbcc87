/*
 * A pair of dialog buttons, positive and negative, each shown only when it has a label. `bind`
 * sets the visibility, text and click routing of both buttons on every call. A positive click goes
 * to `onFirstClick` and a negative click to `onSecondClick` on the same listener, which is held
 * directly rather than through a weak reference.
 */
package app.ui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import dialogs.DialogHelper
import com.alsarex.kontakt.R
import com.google.android.material.button.MaterialButton

class YesNoButtonsView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayoutCompat(context, attrs, defStyle) {

    private val positiveButton: MaterialButton
    private val negativeButton: MaterialButton

    companion object {

        /**
         * With a null listener the click is simply dropped.
         */
        private fun dispatchPositiveClick(client: DialogHelper.ViewClickListener?, v: View) {
            client?.onFirstClick(v)
        }

        private fun dispatchNegativeClick(client: DialogHelper.ViewClickListener?, v: View) {
            client?.onSecondClick(v)
        }
    }

    init {
        inflate(context, R.layout.buttons_yes_no, this)

        positiveButton = findViewById(R.id.positive)
        negativeButton = findViewById(R.id.negative)
    }

    fun bind(
            positiveText: String? = null,
            negativeText: String? = null,
            listener: DialogHelper.ViewClickListener?
    ) {
        // A null or empty label hides the button with `GONE`, so it takes no space, and leaves its
        // old click handler unchanged.
        if (!TextUtils.isEmpty(positiveText)) {
            positiveButton.visibility = View.VISIBLE
            positiveButton.text = positiveText
            positiveButton.setOnClickListener { dispatchPositiveClick(listener, it) }
        } else {
            positiveButton.visibility = View.GONE
        }

        // The negative button follows the same rule on its own, so either button, both or neither
        // may be visible.
        if (!TextUtils.isEmpty(negativeText)) {
            negativeButton.visibility = View.VISIBLE
            negativeButton.text = negativeText
            negativeButton.setOnClickListener { dispatchNegativeClick(listener, it) }
        } else {
            negativeButton.visibility = View.GONE
        }
    }
}
