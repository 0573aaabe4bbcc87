/*
 * Handles the result of the request that turns friend-request notifications off.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import app.kontakt.extensions.PushSettingsUtil
import api.APIManager.ActionCallback as ApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class OffSettingsCallback internal constructor(
    private val choice: SettingsChoiceListener,
    private val dialog: DialogInterface
) : ApiCallback() {

    /**
     * Uses the same recovery as the other handlers: the section is restored, the loader hidden,
     * and the error or fallback text toasted if a context remains.
     */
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
     * Unlike the on and mutual handlers, this one dismisses the choice dialog last, after local
     * saving and the UI restore.
     */
    override fun onSuccess() {
        choice.friendRequest.fragment.context?.let {
            PushSettingsUtil.saveTurnOffFriend(it, choice.friendRequest.settings)
        }
        // The test is inverted here: success is reported only when the switch asked to disable, so
        // enabled=false calls callback.onSuccess().
        if (!choice.enabled) choice.callback?.onSuccess()
        choice.friendRequest.fragment.showSection()
        choice.friendRequest.fragment.progressDialog?.dismiss()
        dialog.dismiss()
    }
}
