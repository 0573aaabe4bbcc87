/*
 * Lifecycle owner that Restarter is built on, which also returns an a_2 instance.
 */
package lifecycle.restarter

import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.a_2

interface RestarterOwner : LifecycleOwner {
    fun getSavedStateController(): a_2
}
