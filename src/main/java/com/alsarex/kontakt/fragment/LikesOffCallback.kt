/*
 * Handles the server reply after likes are turned off. Failure leaves the choice dialog open and
 * shows a toast. Success saves the off state, updates the fragment and only then closes the choice
 * dialog, which comes later here than in the other handlers.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import api.APIManager
import app.kontakt.extensions.PushSettingsUtil
import com.vk.api.sdk.exceptions.VKApiExecutionException

class LikesOffCallback(val confirm : LikesConfirmListener, private val dialog: DialogInterface) :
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
        confirm.switchListener.fragment.run {
            context?.let { PushSettingsUtil.saveTurnOffLike(it, confirm.switchListener.settings) }
            // Inverted test: success is passed on only when the row reported the switch as turned
            // off.
            if (!confirm.enabled)
                confirm.callback?.onSuccess()
            showSection()
            progressDialog?.dismiss()
        }
        // Closing the dialog comes after the fragment updates.
        dialog.dismiss()
    }

}
