package app.data

import android.app.Activity
import android.content.Intent
import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.lock.AppLockManager
import com.alsarex.kontakt.activity.KPinActivity

object PinLockManager {

    private var lastUnlockTime: Long = 0
    private var timeoutMillis: Long = 0  // 0 = ask every time
    var unlocked: Boolean = false

    var listener: PinListener? = null

    val timeoutCallback: PinTimeoutListener =
        object : PinTimeoutListener {
            override fun onTimeoutExpired() {
                resetTimer()
            }

        }

    /** Restarts the unlock timer. */
    private fun resetTimer() {
        lastUnlockTime = System.currentTimeMillis()
        // Clearing unlocked makes isPinRequired return false until unlocked is set true again.
        unlocked = false
    }

    /** Arms or clears the lock; while armed, isPinRequired answers once the timeout has run out. */
    fun setLocked(locked: Boolean) {
        unlocked = locked
    }

    /** Persists the last unlock time, so the timeout still counts after the app comes back. */
    fun saveLockState() {
        AppLockManager.getInstance().context?.getSharedPreferences("pin_lock", Context.MODE_PRIVATE)
            ?.edit()?.putLong("last_unlock_time", lastUnlockTime)?.apply()
    }

    /** Reads the saved unlock time back and arms the lock again. */
    fun restoreLockState() {
        val prefs = AppLockManager.getInstance().context?.getSharedPreferences("pin_lock", Context.MODE_PRIVATE) ?: return
        lastUnlockTime = prefs.getLong("last_unlock_time", lastUnlockTime)
        unlocked = true
    }

    /** Start pin initial setup. */
    fun startPinSetup(activity: Activity) {
        val intent = Intent(activity, KPinActivity::class.java)
        intent.putExtra("type", 4)
        activity.startActivityForResult(intent, 1)
    }

    /** Set timeout after which we must provide pin again */
    fun setTimeout(sec: Int) {
        // The argument is a choice index, not seconds: 1 gives 60000 ms, 2 gives 300000 ms, 3
        // gives 3600000 ms, and any other value falls back to 0.
        timeoutMillis = when (sec) {
            0 -> 0
            1 -> 60 * 1000L
            2 -> 5 * 60 * 1000L
            3 -> 60 * 60 * 1000L
            else -> 0
        }
        resetTimer()
    }

    /** Return true if timeout for UI protection has expired. */
    fun isPinRequired(): Boolean {
        // Zero means the timer was never started, so a pin is always required.
        if (lastUnlockTime == 0L)
            return true

        val now = System.currentTimeMillis()
        // With a timeout of 0, any elapsed millisecond counts as expired.
        val expired = (now - lastUnlockTime) > timeoutMillis
        return (unlocked && expired)
    }

    /** Start pin check. */
    fun startPinUnlock(activity: FragmentActivity) {
        val intent = Intent(activity, KPinActivity::class.java)
        intent.putExtra("type", 2)
        activity.startActivityForResult(intent, 1)
    }

    /** Start PIN entry to disable.
     *
     * @param activity current activity instance
     */
    fun startPinDisable(activity: FragmentActivity) {
        val intent = Intent(activity, KPinActivity::class.java)
        intent.putExtra("type", 0)
        activity.startActivityForResult(intent, 1)
    }

    interface PinListener {
        fun onPinSuccess()
        fun onPinFailure()
    }

    interface PinTimeoutListener {
        fun onTimeoutExpired()
    }
}
