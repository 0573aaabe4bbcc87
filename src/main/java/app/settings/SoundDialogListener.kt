/*
 * Turns the text chosen in a push choice dialog into a friend push request. Each branch shows a
 * fresh loading dialog stored on the fragment and changes the shared settings object in place
 * through PushSettingsUtil. It then sends settings.settings with a callback that saves the state
 * locally, refreshes the section and closes that loading dialog.
 */
package app.settings

import android.content.DialogInterface
import dialogs.DialogHelper
import app.kontakt.extensions.PushSettingsUtil
import app.vk.api.VkAccountApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import api.APIManager
import progress.LoadingDialog

class SoundDialogListener(private val fragment: SettingsFragment, private val settings: AccountPushSettings,
                          private val notifyCallback: Boolean, private val callback: APIManager.ActionCallback?) : DialogHelper.TextInputListener {

    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }

    override fun onTextInput(dialog: DialogInterface, text: String) {
        // The text is matched exactly: "mutual" and "off" pick those modes, and any other value
        // turns friend pushes on through DefaultSettingsCallback.
        when (text) {
            "mutual" -> {
                fragment.progressDialog = LoadingDialog(fragment.context)
                fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                // The settings are changed before the request, so settings.settings already holds
                // the new mode when it is sent; the same order holds in the other two branches.
                PushSettingsUtil.setFriendMutual(settings)
                VkAccountApi.setPushSettings(settings.settings, callback = MutualSettingsCallback(dialog, fragment, settings, notifyCallback, callback))
            }
            "off" -> {
                fragment.progressDialog = LoadingDialog(fragment.context)
                fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                PushSettingsUtil.turnOffFriend(settings)
                VkAccountApi.setPushSettings(settings.settings, callback = OffSettingsCallback(fragment, settings, notifyCallback, callback, dialog))
            }
            else -> {
                fragment.progressDialog = LoadingDialog(fragment.context)
                fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                PushSettingsUtil.turnOnFriend(settings)
                VkAccountApi.setPushSettings(settings.settings, callback = DefaultSettingsCallback(dialog, fragment, settings, notifyCallback, callback))
            }
        }
    }
}
