/*
 * Applies the option chosen in a push-settings dialog for SettingsFragment and saves it remotely.
 * onTextInput shows a loading dialog on the fragment, passes settings to PushSettingsUtil
 * according to the chosen text, and sends settings.settings through VkAccountApi with a callback
 * that matches the choice. The callbacks close the loading dialog and refresh the fragment
 * section. On success they also store the choice locally and may notify the outer callback.
 */
package app.settings

import android.content.DialogInterface
import android.widget.Toast
import api.APIManager
import dialogs.DialogHelper
import app.kontakt.extensions.PushSettingsUtil
import app.vk.api.VkAccountApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import progress.LoadingDialog

class PushSettingsChoiceListener(private val fragment: SettingsFragment, private val settings: AccountPushSettings, private val notifyCallback: Boolean, private val callback: APIManager.ActionCallback?): DialogHelper.TextInputListener {
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }

    /**
     * Only "fr_of_fr" and "off" have their own branches; any other text takes the default branch.
     * Each branch replaces fragment.progressDialog before sending, so the callback dismisses the
     * dialog that was just shown, and the request carries whatever PushSettingsUtil left in
     * settings.
     */
    override fun onTextInput(dialog: DialogInterface, text: String) {
        when (text) {
            "fr_of_fr" -> {
                fragment.progressDialog = LoadingDialog(fragment.context)
                fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                PushSettingsUtil.setLikeFriendsOfFriends(settings)
                VkAccountApi.setPushSettings(settings.settings, null, null, ConfirmedPushSettingsCallback(dialog, fragment, settings, notifyCallback, callback))
            }
            "off" -> {
                fragment.progressDialog = LoadingDialog(fragment.context)
                fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                PushSettingsUtil.turnOffLike(settings)
                VkAccountApi.setPushSettings(settings.settings, null, null, OffSettingsCallback(fragment, settings, notifyCallback, callback, dialog))
            }
            else -> {
                fragment.progressDialog = LoadingDialog(fragment.context)
                fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                PushSettingsUtil.turnOnLike(settings)
                VkAccountApi.setPushSettings(settings.settings, null, null, DefaultSettingsCallback(dialog, fragment, settings, notifyCallback, callback))
            }
        }
    }

    /**
     * On error the choice dialog stays open, and a toast shows the exception text, or a generic
     * message when the exception is null.
     */
    class DefaultSettingsCallback(private val dialog: DialogInterface, private val fragment: SettingsFragment, private val settings: AccountPushSettings,private val notifyCallback: Boolean, private val callback: APIManager.ActionCallback?): APIManager.ActionCallback() {
        override fun onError(exception: VKApiExecutionException?) {
            super.onError(exception)
            fragment.showSection()
            fragment.progressDialog?.dismiss()
            fragment.context?.let {
                Toast.makeText(it,
                        exception?.let { it.toString() } ?: fragment.getString(R.string.an_error_occurred),
                        Toast.LENGTH_SHORT)
                        .show()
            }
        }

        /**
         * Local saving is skipped when the fragment has no context, but the outer callback is
         * still notified when notifyCallback is true.
         */
        override fun onSuccess() {
            dialog.dismiss()
            if (fragment.context != null)
                PushSettingsUtil.saveTurnOnLike(fragment.context!!, settings)
            if (notifyCallback)
                callback?.onSuccess()
            fragment.showSection()
            fragment.progressDialog?.dismiss()
        }
    }

    /**
     * Handles the "off" choice with the same error path as DefaultSettingsCallback; on success it
     * saves through saveTurnOffLike and closes the choice dialog last, after the progress dialog.
     */
    class OffSettingsCallback(private val fragment: SettingsFragment, private val settings: AccountPushSettings, private val notifyCallback: Boolean, private val callback: APIManager.ActionCallback?, private val dialog: DialogInterface): APIManager.ActionCallback() {
        override fun onError(exception: VKApiExecutionException?) {
            super.onError(exception)
            fragment.showSection()
            fragment.progressDialog?.dismiss()
            fragment.context?.let {
                Toast.makeText(it,
                        exception?.let { it.toString() } ?: fragment.getString(R.string.an_error_occurred),
                        Toast.LENGTH_SHORT)
                        .show()
            }
        }

        override fun onSuccess() {
            if (fragment.context != null)
                PushSettingsUtil.saveTurnOffLike(fragment.context!!, settings)
            if (!notifyCallback)
                callback?.onSuccess()
            fragment.showSection()
            fragment.progressDialog?.dismiss()
            dialog.dismiss()
        }
    }
}
