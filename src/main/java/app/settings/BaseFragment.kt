package app.settings

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {
    /**
     * Returns false unless a subclass overrides it.
     */
    open fun isSearchable() : Boolean = false

    /**
     * Returns true when the fragment consumed the back press; false by default.
     */
    open fun handleBackPressed(): Boolean = false
}
