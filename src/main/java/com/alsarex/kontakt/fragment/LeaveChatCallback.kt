/*
 * Handles the result of leaving a chat. Whether leaving works or fails, it then asks the server to
 * delete the conversation, and that reply decides how the list, the loading dialog and local data
 * change. When the delete succeeds, the row is removed, the dialog is closed and the peer's local
 * data is cleared. The fragment's adapter must be a DialogAdapter, because each delete-success
 * path casts to it.
 */
package com.alsarex.kontakt.fragment

import android.widget.Toast
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager
import app.adapter.DialogAdapter
import progress.LoadingDialog
import app.vk.api.MessagesApi
import kotlin.jvm.internal.Ref
import kotlin.math.max

class LeaveChatCallback(private val peerId: Long,
                        private val fragment: MessagesFragment,
                        private val dialogRef: Ref.ObjectRef<LoadingDialog?>,
                        private val conversation: ConversationWithLastMessage) : APIManager.ActionCallback() {
    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)
        // Leaving failed, but the conversation is still deleted
        MessagesApi.deleteConversation(peerId, object: VKApiCallback<Any> {
            override fun success(result: Any) {
                val adapter = fragment.adapter as DialogAdapter
                // The row is found by conversation id, not peer id. If no row matches, for example
                // because it was already removed, index stays -1 and nothing is removed.
                var index = -1
                for (i in 0 until adapter.activeConversations.size) {
                    val item = adapter.activeConversations[i]
                    if (item.id == conversation.id) {
                        index = i
                        break
                    }
                }
                if (index >= 0) {
                    adapter.removeConversationAt(index)
                    // The list shrinks before the notification so the RecyclerView sees a count
                    // that matches the removal.
                    adapter.notifyItemRemoved(index)
                    // The log records the removed index and the size that remains, e.g. r3, 9.
                    FirebaseCrashlytics.getInstance().log("deleteDialogAndL r$index, ${adapter.activeConversations.size}")
                }
                dialogRef.element?.dismiss()
                val c = fragment.context
                if (c != null) {
                    Toast.makeText(c, R.string.message_leaved, Toast.LENGTH_SHORT).show()
                }
                fragment.deleteDialogFromRealm(peerId)
            }

            override fun fail(error: VKApiExecutionException) {
                val c = fragment.context
                if (c != null) {
                    dialogRef.element?.dismiss()
                    Toast.makeText(c, error.toString(), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    override fun onSuccess() {

        MessagesApi.deleteConversation(peerId, object: VKApiCallback<Any> {
            override fun success(result: Any) {
                val adapter = fragment.adapter as DialogAdapter
                fragment.removeConversationItem(adapter, peerId)
                // As in a plain delete, the offset drops by one and stops at zero.
                fragment.offset = max(0, fragment.offset - 1)
                dialogRef.element?.dismiss()
                val c = fragment.context
                if (c != null) {
                    Toast.makeText(c, R.string.message_leaved, Toast.LENGTH_SHORT).show()
                }

                fragment.deleteDialogFromRealm(peerId)
            }

            // Even when the delete request fails, the row and local data are removed. The toast
            // shows the exception message, or a generic error string when the message is null.
            override fun fail(exception: VKApiExecutionException) {
                dialogRef.element?.dismiss()
                val adapter = fragment.adapter as DialogAdapter
                fragment.removeConversationItem(adapter, peerId)
                fragment.deleteDialogFromRealm(peerId)
                val c = fragment.context
                if (c != null) {
                    val message = exception.message ?: c.resources.getString(R.string.an_error_occurred)
                    Toast.makeText(c, message, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
