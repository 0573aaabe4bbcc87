/*
 * Supplies the hosting activity's default ViewModel factory on demand, and throws when the
 * fragment is detached, because requireActivity does.
 */
package com.alsarex.kontakt.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProvider(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
