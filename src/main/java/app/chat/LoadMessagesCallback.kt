/*
 * Handles the result of a message-loading API request. On success it empties the fragment's
 * message list and refreshes the adapter; on either outcome the playback holder is hidden.
 */
package app.chat

import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class LoadMessagesCallback(private val root: ChatFragment) : VKApiCallback<Int> {

    fun clearMessages(count: Int) {
        // The null-safe calls make this a no-op while the fragment has no adapter.
        root.getMessageAdapter()?.items?.clear()
        root.getMessageAdapter()?.notifyDataSetChanged()
        root.getPlaybackHolder()?.hide()
    }

    override fun fail(error: VKApiExecutionException) {
        root.getPlaybackHolder()?.hide()
    }

    override fun success(response: Int) {
        clearMessages(response)
    }
}
