/*
 * Holds at most one dialog at a time. open dismisses any current dialog, builds a new one, shows
 * it and stores it in the dialog field, which both dismiss and the delayed close in showMessage
 * read.
 */
package progress

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Small progress window with a line of text. `show` keeps it up, undismissable, until `dismiss`;
 * `showMessage` shows just the text and closes by itself. With a null context nothing is shown.
 */
class LoadingDialog(private val context: Context?) {

    enum class ProgressTextColor(val color: Int) {
        Black(Color.BLACK)
    }

    private var dialog: Dialog? = null

    fun show(text: String, textColor: ProgressTextColor) {
        // Turning off cancelling means the back key cannot close the spinner; only dismiss can.
        open(text, textColor.color, true)?.setCancelable(false)
    }

    fun showMessage(text: String) {
        val shown = open(text, Color.BLACK, false) ?: return
        shown.setCanceledOnTouchOutside(true)
        // The identity check stops a timer left by an earlier message from closing a dialog opened
        // during its two seconds.
        Handler(Looper.getMainLooper()).postDelayed({ if (dialog === shown) dismiss() }, MESSAGE_DURATION_MS)
    }

    fun dismiss() {
        // Clears the reference even when the dialog is no longer showing, so calling dismiss twice
        // is harmless.
        dialog?.let { if (it.isShowing) it.dismiss() }
        dialog = null
    }

    private fun open(text: String, textColor: Int, withProgress: Boolean): Dialog? {
        val ctx = context ?: return null
        dismiss()
        // Converts 16 dp to pixels: at density 2.0 the padding is 32 px.
        val padding = (16 * ctx.resources.displayMetrics.density).toInt()
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(Color.WHITE)
            if (withProgress) addView(ProgressBar(ctx).apply { isIndeterminate = true })
            addView(TextView(ctx).apply {
                this.text = text
                setTextColor(textColor)
                gravity = Gravity.CENTER
            })
        }
        return Dialog(ctx).apply {
            setContentView(content)
            show()
            dialog = this
        }
    }

    companion object {
        private const val MESSAGE_DURATION_MS = 2000L
    }
}
