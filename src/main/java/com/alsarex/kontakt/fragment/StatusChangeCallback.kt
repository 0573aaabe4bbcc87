package com.alsarex.kontakt.fragment

import api.APIManager
import com.alsarex.kontakt.R
import com.vk.api.sdk.exceptions.VKApiExecutionException
import android.widget.Toast

class StatusChangeCallback(private val userFragment: UserFragment, private val status: String) : APIManager.ActionCallback() {
    override fun onSuccess() {
        UserFragment.getProgressDialog(userFragment)?.dismiss()
        userFragment.context?.let { Toast.makeText(it, userFragment.getString(R.string.status_success_changed), Toast.LENGTH_SHORT).show() }
        // The status is applied locally only after success; on error the old value stays.
        userFragment.setStatusValue(status)
    }
    override fun onError(e: VKApiExecutionException?) {
        UserFragment.getProgressDialog(userFragment)?.dismiss()
        // A null error or message falls back to the generic text.
        userFragment.context?.let { Toast.makeText(it, e?.message ?: userFragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show() }
    }
}
