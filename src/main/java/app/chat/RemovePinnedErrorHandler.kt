/*
 * Error callback for removing the pinned message: it logs the throwable's message, then launches a
 * coroutine on the fragment's dispatcher that shows a toast about it.
 */
package app.chat

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RemovePinnedErrorHandler(
    private val chatFragment: ChatFragment
) : Function1<Throwable, Unit> {

    override fun invoke(throwable: Throwable) {
        Log.e("ChatFragment", "Error removePinnedMessageFromRealm: ${throwable.message}")
        // A fresh scope is built on every call, and nothing keeps a reference to its job.
        val scope = CoroutineScope(chatFragment.dispatcher)
        scope.launch {
            ShowRemovePinnedErrorCoroutine(chatFragment, throwable).run()
        }
    }
}
