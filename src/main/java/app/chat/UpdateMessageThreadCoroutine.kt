/*
 * Rebuilds one message off the main thread, then swaps it into the chat list. On the IO dispatcher
 * it lays out the message view and resolves its authors through a temporary Realm. Back on the
 * main thread it looks up the message's current index and replaces that adapter item.
 */
package app.chat

import android.app.Activity
import app.chat.holder.MessageAdapter
import app.kontakt.extensions.addMessageView
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.resolveMessageAuthors
import com.alsarex.kontakt.model.Message
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateMessageThreadCoroutine(
    message: Message,
    activity: Activity,
    msgPos: Int,
    msgCount: Int,
    selectedId: Int,
    root: WeakReference<ChatFragment>,
    createMessageAdapter: WeakReference<MessageAdapter>
) {
    withContext(Dispatchers.IO) {
        message.addMessageView(activity, msgPos, msgCount)
        val userIds = ArrayList<Int>()
        val groupIds = ArrayList<Int>()
        val messagePositions = HashMap<Int, Message>()
        val realm = openDefaultRealm()
        realm.resolveMessageAuthors(message, userIds, groupIds, messagePositions, selectedId)
        // The Realm is closed on the same IO thread that opened it, since Realm instances are
        // confined to their thread.
        if (!realm.isClosed) realm.close()
    }


    withContext(Dispatchers.Main) {
        root.get()?.let {
            val pos = it.getMessageIndex(message)
            // A negative index skips the update, and so does a fragment or adapter that has
            // already been garbage-collected.
            if (pos >= 0) {
                val adapter = createMessageAdapter.get()
                if (adapter != null) {
                    adapter.items[pos] = message
                    adapter.notifyItemChanged(pos)
                }
            }
        }
    }
}
