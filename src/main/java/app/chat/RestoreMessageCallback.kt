/*
 * Finishes a message restore request, and both outcomes dismiss the loading dialog first. Success
 * notifies the fragment about the message and shows a confirmation toast when the fragment has a
 * context. An error runs the base handling, then shows the error text, or a generic string when
 * the error is null.
 */
package app.chat

import android.widget.Toast
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Message
import com.vk.api.sdk.exceptions.VKApiExecutionException
import progress.LoadingDialog

class RestoreMessageCallback(
    private val loading: LoadingDialog,
    private val chatFragment: ChatFragment,
    private val message: Message
) : APIManager.ActionCallback() {

    override fun onSuccess() {
        loading.dismiss()
        chatFragment.notifyMessage(message)
        if (chatFragment.getContext() != null)
            Toast.makeText(
                chatFragment.getContext(), R.string.message_successfully_restored,
                Toast.LENGTH_SHORT
            ).show()
    }

    override fun onError(error: VKApiExecutionException?) {
        loading.dismiss()
        super.onError(error)
        val context = chatFragment.getContext()
        if (context != null) Toast.makeText(
            context,
            error?.toString() ?: chatFragment.getString(R.string.an_error_occurred),
            Toast.LENGTH_SHORT
        ).show()
    }


}
