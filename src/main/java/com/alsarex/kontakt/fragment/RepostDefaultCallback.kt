/*
 * Handles the server reply after reposts are turned on. On failure it restores the fragment and
 * reports the error while the choice dialog stays open. On success it closes the choice dialog,
 * saves the settings and passes success on to the row.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import api.APIManager
import app.kontakt.extensions.PushSettingsUtil
import com.vk.api.sdk.exceptions.VKApiExecutionException

class RepostDefaultCallback(val confirm : RepostConfirmListener, private val dialog: DialogInterface) :
        APIManager.ActionCallback() {

    override fun onError(error: VKApiExecutionException?) {
        super.onError(error)
        confirm.switchListener.fragment.run {
            showSection()
            progressDialog?.dismiss()
            // A null context skips the toast; a null error shows the generic message instead of
            // its text.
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
        confirm.switchListener.fragment.run {
            // The save runs only while the fragment has a context.
            context?.let { PushSettingsUtil.saveTurnOnRepost(it, confirm.switchListener.settings) }
            // Success reaches the row's callback only when the switch was turned on.
            if (confirm.enabled)
                confirm.callback?.onSuccess()
            showSection()
            progressDialog?.dismiss()
        }
    }

}
