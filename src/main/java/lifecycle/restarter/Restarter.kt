package lifecycle.restarter

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.a_2

/**
 * Instances come only from create(); each holds one controller for its owner.
 */
class Restarter private constructor(private val owner: RestarterOwner) {

    companion object {
        @JvmStatic
        fun create(owner: RestarterOwner): Restarter {
            return Restarter(owner)
        }
    }

    private var attached = false

    /**
     * Returns the saved state registry of this Restarter.
     */
    val savedStateController: a_2 = a_2()

    /**
     * Attaches the registry to the owner's lifecycle.
     *
     * Calling it after the owner's initialization stage results in an [IllegalStateException] being thrown.
     * @see .performRestore
     */
    fun attach() {
        val lifecycle = owner.lifecycle
        // Attaching is allowed only while the owner is INITIALIZED; any later state throws
        // IllegalStateException.
        check(lifecycle.currentState === Lifecycle.State.INITIALIZED) {
            "Restarter must be created only during owner's initialization stage"
        }
        lifecycle.addObserver(Recreator(owner))
        savedStateController.e(lifecycle)
        // Set only after both registrations succeed, so a failed check leaves it false.
        attached = true
    }

    /**
     * Restore the state that was previously [saved][.performSave], attaching first if needed.
     *
     * Must be called before the owner reaches [Lifecycle.State.STARTED].
     *
     * @param savedState The state that was saved with [.performSave].
     */
    fun performRestore(savedState: Bundle?) {
        // Restore works without an explicit attach(), but only while the owner is still
        // INITIALIZED.
        if (!attached) {
            attach()
        }
        val lifecycle = owner.lifecycle
        // States below STARTED, such as CREATED, pass; STARTED or RESUMED throws.
        check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            "performRestore cannot be called when owner is ${lifecycle.currentState}"
        }
        savedStateController.f(savedState)
    }

    fun performSave(outBundle: Bundle) {
        savedStateController.g(outBundle)
    }

}
