/*
 * Handles the result of leaving a chat. On success it reloads the chat, shows a confirmation and
 * re-enables input; on error it shows the error text.
 */
package app.chat

import android.widget.Toast
import api.APIManager
import com.alsarex.kontakt.R
import com.vk.api.sdk.exceptions.VKApiExecutionException

class LeaveChatCallback internal constructor(private val chat: ChatFragment) : APIManager.ActionCallback() {
    override fun onError(throwable: VKApiExecutionException?) {
        super.onError(throwable)
        chat.context?.let {
            // Falls back to the generic error string when the exception or its message is null.
            val message = throwable?.message ?: it.getString(R.string.an_error_occurred)
            Toast.makeText(it, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSuccess() {
        chat.onReload()
        chat.context?.let {
            Toast.makeText(it, R.string.message_leaved, Toast.LENGTH_SHORT).show()
        }
        chat.updateInputState(true)
    }
}
