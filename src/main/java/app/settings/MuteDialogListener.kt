/*
 * Reacts to the mute-duration dialog. Cancelling only closes the dialog. Picking a duration sends
 * the choice to the API, and the callback closes the dialog only after the request succeeds.
 */
package app.settings

import android.content.DialogInterface
import dialogs.DialogHelper
import app.vk.api.VkAccountApi

internal class MuteDialogListener(
    private val fragment: SettingsFragment,
) : DialogHelper.DurationListener {
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }

    override fun onDurationSelected(dialog: DialogInterface, which: Int) {
        VkAccountApi.setSilenceMode(
                which,
                callback = MuteUntilApiCallback(dialog, which, fragment)
        )
    }
}
