/*
 * Returns the activity's ViewModelStore on demand, so ViewModels are scoped to the activity, and
 * throws when the fragment is detached.
 */
package com.alsarex.kontakt.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
