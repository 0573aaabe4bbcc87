/*
 * Adapts a SendChannel into a FlowCollector, so each emit suspends in send until the channel
 * accepts the value.
 */
package flow.internal

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

internal class WrappedCollector<T>(private val delegate: SendChannel<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        delegate.send(value)
    }
}
