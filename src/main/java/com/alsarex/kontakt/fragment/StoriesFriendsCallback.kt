/*
 * Applies a push-settings reply for a friends-of-friends choice made through a
 * CommentChoiceListener. It reads that listener's fragment, settings, enabled flag and callback.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import api.APIManager
import app.kontakt.extensions.PushSettingsUtil
import com.vk.api.sdk.exceptions.VKApiExecutionException

/**
 * Result handler reached through choice.settingsListener. The dialog is dismissed only on success, so after
 * an error it stays open.
 */
class StoriesFriendsCallback(val choice: CommentChoiceListener, private val dialog: DialogInterface) :
        APIManager.ActionCallback() {

    /**
     * The section is restored and the loading dialog closed before the toast; a null error falls
     * back to the generic message.
     */
    override fun onError(error: VKApiExecutionException?) {
        super.onError(error)
        choice.settingsListener.fragment.run {
            showSection()
            progressDialog?.dismiss()
            context?.let {
                Toast.makeText(it,
                        error?.toString() ?: getString(R.string.an_error_occurred),
                        Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onSuccess() {
        dialog.dismiss()
        choice.settingsListener.fragment.run {
            // The save uses the comment friends-of-friends call on the settings reached through
            // choice, and runs only while the fragment has a context.
            context?.let { PushSettingsUtil.saveSetCommentFriendsOfFriends(it, choice.settingsListener.settings) }
            // Success is passed to the callback only when choice reported the switch as turned on.
            if (choice.enabled)
                choice.callback?.onSuccess()
            showSection()
            progressDialog?.dismiss()
        }
    }

}
