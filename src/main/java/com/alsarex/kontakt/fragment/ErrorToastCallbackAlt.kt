/*
 * Same flow as ErrorToastCallback: the LoadingDialog is dismissed first, then success calls
 * GroupFragment.loadGroup and failure shows a short toast.
 */
package com.alsarex.kontakt.fragment

import android.widget.Toast
import api.APIManager
import com.alsarex.kontakt.R
import com.vk.api.sdk.exceptions.VKApiExecutionException
import progress.LoadingDialog

class ErrorToastCallbackAlt(
    private val loading: LoadingDialog,
    private val fragment: GroupFragment
) : APIManager.ActionCallback() {

    override fun onError(e: VKApiExecutionException?) {
        loading.dismiss()
        // Skipped when the fragment has no context; a null exception shows the an_error_occurred
        // string.
        if (fragment.context != null) {
            Toast.makeText(
                fragment.context,
                e?.toString() ?: fragment.getString(R.string.an_error_occurred),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onSuccess() {
        loading.dismiss()
        fragment.loadGroup()
    }
}
