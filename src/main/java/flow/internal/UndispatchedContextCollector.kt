/*
 * Forwards each emitted value to the wrapped collector by running the emit inside the given
 * context through withContextUndispatched.
 */
package flow.internal

import fh.k0_2
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.CoroutineContext

internal class UndispatchedContextCollector<T : Any?>(
    collector: FlowCollector<T>,
    private val context: CoroutineContext
) : FlowCollector<T> {
    /**
     * Computed once at construction and reused for every emit.
     */
    private val threadContextState = k0_2.b(context)
    private val emitRef: suspend (T) -> Unit =
        {
            collector.emit(it)
        }

    override suspend fun emit(value: T) {
        withContextUndispatched(context, value, threadContextState, emitRef)
    }
}
