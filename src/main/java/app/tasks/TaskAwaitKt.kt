/*
 * Suspends a coroutine until a Play Core Task finishes, then returns its result or throws its
 * exception.
 */
package app.tasks

import com.google.android.play.core.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> Task<T>.await(onCancel: () -> Unit = {}): T {
    // Cancelling the coroutine only calls onCancel; nothing here cancels the task itself.
    return suspendCancellableCoroutine<T> { continuation ->
        continuation.invokeOnCancellation { onCancel() }

        // A task that has already finished resumes at once, because listeners added now might not
        // fire.
        if (isComplete) {
            if (isSuccessful) {
                continuation.resume(result)
            } else {
                continuation.resumeWithException(exception!!)
            }
        } else {
            // The success and failure listeners each resume the continuation for their outcome.
            addOnSuccessListener { continuation.resume(it) }
            addOnFailureListener { continuation.resumeWithException(it) }
        }
    }
}
