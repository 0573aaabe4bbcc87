/*
 * Turns the option picked in the repost dialog into a push-settings request. The loading dialog is
 * stored on the fragment so the result handler can close it later. The settings object shared
 * through the switch listener is changed in memory before the request. The chosen handler receives
 * this listener and the dialog, and reads enabled and callback from here when the reply arrives.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import com.alsarex.kontakt.R
import dialogs.DialogHelper
import api.APIManager
import app.vk.api.VkAccountApi as VkApi
import app.kontakt.extensions.PushSettingsUtil
import progress.LoadingDialog

/**
 * enabled is the switch state reported by the row, and callback is the row's own callback; this
 * class only passes both on to the result handlers.
 */
class RepostConfirmListener(val switchListener: RepostSwitchListener, val enabled: Boolean,
                            val callback: APIManager.ActionCallback?) :
        DialogHelper.TextInputListener {

    /**
     * Only the exact strings "off" and "fr_of_fr" select those modes; every other text, an empty
     * string included, turns reposts on.
     */
    override fun onTextInput(dialog: DialogInterface, text: String) {
        // Each option shows a progress dialog, updates the local settings and sends them to the server
        when (text) {
            "off" -> {
                switchListener.fragment.run {
                    progressDialog = LoadingDialog(context)
                    progressDialog?.show(getString(R.string.loading),
                            LoadingDialog.ProgressTextColor.Black)
                }
                // The mode is written into settings first, so the payload of the request already
                // carries the new value.
                PushSettingsUtil.turnOffRepost(switchListener.settings)
                VkApi.setPushSettings(switchListener.settings.settings,
                        callback = RepostOffCallback(this, dialog))
            }
            "fr_of_fr" -> {
                switchListener.fragment.run {
                    progressDialog = LoadingDialog(context)
                    progressDialog?.show(getString(R.string.loading),
                            LoadingDialog.ProgressTextColor.Black)
                }
                PushSettingsUtil.setRepostFriendsOfFriends(switchListener.settings)
                VkApi.setPushSettings(switchListener.settings.settings,
                        callback = RepostFriendsCallback(this, dialog))
            }
            else -> {
                switchListener.fragment.run {
                    progressDialog = LoadingDialog(context)
                    progressDialog?.show(getString(R.string.loading),
                            LoadingDialog.ProgressTextColor.Black)
                }
                PushSettingsUtil.turnOnRepost(switchListener.settings)
                VkApi.setPushSettings(switchListener.settings.settings,
                        callback = RepostDefaultCallback(this, dialog))
            }
        }
    }

    /**
     * Cancelling closes the dialog only: no settings change, no request, and the row's callback is
     * not called.
     */
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }

}
