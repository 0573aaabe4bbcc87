/*
 * Rebinds every item of the message adapter. It does nothing if the weak reference has already
 * been cleared.
 */
package app.chat

import app.chat.holder.MessageAdapter
import java.lang.ref.WeakReference

internal class RefreshCollagesCoroutine(
    private val adapterReference: WeakReference<MessageAdapter>
) {
    fun run() {
        adapterReference.get()?.notifyDataSetChanged()
    }
}
