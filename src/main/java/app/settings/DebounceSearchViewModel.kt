/*
 * Keeps the current search text in a state flow and calls a callback once typing pauses.
 * `collectSearch` only collects while the lifecycle is at least STARTED, and stops and restarts
 * with it. Each call launches a separate collector, and `setQuery` feeds all of them.
 */
package app.settings

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class DebounceSearchViewModel {

    private val query = MutableStateFlow("")
    val searchQuery: StateFlow<String> = query

    fun setQuery(query: String) {
        this.query.value = query
    }

    fun collectSearch(
        scope: CoroutineScope,
        lifecycle: Lifecycle,
        onCollect: () -> Unit
    ) {
        scope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // With a 1000 ms debounce, typing "a", "ab", "abc" quickly gives only "abc". The
                // initial "" and cleared text are dropped after the delay, so they never call
                // `onCollect`.
                searchQuery
                    .debounce(1000L)
                    .filterNot { it.isEmpty() }
                    .flowOn(Dispatchers.Default)
                    .collect {
                        onCollect()
                    }
            }
        }
    }
}
