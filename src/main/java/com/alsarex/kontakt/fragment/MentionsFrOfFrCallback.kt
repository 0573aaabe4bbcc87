/*
 * Completes the request that limits mention pushes to friends of friends. Error handling matches
 * the other mention callbacks. On success the dialog is closed first, the friends-of-friends state
 * is saved locally, and the section and loading dialog are reset.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import api.APIManager
import app.kontakt.extensions.PushSettingsUtil
import com.vk.api.sdk.exceptions.VKApiExecutionException

class MentionsFrOfFrCallback(val choice: MentionsChoiceListener, val dialog: DialogInterface): APIManager.ActionCallback() {
    override fun onError(error: VKApiExecutionException?) {
        super.onError(error)

        choice.settingsListener.fragment.showSection()
        choice.settingsListener.fragment.progressDialog?.dismiss()
        choice.settingsListener.fragment.context?.let {
            Toast.makeText(it, error?.toString() ?: choice.settingsListener.fragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSuccess() {
        dialog.dismiss()

        // Without a context the local save is skipped, while the dialog, the section and the
        // loading dialog are still handled.
        choice.settingsListener.fragment.context?.let {
            PushSettingsUtil.saveSetMentionFriendsOfFriends(it, choice.settingsListener.settings)
        }

        // As with turning mentions on, the caller is told only when enabled is true.
        if (choice.enabled)
            choice.callback?.onSuccess()

        choice.settingsListener.fragment.showSection()
        choice.settingsListener.fragment.progressDialog?.dismiss()
    }
}
