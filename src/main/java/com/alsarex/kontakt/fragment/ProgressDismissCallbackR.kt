/*
 * Follows the same flow as the other progress-dismiss callbacks: either outcome dismisses the
 * progress dialog, success reloads the user profile, and failure logs and toasts, differing only
 * in the toast text.
 */
package com.alsarex.kontakt.fragment

import android.util.Log
import android.widget.Toast
import com.alsarex.kontakt.R
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class ProgressDismissCallbackR(private val userFragment: UserFragment) : VKApiCallback<Boolean> {
    override fun success(value: Boolean) {
        onActionSuccess(value)
    }

    override fun fail(error: VKApiExecutionException) {
        Log.e("UserFragment", error.toString())
        userFragment.progressDialog?.dismiss()
        // Shows the exception message, or the generic an_error_occurred string when the message is
        // null, instead of the full toString.
        userFragment.context?.let { Toast.makeText(it,  error.message ?: userFragment.context?.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show() }
    }

    fun onActionSuccess(value: Boolean) {
        userFragment.progressDialog?.dismiss()
        userFragment.reloadUserProfile()
    }
}
