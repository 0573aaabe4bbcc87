/*
 * Handles the option picked in the comment push dialog. It shows a loading dialog, changes the
 * shared AccountPushSettings in memory through PushSettingsUtil, and then sends settings.settings
 * to the server. The callback passed with the request is matched to the choice. That callback
 * receives this listener and the dialog, and later reads settingsListener, enabled and callback
 * from it to finish the work.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import com.alsarex.kontakt.R
import api.APIManager
import app.vk.api.VkAccountApi as VkApi
import dialogs.DialogHelper
import app.kontakt.extensions.PushSettingsUtil
import progress.LoadingDialog

class CommentChoiceListener(val settingsListener: CommentSettingsListener, val enabled: Boolean, val callback: APIManager.ActionCallback?): DialogHelper.TextInputListener {
    override fun onTextInput(dialog: DialogInterface, action: String) {
        // Only "off" and "fr_of_fr" are told apart. Any other action string, unknown ones
        // included, turns comments on.
        when (action) {
            "off"-> {
                // The loading dialog is stored on the fragment so the callback can dismiss it once
                // the request ends.
                settingsListener.fragment.progressDialog = LoadingDialog(settingsListener.fragment.context)
                settingsListener.fragment.progressDialog?.show(settingsListener.fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                // The settings are changed before the request so that setPushSettings sends the
                // new value.
                PushSettingsUtil.turnOffComment(settingsListener.settings)
                VkApi.setPushSettings(settingsListener.settings.settings, callback = CommentOffCallback(this, dialog))
            }
            "fr_of_fr"-> {
                settingsListener.fragment.progressDialog = LoadingDialog(settingsListener.fragment.context)
                settingsListener.fragment.progressDialog?.show(settingsListener.fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                PushSettingsUtil.setCommentFriendsOfFriends(settingsListener.settings)
                // The friends-of-friends choice passes this listener and the dialog to
                // StoriesFriendsCallback.
                VkApi.setPushSettings(settingsListener.settings.settings, callback = StoriesFriendsCallback(this, dialog))
            }
            else-> {
                settingsListener.fragment.progressDialog = LoadingDialog(settingsListener.fragment.context)
                settingsListener.fragment.progressDialog?.show(settingsListener.fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                PushSettingsUtil.turnOnComment(settingsListener.settings)
                VkApi.setPushSettings(settingsListener.settings.settings, callback = CommentDefaultCallback(this, dialog))
            }
        }
    }

    /**
     * Cancel only closes the dialog. The settings are not touched and the caller's callback is not
     * called.
     */
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }
}
