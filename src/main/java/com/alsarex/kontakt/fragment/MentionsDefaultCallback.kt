/*
 * Completes the request that turns mention pushes on. On error it calls showSection, dismisses the
 * loading dialog and toasts the error text, or a generic message when error is null. On success it
 * closes the choice dialog first, stores the settings locally and may notify the caller.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import api.APIManager
import app.kontakt.extensions.PushSettingsUtil
import com.vk.api.sdk.exceptions.VKApiExecutionException

class MentionsDefaultCallback(val choice: MentionsChoiceListener, val dialog: DialogInterface): APIManager.ActionCallback() {
    override fun onError(error: VKApiExecutionException?) {
        super.onError(error)

        choice.settingsListener.fragment.showSection()
        choice.settingsListener.fragment.progressDialog?.dismiss()
        // Fragment context is null once the fragment is detached, so no toast is shown then.
        choice.settingsListener.fragment.context?.let {
            Toast.makeText(it, error?.toString() ?: choice.settingsListener.fragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSuccess() {
        dialog.dismiss()

        choice.settingsListener.fragment.context?.let {
            PushSettingsUtil.saveTurnOnMention(it, choice.settingsListener.settings)
        }

        // The caller's callback fires only when enabled is true, that is, when the toggle was
        // switched on.
        if (choice.enabled)
            choice.callback?.onSuccess()

        choice.settingsListener.fragment.showSection()
        choice.settingsListener.fragment.progressDialog?.dismiss()
    }
}
