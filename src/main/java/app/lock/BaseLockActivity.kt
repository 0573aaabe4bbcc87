/*
 * A PIN screen built in code, with no layout file; subclasses supply the forgot-PIN dialog and the
 * reactions to success and failure. Each entry submitted with the Done key goes to onPinEntered,
 * which acts on lockType and may move it on. A new PIN is saved only after a matching second
 * entry, and a change first checks the old PIN, then runs the new-PIN steps. Success reports the
 * attempt count, returns RESULT_OK and finishes. Failure only reports and leaves the screen open
 * for another try.
 */
package app.lock

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * The PIN entry screen. lockType comes from the "type" extra: 0 sets a new PIN (then 3 confirms
 * it), 1 removes the PIN, 2 changes it (the old PIN first), 4 unlocks the app.
 */
abstract class BaseLockActivity : AppCompatActivity() {

    /**
     * onCreate replaces the default with the "type" extra, and onPinEntered changes it as the
     * enable and change flows move on.
     */
    var lockType: Int = TYPE_UNLOCK
        private set

    val lockManager: AppLockManager = AppLockManager.getInstance()

    /**
     * -1 means no colour. Any other value tints the title at once, but a value set before onCreate
     * is only stored, because the title built there is not tinted.
     */
    var selectedColor: Int = -1
        set(value) {
            field = value
            if (value != -1) titleView?.setTextColor(value)
        }

    /**
     * Tries are counted from 1. fail reports the current count and then increments it. For
     * example, wrong, wrong, right reports failures 1 and 2 and then success 3.
     */
    private var attempts = 1
    /**
     * Holds the first entry of a new PIN until it is confirmed, and is cleared when the
     * confirmation does not match.
     */
    private var newPin: String? = null
    private var titleView: TextView? = null
    private var pinView: EditText? = null

    abstract fun showForgotDialog()

    abstract fun onPinFailure(attempts: Int)

    abstract fun onPinSuccess(attempts: Int)

    open fun isFingerprintAuthEnabled(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lockType = intent?.getIntExtra("type", TYPE_UNLOCK) ?: TYPE_UNLOCK
        lockManager.getAppLock().setCancelled(false)

        val title = TextView(this).apply { gravity = Gravity.CENTER }
        val pin = EditText(this).apply {
            gravity = Gravity.CENTER
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            imeOptions = EditorInfo.IME_ACTION_DONE
            // The field is emptied after each submission so the next try starts blank, and
            // returning true marks the Done action as handled.
            setOnEditorActionListener { view, _, _ ->
                onPinEntered(view.text.toString())
                view.text = ""
                true
            }
        }
        val forgot = TextView(this).apply {
            gravity = Gravity.CENTER
            text = "Forgot PIN?"
            setOnClickListener { showForgotDialog() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(title)
            addView(pin)
            addView(forgot)
        })
        titleView = title
        pinView = pin
        updateTitle()
    }

    private fun updateTitle() {
        titleView?.text = when (lockType) {
            TYPE_ENABLE -> "Enter a new PIN"
            TYPE_CONFIRM -> "Confirm the PIN"
            else -> "Enter your PIN"
        }
    }

    private fun onPinEntered(pin: String) {
        // An empty submission is neither a failure nor an attempt.
        if (pin.isEmpty()) {
            return
        }
        val appLock = lockManager.getAppLock()
        when (lockType) {
            // Nothing is saved yet; the PIN is kept and the screen asks for it a second time.
            TYPE_ENABLE -> {
                newPin = pin
                lockType = TYPE_CONFIRM
                updateTitle()
            }
            TYPE_CONFIRM -> {
                if (pin == newPin) {
                    appLock.setPasscode(pin)
                    succeed()
                } else {
                    // On a mismatch the new-PIN entry starts over from the first step, and the
                    // failure is counted.
                    newPin = null
                    lockType = TYPE_ENABLE
                    updateTitle()
                    fail()
                }
            }
            TYPE_CHANGE -> {
                // A correct old PIN leads into the enable steps, so the new PIN still needs
                // confirming before it replaces the old one.
                if (appLock.checkPasscode(pin)) {
                    lockType = TYPE_ENABLE
                    updateTitle()
                } else {
                    fail()
                }
            }
            TYPE_DISABLE -> {
                if (appLock.checkPasscode(pin)) {
                    appLock.setPasscode(null)
                    succeed()
                } else {
                    fail()
                }
            }
            else -> {
                // TYPE_UNLOCK, and any type not listed above, only checks the PIN.
                if (appLock.checkPasscode(pin)) succeed() else fail()
            }
        }
    }

    private fun succeed() {
        onPinSuccess(attempts)
        // Only a success finishes the screen, and the result is set before finish so the caller
        // receives RESULT_OK.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun fail() {
        // Postfix increment: the count before this failure is reported.
        onPinFailure(attempts++)
    }

    companion object {
        const val TYPE_ENABLE = 0
        const val TYPE_DISABLE = 1
        const val TYPE_CHANGE = 2
        const val TYPE_CONFIRM = 3
        const val TYPE_UNLOCK = 4
    }
}
