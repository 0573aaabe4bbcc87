/*
 * Handles the server's reply to a request to delete one peer's conversation. On success it removes
 * the row, lowers the paging offset, closes the loading dialog in the shared reference, clears the
 * peer's local data and shows a confirmation.
 */
package com.alsarex.kontakt.fragment

import android.widget.Toast
import app.adapter.DialogAdapter
import progress.LoadingDialog
import com.alsarex.kontakt.R
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import kotlin.jvm.internal.Ref
import kotlin.math.max

class DeleteDialogCallback(private val fragment: MessagesFragment, private val peerId: Long, private val dialogRef: Ref.ObjectRef<LoadingDialog?>) : VKApiCallback<Any> {
    fun onDeleteSuccess(result: Int) {
        val adapter = fragment.adapter as DialogAdapter
        fragment.removeConversationItem(adapter, peerId)
        // The offset drops by one so the next page does not skip a row now that one is gone, and
        // max keeps it at zero, e.g. 0 - 1 gives 0.
        fragment.offset = max(0, fragment.offset - 1)
        dialogRef.element?.dismiss()
        fragment.deleteDialogFromRealm(peerId)
        val c = fragment.context
        if (c != null) {
            Toast.makeText(c, R.string.message_dialog_success_deleted, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * On failure the row and local data stay, as the server kept them, and the error text is shown.
     */
    override fun fail(error: VKApiExecutionException) {
        dialogRef.element?.dismiss()
        if (fragment.context != null) {
            Toast.makeText(fragment.context, error.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    override fun success(result: Any) {
        // The result is cast to Number and narrowed to Int, so a non-numeric result throws here.
        onDeleteSuccess((result as Number).toInt())
    }
}
