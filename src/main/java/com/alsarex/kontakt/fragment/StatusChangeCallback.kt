/*
 * Finishes a group status change: both outcomes dismiss the shared loading dialog and toast,
 * showing the exception text or a generic message on error, and only success applies the new
 * status to the fragment.
 */
package com.alsarex.kontakt.fragment

import android.widget.Toast
import api.APIManager
import com.alsarex.kontakt.R
import com.vk.api.sdk.exceptions.VKApiExecutionException
import progress.LoadingDialog
import kotlin.jvm.internal.Ref

/**
 * The dialog is read from the Ref when a callback fires, not at construction, so its element may
 * be assigned after this object is built.
 */
class StatusChangeCallback(
    private val loading: Ref.ObjectRef<LoadingDialog>,
    private val fragment: GroupFragment,
    private val status: String
) : APIManager.ActionCallback() {
    override fun onError(e: VKApiExecutionException?) {
        loading.element.dismiss()
        val context = fragment.context
        if (context != null) {
            Toast.makeText(
                context,
                e?.toString() ?: fragment.getString(R.string.an_error_occurred),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onSuccess() {
        loading.element.dismiss()
        val context = fragment.context
        if (context != null) {
            Toast.makeText(
                context,
                fragment.getString(R.string.status_success_changed),
                Toast.LENGTH_SHORT
            ).show()
        }
        // This runs only on success, after the toast, so an error leaves the fragment's status as
        // it was.
        fragment.applyStatus(status)
    }
}
