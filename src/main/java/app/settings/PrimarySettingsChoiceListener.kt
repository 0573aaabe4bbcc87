/*
 * Reacts to the option picked in the comment-notification choice dialog. Each branch does three
 * things. It puts a new LoadingDialog in fragment.progressDialog and shows it. It changes the
 * shared settings object in place through PushSettingsUtil. It sends the whole settings map with
 * VkAccountApi.setPushSettings, with a callback built from the dialog, fragment, settings and the
 * caller's invokeCallback and callback. "fr_of_fr" picks friends-of-friends, "off" turns comments
 * off, and any other text turns them on.
 */
package app.settings

import android.content.DialogInterface
import api.APIManager
import dialogs.DialogHelper
import app.kontakt.extensions.PushSettingsUtil
import app.vk.api.VkAccountApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import progress.LoadingDialog
import app.settings.SettingsFragment.*

class PrimarySettingsChoiceListener(
    private val fragment: SettingsFragment,
    private val settings: AccountPushSettings,
    private val invokeCallback: Boolean,
    private val callback: APIManager.ActionCallback?
) : DialogHelper.TextInputListener {

    // Matching is exact, so the option values the dialog sends must be these literal strings.
    // Settings is changed before the request goes out, so the object already holds the new choice
    // while the request is in flight.
    override fun onTextInput(dialog: DialogInterface, text: String) {
        if (text == "fr_of_fr") {
            fragment.progressDialog = LoadingDialog(fragment.context)
            fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
            PushSettingsUtil.setCommentFriendsOfFriends(settings)
            VkAccountApi.setPushSettings(
                settings.settings,
                callback = FrOfFrPushSettingsDialogCallback(
                    dialog,
                    fragment,
                    settings,
                    invokeCallback,
                    callback
                )
            )
        } else if (text == "off") {
            fragment.progressDialog = LoadingDialog(fragment.context)
            fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
            PushSettingsUtil.turnOffComment(settings)
            // The off branch passes the dialog last, after the caller's callback, unlike the other
            // two branches.
            VkAccountApi.setPushSettings(
                settings.settings,
                callback = OffPushSettingsDialogCallback(
                    fragment,
                    settings,
                    invokeCallback,
                    callback,
                    dialog
                )
            )
        } else {
            fragment.progressDialog = LoadingDialog(fragment.context)
            fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
            PushSettingsUtil.turnOnComment(settings)
            VkAccountApi.setPushSettings(
                settings.settings,
                callback = DefaultPushSettingsDialogCallback(
                    dialog,
                    fragment,
                    settings,
                    invokeCallback,
                    callback
                )
            )
        }
    }

    // Cancelling only closes the dialog. No request is sent, settings is left unchanged and the
    // caller's callback is not called.
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }
}
