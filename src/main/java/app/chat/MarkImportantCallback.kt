/*
 * Handles the result of marking messages as important or not important. The result is the list of
 * affected message ids. Each matching message in the chat adapter gets the constructor's flag and
 * is redrawn. The changed messages are then stored, and selection mode is closed.
 */
package app.chat

import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Message
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

/**
 * VKApiCallback for important messages marking
 */
class MarkImportantCallback internal constructor(private val chat: ChatFragment, private val important: Boolean) : VKApiCallback<List<Int>> {
    override fun success(result: List<Int>) {
        chat.adapter?.let { adapter ->

            // update items in adapter
            val list = VKList<Message>()
            for (i in 0 until adapter.items.size) {
                with(adapter.items[i]) {
                    if(this is Message) {
                        // Only items that are Message instances and whose id appears in the result
                        // are updated; other item types are skipped.
                        if (result.contains(this.id)) {
                            important = this@MarkImportantCallback.important
                            list.add(this)
                            adapter.notifyItemChanged(i)
                        }
                    }
                }
            }

            // Without an adapter nothing is stored, but selection still closes and the toast still
            // shows.
            chat.storeImportantMessages(result.toMutableList(), list, important)

        }
        chat.onCloseSelection()
        chat.mToolbar.hideSelectionLayout()
        chat.context?.let { Toast.makeText(it, R.string.message_marked_as_important, Toast.LENGTH_SHORT).show() }
    }

    override fun fail(error: VKApiExecutionException) {
        chat.context?.let { Toast.makeText(it, error.message ?: it.resources.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show() }
    }
}
