/*
 * Shows a short toast made of the an_error_occurred string followed directly by the throwable's
 * message. Nothing is shown once the fragment has no context.
 */
package app.chat

import android.widget.Toast

internal class ShowRemovePinnedErrorCoroutine(
    private val chatFragment: ChatFragment,
    private val error: Throwable
) {
    fun run() {
        val context = chatFragment.getContext() ?: return
        Toast.makeText(
            context,
            chatFragment.getString(com.alsarex.kontakt.R.string.an_error_occurred) + error.message,
            Toast.LENGTH_SHORT
        ).show()
    }
}
