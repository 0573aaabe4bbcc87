/*
 * Handles the result of a mark-as-spam request on selected chat messages. On success it removes
 * only the ids the server reports as done, leaves selection mode and hides the toolbar's selection
 * bar. Both branches show a toast only while the fragment is still attached.
 */
package app.chat

import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.vk.api.model.VKApiIdsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class MarkSpamCallback2(private val chat: ChatFragment) : VKApiCallback<VKApiIdsResponse> {
    override fun success(result: VKApiIdsResponse) {
        chat.onMessagesDeleted(result.successIds)
        chat.onCloseSelection()
        chat.mToolbar.hideSelectionLayout()
        chat.context?.let {
            Toast.makeText(it, R.string.message_marked_as_spam, Toast.LENGTH_SHORT).show()
        }
    }

    override fun fail(error: VKApiExecutionException) {
        chat.context?.let {
            // Falls back to the generic error text when the exception has no message.
            val message: String = error.message ?: it.getString(R.string.an_error_occurred)
            Toast.makeText(it, message, Toast.LENGTH_SHORT).show()
        }
    }

}
