/*
 * Ends an APIManager action run behind a LoadingDialog: either outcome dismisses the dialog,
 * success reloads the group, and failure shows the error as a toast.
 */
package com.alsarex.kontakt.fragment

import android.widget.Toast
import api.APIManager
import com.alsarex.kontakt.R
import com.vk.api.sdk.exceptions.VKApiExecutionException
import progress.LoadingDialog

class ErrorToastCallback(
    private val loading: LoadingDialog,
    private val fragment: GroupFragment
) : APIManager.ActionCallback() {

    override fun onError(e: VKApiExecutionException?) {
        loading.dismiss()
        // No toast appears once the fragment is detached, and a null exception falls back to the
        // generic error string.
        if (fragment.context != null) {
            val note = e?.toString() ?: fragment.getString(R.string.an_error_occurred)
            Toast.makeText(
                fragment.context,
                note,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onSuccess() {
        loading.dismiss()
        fragment.loadGroup()
    }
}
