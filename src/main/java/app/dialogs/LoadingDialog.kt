/*
 * Shows a non-cancelable progress dialog with a title, a bar on a 0 to 100 scale, a percent text
 * and one button whose click handler the caller supplies. The view is built, themed and tinted
 * once in init, and afterwards the caller drives it through updateProgress and updateTitle.
 */
package app.dialogs

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper

import com.alsarex.kontakt.R

class LoadingDialog(context: Context, title: String, listener: View.OnClickListener?) : AlertDialog(context, R.style.DialogTheme) {

    private val loadingView: View
    private val titleText: TextView
    private val progressBar: ProgressBar
    private val progressText: TextView
    private val cancelButton: Button

    /**
     * Last value given to updateProgress, read back to build the percent text.
     */
    private var progress: Int = 0

    init {
        loadingView = LayoutInflater.from(ContextThemeWrapper(context, R.style.DialogTheme)).inflate(R.layout.dialog_progress_loading, null)
        titleText = loadingView.findViewById(R.id.title)
        progressBar = loadingView.findViewById(R.id.progressBar)
        progressText = loadingView.findViewById(R.id.progressText)
        cancelButton = loadingView.findViewById(R.id.cancelButton)

        titleText.text = title
        // The determinate bar runs from 0 to 100, so values passed to updateProgress are read as
        // percentages.
        progressBar.isIndeterminate = false
        progressBar.max = 100
        progressBar.progress = 0
        progressText.text = "0"

        setView(loadingView)
        // The background comes from the theme's dialogBackground attribute and falls back to
        // rounded_dialog when the theme does not set it. The typed array is recycled once the id
        // is read.
        val attrs = intArrayOf(R.attr.dialogBackground)
        val dialogTheme = context.theme.obtainStyledAttributes(attrs)
        val dialogBackgroundResId = dialogTheme.getResourceId(0, R.drawable.rounded_dialog)
        window?.setBackgroundDrawableResource(dialogBackgroundResId)
        dialogTheme.recycle()

        // mutate gives this bar its own drawable state, so the colorPrimary tint does not spread
        // to other bars sharing the drawable. BlendModeColorFilter is used from API 29, the
        // PorterDuff call before that.
        val progressDrawable = progressBar.progressDrawable.mutate()
        val typedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
        val colorPrimary = typedValue.data
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            progressDrawable.colorFilter = BlendModeColorFilter(colorPrimary, BlendMode.SRC_ATOP)
        } else {
            progressDrawable.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_ATOP)
        }
        // Back presses and outside taps do not close the dialog, so closing is left to the caller,
        // for example through the cancel button's listener.
        setCancelable(false)
        cancelButton.setOnClickListener(listener)
    }

    /**
     * Values are not clamped here: the bar limits itself to its max, while the text shows the raw
     * number, so 150 displays as 150%.
     */
    fun updateProgress(progress: Int) {
        this.progress = progress
        this.progressBar.progress = progress
        progressText.text = "${this.progress}%"
    }

    fun updateTitle(title: String) {
        this.titleText.text = title
    }
}
