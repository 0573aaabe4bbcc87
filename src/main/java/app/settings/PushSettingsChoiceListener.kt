package app.settings

import android.content.DialogInterface
import api.APIManager
import dialogs.DialogHelper
import app.kontakt.extensions.PushSettingsUtil
import app.vk.api.VkAccountApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import progress.LoadingDialog

/**
 * Applies the option picked in the likes push dialog. Each branch changes settings in place, sends
 * settings.settings, and passes the same instance to its callback.
 */
class PushSettingsChoiceListener(private val fragment: SettingsFragment, private val settings: AccountPushSettings, private val notifyCallback: Boolean, private val callback: APIManager.ActionCallback?): DialogHelper.TextInputListener {
    /**
     * Cancelling only closes the dialog and leaves settings unchanged.
     */
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }

    override fun onTextInput(dialog: DialogInterface, text: String) {
        // Any text other than the two known keys turns like pushes back on.
        when (text) {
            "fr_of_fr" -> {
                // A new loading dialog is installed before show(), so the callback dismisses this
                // same one.
                fragment.progressDialog = LoadingDialog(fragment.context)
                fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                PushSettingsUtil.setLikeFriendsOfFriends(settings)
                VkAccountApi.updatePushSettings(settings.settings, null, null, ConfirmedPushSettingsCallback(dialog, fragment, settings, notifyCallback, callback))
            }
            "off" -> {
                fragment.progressDialog = LoadingDialog(fragment.context)
                fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                PushSettingsUtil.turnOffLike(settings)
                VkAccountApi.updatePushSettings(settings.settings, null, null, OffSettingsCallback(fragment, settings, notifyCallback, callback, dialog))
            }
            else -> {
                fragment.progressDialog = LoadingDialog(fragment.context)
                fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                PushSettingsUtil.turnOnLike(settings)
                VkAccountApi.updatePushSettings(settings.settings, null, null, DefaultSettingsCallback(dialog, fragment, settings, notifyCallback, callback))
            }
        }
    }
}
