/*
 * Adds a DebounceSearchViewModel to the recycler fragment; bindViewLifecycle collects its search
 * in the view lifecycle's scope and calls refresh.
 */
package app.settings

import androidx.lifecycle.lifecycleScope
import ui.callback.RequestHandler

abstract class BaseLifecycleFragment<T>: BaseRecyclerFragment<T>(), RequestHandler {
    protected val lifecycleHelper = DebounceSearchViewModel()

    protected fun bindViewLifecycle() {
        viewLifecycleOwner.let { owner ->
            lifecycleHelper.collectSearch(owner.lifecycleScope, owner.lifecycle) {
                refresh()
            }
        }
    }
}
