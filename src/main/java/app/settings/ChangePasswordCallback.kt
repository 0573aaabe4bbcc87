/*
 * Handles the reply to a password change request. Success closes the password dialog and shows a
 * confirmation toast, while failure leaves the dialog open and toasts the error message.
 */
package app.settings

import android.content.DialogInterface
import android.widget.Toast
import com.alsarex.kontakt.R
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class ChangePasswordCallback(private val dialog: DialogInterface, private val fragment: SettingsFragment) : VKApiCallback<String> {

    override fun success(result: String) {
        dialog.dismiss()
        fragment.context?.let {
            Toast.makeText(it, R.string.settings_change_password_success, Toast.LENGTH_SHORT).show()
        }
    }

    override fun fail(error: VKApiExecutionException) {
        fragment.context?.let {
            Toast.makeText(it, error.message, Toast.LENGTH_SHORT).show()
        }
    }

}
