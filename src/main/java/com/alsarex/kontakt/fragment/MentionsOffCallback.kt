/*
 * Completes the request that turns mention pushes off. Errors are handled as in the other mention
 * callbacks. On success the off state is saved locally, the section and loading dialog are reset,
 * and the choice dialog is closed last.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import api.APIManager
import app.kontakt.extensions.PushSettingsUtil
import com.vk.api.sdk.exceptions.VKApiExecutionException

class MentionsOffCallback(val choice: MentionsChoiceListener, val dialog: DialogInterface): APIManager.ActionCallback() {
    override fun onError(error: VKApiExecutionException?) {
        super.onError(error)

        choice.settingsListener.fragment.showSection()
        choice.settingsListener.fragment.progressDialog?.dismiss()
        choice.settingsListener.fragment.context?.let {
            Toast.makeText(it, error?.toString() ?: choice.settingsListener.fragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSuccess() {
        // A detached fragment gives no context, so the local save is skipped but the success path
        // carries on.
        choice.settingsListener.fragment.context?.let {
            PushSettingsUtil.saveTurnOffMention(it, choice.settingsListener.settings)
        }

        // The caller's callback fires only when enabled is false, the reverse of the turn-on and
        // friends-of-friends cases.
        if (!choice.enabled)
            choice.callback?.onSuccess()

        choice.settingsListener.fragment.showSection()
        choice.settingsListener.fragment.progressDialog?.dismiss()

        dialog.dismiss()
    }
}
