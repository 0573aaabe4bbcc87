/*
 * Closes out a progress-dialog action: success dismisses the dialog and reloads the user profile,
 * while failure logs the exception under the UserFragment tag, dismisses the dialog and shows the
 * exception in a toast.
 */
package com.alsarex.kontakt.fragment

import android.util.Log
import android.widget.Toast
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class ProgressDismissCallbackP(private val userFragment: UserFragment) : VKApiCallback<Boolean> {
    override fun success(value: Boolean) {
        onActionSuccess(value)
    }

    override fun fail(error: VKApiExecutionException) {
        Log.e("UserFragment", error.toString())
        userFragment.progressDialog?.dismiss()
        // No toast appears when the fragment is detached and its context is null.
        userFragment.context?.let { Toast.makeText(it, error.toString(), Toast.LENGTH_SHORT).show() }
    }

    fun onActionSuccess(value: Boolean) {
        userFragment.progressDialog?.dismiss()
        userFragment.reloadUserProfile()
    }
}
