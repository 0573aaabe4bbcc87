/*
 * Handles the server reply after likes are set to friends of friends. Failure leaves the choice
 * dialog open, restores the section, closes the loading dialog and shows a toast. Success closes
 * the choice dialog, saves the friends-of-friends setting and updates the fragment.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import api.APIManager
import app.kontakt.extensions.PushSettingsUtil
import com.vk.api.sdk.exceptions.VKApiExecutionException

class LikesFriendsCallback(val confirm : LikesConfirmListener, private val dialog: DialogInterface) :
        APIManager.ActionCallback() {

    override fun onError(error: VKApiExecutionException?) {
        super.onError(error)
        confirm.switchListener.fragment.run {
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
        // The choice dialog is closed first, before any fragment state is touched.
        dialog.dismiss()
        confirm.switchListener.fragment.run {
            context?.let { PushSettingsUtil.saveSetLikeFriendsOfFriends(it, confirm.switchListener.settings) }
            // For example, if the row reported enabled = false and the user picks friends of
            // friends, the setting is still saved but the row's callback is not called.
            if (confirm.enabled)
                confirm.callback?.onSuccess()
            showSection()
            progressDialog?.dismiss()
        }
    }

}
