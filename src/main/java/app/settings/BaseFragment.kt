package app.settings

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {
    /**
     * Returns false unless a subclass overrides it.
     */
    open fun isSearchable() : Boolean = false
}
