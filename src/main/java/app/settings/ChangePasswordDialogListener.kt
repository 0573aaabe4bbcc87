/*
 * Connects the password dialog to the account API: cancelling only closes it, and entered
 * passwords are sent as a change request whose ChangePasswordCallback closes the dialog only on
 * success.
 */
package app.settings

import android.content.DialogInterface
import dialogs.DialogHelper
import app.vk.api.VkAccountApi

class ChangePasswordDialogListener(private val fragment: SettingsFragment) : DialogHelper.PasswordListener {

    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }

    override fun onPasswordsEntered(dialog: DialogInterface, oldPassword: String, newPassword: String) {
        VkAccountApi.changePassword(oldPassword, newPassword, ChangePasswordCallback(dialog, fragment))
    }

}
