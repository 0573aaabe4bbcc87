/*
 * Reacts to PIN setup: a successful PIN stores "pin_entrance_enable" as true and redraws the
 * section, while a failure changes nothing.
 */
package app.settings

import android.content.Context
import app.data.PinLockManager
import app.util.PrefsHelper

class PinEntranceListener(private val context: Context, private val fragment: SettingsFragment): PinLockManager.PinListener {

    override fun onPinSuccess() {
        PrefsHelper.putScopedBoolean(context, "pin_entrance_enable", true)
        fragment.showSection()
    }

    override fun onPinFailure() {}

}
