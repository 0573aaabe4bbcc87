/*
 * Wraps a continuation so that it reports a different coroutine context while passing every result
 * straight through.
 */
package flow.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

private class ContextContinuation<T : Any?>(
    private val downstream: Continuation<T>,
    override val context: CoroutineContext
) : Continuation<T>, CoroutineStackFrame {
    /**
     * Links to the wrapped continuation's frame so stack walking continues past this wrapper.
     */
    override val callerFrame: CoroutineStackFrame?
        get() = downstream as? CoroutineStackFrame

    override fun getStackTraceElement(): StackTraceElement? = null

    override fun resumeWith(result: Result<T>) {
        downstream.resumeWith(result)
    }
}
