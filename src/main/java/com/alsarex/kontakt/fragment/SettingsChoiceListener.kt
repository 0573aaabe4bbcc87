/*
 * Handles the user's pick in the friend-request dialog that FriendRequestListener opens. The
 * picked text selects one of three modes. Each mode shows a loading dialog on the fragment, passes
 * the shared AccountPushSettings through PushSettingsUtil, and sends settings.settings with
 * VkAccountApi.setPushSettings, attaching a result callback. Cancelling only closes the dialog.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import com.alsarex.kontakt.R
import dialogs.DialogHelper
import app.kontakt.extensions.PushSettingsUtil
import api.APIManager.ActionCallback as ApiCallback
import app.vk.api.VkAccountApi
import app.settings.DefaultSettingsCallback
import app.settings.MutualSettingsCallback
import app.settings.OffSettingsCallback
import progress.LoadingDialog

/**
 * Holds the originating listener plus the switch's requested state and callback. The result
 * handlers read these three fields through this object.
 */
class SettingsChoiceListener internal constructor(
    internal val friendRequest: FriendRequestListener,
    internal val enabled: Boolean,
    internal val callback: ApiCallback?
) : DialogHelper.TextInputListener {

    /**
     * Matching is exact and case-sensitive: "off" and "mutual" pick those modes, and any other
     * text, such as "Off", takes the turn-on branch.
     */
    override fun onTextInput(dialog: DialogInterface, text: String) {

        // Applies the chosen friend request mode, then sends the updated settings
        when(text) {
            "off" -> {
                // A new holder is stored on the fragment first, so the result callbacks'
                // settingsHolder?.dismiss() acts on this instance.
                friendRequest.fragment.progressDialog = LoadingDialog(friendRequest.fragment.context)
                friendRequest.fragment.progressDialog?.show(friendRequest.fragment.getString(R.string.loading),
                    LoadingDialog.ProgressTextColor.Black)
                // Runs before the request is built, so whatever it changes on settings is part of
                // the payload sent next.
                PushSettingsUtil.turnOffFriend(friendRequest.settings)
                VkAccountApi.setPushSettings(friendRequest.settings.settings,
                    callback = OffSettingsCallback(friendRequest.fragment, friendRequest.settings, enabled, callback, dialog))
            }
            "mutual" -> {
                friendRequest.fragment.progressDialog = LoadingDialog(friendRequest.fragment.context)
                friendRequest.fragment.progressDialog?.show(friendRequest.fragment.getString(R.string.loading),
                    LoadingDialog.ProgressTextColor.Black)
                PushSettingsUtil.setFriendMutual(friendRequest.settings)
                VkAccountApi.setPushSettings(friendRequest.settings.settings,
                    callback = MutualSettingsCallback(dialog, friendRequest.fragment, friendRequest.settings, enabled, callback))
            }
            else -> {
                friendRequest.fragment.progressDialog = LoadingDialog(friendRequest.fragment.context)
                friendRequest.fragment.progressDialog?.show(friendRequest.fragment.getString(R.string.loading),
                    LoadingDialog.ProgressTextColor.Black)
                PushSettingsUtil.turnOnFriend(friendRequest.settings)
                VkAccountApi.setPushSettings(friendRequest.settings.settings,
                    callback = DefaultSettingsCallback(dialog, friendRequest.fragment, friendRequest.settings, enabled, callback))
            }
        }
    }

    /**
     * Closes the dialog without sending anything or invoking callback, so the switch's caller is
     * never notified.
     */
    override fun onCancel(dialog: DialogInterface) {

        dialog.dismiss()
    }
}
