/*
 * Prepends newer messages to an existing adapter. LastMessagesRenderer builds messages and date
 * headers on the default dispatcher. Back on the caller's context, duplicate same-day headers
 * where new and old items meet are trimmed, the items are inserted at the front, and the whole
 * data set is marked changed.
 */
package app.chat

import android.app.Activity
import app.chat.holder.MessageAdapter
import com.alsarex.kontakt.adapter.chat.DateHeader
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse
import com.vk.sdk.api.model.VKList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.callback.RefreshListener
import java.lang.ref.WeakReference
import app.util.AppUtils

class LastMessagesLoader(
    private val adapter: MessageAdapter,
    private val response: VKApiMessagesHistoryResponse,
    private val activity: Activity,
    private val allMessages: VKList<Message>,
    private val lastId: Int,
    private val refresh: WeakReference<RefreshListener>
) {
    suspend fun load() {
        val messageItems = arrayListOf<Any>()
        val lastMessages = VKList<Message>()
        // Both lists start empty and are filled only by the renderer before withContext returns.
        withContext(Dispatchers.Default) {
            LastMessagesRenderer(activity, allMessages ,lastId, lastMessages, messageItems, refresh).render()
        }

        adapter.displayMode = response.count
        var lastDate = 0L

        // When the renderer produced items, the last one is always the trailing header. With none,
        // the date stays 0, which also stops the lookup below from indexing an empty list.
        for (i in messageItems.size - 1 downTo 0) {
            if (messageItems[i] is Message) {
                lastDate = (messageItems[i] as Message).date
                break
            } else if (messageItems[i] is DateHeader) {
                lastDate = (messageItems[i] as DateHeader).date
                break
            }
        }
        var adapterFirstDate = 0L

        for (i in 0 until adapter.items.size) {
            if (adapter.items[i] is Message) {
                adapterFirstDate = (adapter.items[i] as Message).date
                break
            } else if (adapter.items[i] is DateHeader) {
                adapterFirstDate = (adapter.items[i] as DateHeader).date
                break
            }
        }

        // Drops that trailing header when the adapter's first dated item is on the same day, so
        // the joined list shows the day once.
        if (lastDate != 0L && adapterFirstDate != 0L && AppUtils.isSameDay(adapterFirstDate, lastDate)
            && messageItems[messageItems.size - 1] is DateHeader) {

            messageItems.removeAt(messageItems.size - 1)
        }

        // A header in the adapter's last or second-to-last slot is removed when it matches the
        // first new message's day.
        if (adapter.items.isNotEmpty() && lastMessages.isNotEmpty()) {
            if (adapter.items[adapter.items.size - 1] is DateHeader) {
                val prevDate = (adapter.items[adapter.items.size - 1] as DateHeader).date
                if (AppUtils.isSameDay(prevDate, lastMessages[0].date))
                    adapter.items.removeAt(adapter.items.size - 1)
            } else if(adapter.items.size > 1) {
                if (adapter.items[adapter.items.size - 2] is DateHeader) {
                    val prevDate = (adapter.items[adapter.items.size - 2] as DateHeader).date
                    if (AppUtils.isSameDay(prevDate, lastMessages[0].date))
                        adapter.items.removeAt(adapter.items.size - 2)
                }
            }
        }
        adapter.items.addAll(0, messageItems)
        adapter.notifyDataSetChanged()
    }
}
