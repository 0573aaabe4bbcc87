/*
 * Refreshes the fragment's chat state once the pinned message has been removed.
 */
package app.chat

internal class RemovePinnedSuccessCoroutine(
    private val chatFragment: ChatFragment
) {
    fun run() {
        chatFragment.refreshChatState()
    }
}
