/*
 * Shows a loading dialog whose bar fills over a fixed 10 second countdown. show starts the timer,
 * and each tick updates the bar and the percent text. completeLoading jumps to 100 and dismisses
 * half a second later. Cancel stops the timer and dismisses the dialog. When the countdown runs
 * out, finishCallback is invoked.
 */
package app.ui

import android.app.Dialog
import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.kontakt.extensions.getSelectedColor
import com.alsarex.kontakt.R

class ProgressDialogFragment : DialogFragment() {
    private lateinit var progressBar: ProgressBar
    private lateinit var titleView: TextView
    private lateinit var progressTextView: TextView
    private lateinit var cancelButton: Button
    /**
     * Created and started in show, so it exists only after show has been called.
     */
    private lateinit var counter: CountDownTimer

    /**
     * Invoked by the timer's onFinish, whether or not the fragment is still added.
     */
    var finishCallback: (() -> Unit)? = null

    private class ProgressCountDownTimer(
        private val millis: Long,
        private val interval: Long,
        private val fragment: ProgressDialogFragment
    ) : CountDownTimer(millis, interval) {

        override fun onTick(millisUntilFinished: Long) {
            // Ticks can arrive while the fragment is not added, and the check keeps updateProgress
            // from touching the views then.
            if (fragment.isAdded) {
                // Progress counts the intervals elapsed so far
                val progress = ((millis - millisUntilFinished) / interval).toInt()
                // With 10000 ms and 100 ms steps, 4300 ms left gives (10000 - 4300) / 100 = 57, so
                // the bar and text show 57.
                fragment.updateProgress(progress)
            }
        }

        override fun onFinish() {
            fragment.finishCallback?.invoke()
        }
    }

    private fun updateProgress(progress: Int) {
        progressBar.progress = progress
        progressTextView.text = "$progress%"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = this.context ?: throw IllegalStateException("Activity cannot be null")

        // Both attributes come from this one array, so it is recycled only after the background id
        // is read below. The text color falls back to the selected color.
        val typedArray = context.theme.obtainStyledAttributes(intArrayOf(R.attr.mainTextColor, R.attr.dialogBackground))
        val mainTextColor = typedArray.getColor(0, context.getSelectedColor())

        val leftSpanString = SpannableStringBuilder(context.getString(R.string.ads_is_loading))
        leftSpanString.setSpan(
            ForegroundColorSpan(mainTextColor),
            0,
            leftSpanString.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val root = LayoutInflater.from(context).inflate(R.layout.dialog_progress_loading, null)

        progressBar = root.findViewById(R.id.progressBar)
        titleView = root.findViewById(R.id.title)
        progressTextView = root.findViewById(R.id.progressText)
        cancelButton = root.findViewById(R.id.cancelButton)

        progressBar.isIndeterminate = false
        progressBar.progress = 0
        titleView.text = leftSpanString
        progressTextView.text = ""
        cancelButton.setText(R.string.cancel)
        cancelButton.setOnClickListener { onCancelClicked() }

        val dialog = AlertDialog.Builder(context, R.style.DialogTheme)
            .setView(root)
            .create()

        // Uses the theme's dialog background, or rounded_dialog when the attribute is missing.
        dialog.window?.setBackgroundDrawableResource(typedArray.getResourceId(1, R.drawable.rounded_dialog))
        typedArray.recycle()

        return dialog
    }

    private fun onCancelClicked() {
        // The timer exists only if show ran, and the check avoids reading the uninitialized
        // property.
        if (::counter.isInitialized) counter.cancel()
        dismiss()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        // 10000 ms in 100 ms steps gives 100 intervals, one per percent.
        counter = ProgressCountDownTimer(10000L, 100L, this)
        counter.start()
    }

    fun completeLoading() {
        if (!isAdded) return
        counter.cancel()
        updateProgress(100)
        // Dismissal is delayed by 500 ms so the full bar stays visible briefly, and it is posted
        // through the progress bar.
        progressBar.postDelayed({ dismissLater() }, 500L)
    }

    private fun dismissLater() {
        dismiss()
    }
}
