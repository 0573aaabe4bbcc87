/*
 * Success callback for removing the pinned message: it logs, then launches a coroutine on the
 * fragment's dispatcher that refreshes the chat state.
 */
package app.chat

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RemovePinnedSuccessAction(
    private val chatFragment: ChatFragment
) : Function0<Unit> {

    override fun invoke() {
        Log.i("ChatFragment", "Success removePinnedMessageFromRealm")
        val scope = CoroutineScope(chatFragment.dispatcher)
        scope.launch {
            RemovePinnedSuccessCoroutine(chatFragment).run()
        }
    }
}
