/*
 * Handles the result of the request that sets friend-request notifications to mutual, with the
 * same error path as the on and off handlers.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import app.kontakt.extensions.PushSettingsUtil
import api.APIManager.ActionCallback as ApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class MutualSettingsCallback internal constructor(
    private val choice: SettingsChoiceListener,
    private val dialog: DialogInterface
) : ApiCallback() {

    override fun onError(e: VKApiExecutionException?) {
        super.onError(e)
        choice.friendRequest.fragment.showSection()
        choice.friendRequest.fragment.progressDialog?.dismiss()
        choice.friendRequest.fragment.context?.let {
            Toast.makeText(it,
                e?.toString() ?: choice.friendRequest.fragment.getString(R.string.an_error_occurred),
                Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The choice dialog is closed first. The mutual mode is saved locally only while the fragment
     * still has a context.
     */
    override fun onSuccess() {
        dialog.dismiss()
        choice.friendRequest.fragment.context?.let {
            PushSettingsUtil.saveSetFriendMutual(it, choice.friendRequest.settings)
        }
        // As in the on handler, success reaches the caller only when enabled is true.
        if (choice.enabled) choice.callback?.onSuccess()
        choice.friendRequest.fragment.showSection()
        choice.friendRequest.fragment.progressDialog?.dismiss()
    }
}
