/*
 * Is the PIN lock screen: it builds on BaseLockActivity and fills in its hooks from scoped
 * preferences and PinLockManager. On a correct PIN it records the entrance time and notifies the
 * timeout callback, and for one lock type it also notifies the listener. The back button is
 * blocked for one lock type; otherwise pressing it cancels the lock and closes the screen.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.data.PinLockManager
import dialogs.DialogHelper
import app.lock.BaseLockActivity
import app.util.PrefsHelper
import com.alsarex.kontakt.R

class KPinActivity : BaseLockActivity() {
    /**
     * Fingerprint entry is on only when both scoped flags are true; a missing preference counts as
     * false.
     */
    override fun isFingerprintAuthEnabled(): Boolean {
        val pinEntranceEnable = PrefsHelper.getScopedBoolean(this,
            "pin_entrance_enable", false)
        val fingerprintEntranceEnable: Boolean = PrefsHelper.getScopedBoolean(this,
            "fingerprint_entrance_enable", false)
        return pinEntranceEnable && fingerprintEntranceEnable
    }

    override fun showForgotDialog() {
        // The dialog uses the forgot-PIN title and help text with an OK button.
        val title: String = getString(R.string.pin_code_forgot_text)
        val message: String = getString(R.string.pin_code_forgot_help_text)
        val positive: String = getString(R.string.ok)
        DialogHelper.showConfirmDialog(this, title, message, positive)
    }

    /**
     * Failed attempts store nothing, so entrance_time keeps its last successful value.
     */
    override fun onPinFailure(attempts: Int) {
        // do nothing
    }

    override fun onPinSuccess(attempts: Int) {
        // The current time is saved under entrance_time before the timeout callback runs, so that
        // callback sees the new value.
        val timeInMillis = System.currentTimeMillis()
        PrefsHelper.putScopedLong(this,
            "entrance_time",
            timeInMillis)
        PinLockManager.timeoutCallback.onTimeoutExpired()
        // The listener is nullable and is called only for lockType 3; every other type gets just
        // the timeout callback.
        if (lockType == 3) {
            PinLockManager.listener?.onPinSuccess()
        }
    }

    override fun onBackPressed() {
        // For lockType 4 back does nothing at all, so this screen cannot be dismissed with the
        // back button.
        if (lockType == 4) {
            return
        }
        super.onBackPressed()
        // The lock is marked cancelled after the default back handling; for lockType 0 the
        // listener also gets onPinFailure before the activity finishes.
        lockManager.getAppLock().setCancelled(true)
        if (lockType == 0) {
            PinLockManager.listener?.onPinFailure()
        }
        this.finish()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // selectedColor is read after super.onCreate from scoped preferences, with -1 when nothing
        // is stored.
        selectedColor = PrefsHelper.getScopedInt(this, "selectedColor", -1)
    }
}
