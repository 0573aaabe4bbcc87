/*
 * Counterpart of PrimarySettingsChoiceListener for mention notifications. The picked text chooses
 * friends-of-friends, off or on. The shared settings object is changed in place, a loading dialog
 * is shown, and the full settings map goes to VkAccountApi.setPushSettings. The matching callback
 * (FriendsOfFriendsRequestCallback, OffRequestCallback or OtherRequestCallback) then saves the
 * choice locally and closes the dialogs on success.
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

class SecondarySettingsChoiceListener(
    private val fragment: SettingsFragment,
    private val settings: AccountPushSettings,
    private val invokeCallback: Boolean,
    private val callback: APIManager.ActionCallback?
) : DialogHelper.TextInputListener {

    override fun onTextInput(dialog: DialogInterface, text: String) {
        // Strings are compared exactly; any text other than "fr_of_fr" or "off" falls to the on
        // branch.
        if (text == "fr_of_fr") {
            fragment.progressDialog = LoadingDialog(fragment.context)
            fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
            PushSettingsUtil.setMentionFriendsOfFriends(settings)
            VkAccountApi.setPushSettings(settings.settings,
                    callback = FriendsOfFriendsRequestCallback(
                            dialog,
                            fragment,
                            settings, invokeCallback, callback))
        } else if (text == "off") {
            fragment.progressDialog = LoadingDialog(fragment.context)
            fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
            PushSettingsUtil.turnOffMention(settings)
            VkAccountApi.setPushSettings(settings.settings,
                    callback = OffRequestCallback(fragment, settings, invokeCallback, callback, dialog))
        } else {
            fragment.progressDialog = LoadingDialog(fragment.context)
            fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
            PushSettingsUtil.turnOnMention(settings)
            VkAccountApi.setPushSettings(settings.settings,
                    callback = OtherRequestCallback(
                            dialog,
                            fragment,
                            settings, invokeCallback, callback))
        }
    }

    /**
     * Cancelling sends nothing and leaves settings and the caller's callback untouched.
     */
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }

}
