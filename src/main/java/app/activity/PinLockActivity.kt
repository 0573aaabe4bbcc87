/*
 * Activities extending this class get a context wrapped by LanguageManager, and on each start they
 * call PinLockManager.startPinSetup when PIN entry is enabled.
 */
package app.activity

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.data.LanguageManager
import app.data.PinLockManager
import app.util.PrefsHelper

open class PinLockActivity : AppCompatActivity() {

    private fun isPinEntryEnabled(): Boolean {
        val prefEnable = PrefsHelper.getScopedBoolean(this, "pin_entrance_enable", false)
        val isMasterPassGood = PinLockManager.isPinRequired()
        // Both checks must pass, and a missing preference reads as false, so the PIN step is
        // skipped by default.
        return prefEnable && isMasterPassGood
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.attachBaseContext(newBase))
    }

    override fun onStart() {
        super.onStart()
        if (isPinEntryEnabled()) {
            PinLockManager.startPinSetup(this)
        }
    }
}

typealias BasePinLockActivity = PinLockActivity
