/*
 * Replaces or extends an adapter's message items with a fetched page and reports the outcome to an
 * optional callback. MessagesRenderer prepares views on the default dispatcher. Afterwards the
 * items are cleared unless a query is set, and an empty page is reported as a failure. Otherwise
 * messages are appended with a date header after each same-day run, and success passes a string
 * built from the last message's id.
 */
package app.chat

import android.app.Activity
import android.os.Bundle
import app.chat.holder.MessageAdapter
import app.kontakt.extensions.formatActionText
import app.util.AppUtils
import com.alsarex.kontakt.adapter.chat.DateHeader
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.callback.RefreshListener
import java.lang.ref.WeakReference
import kotlin.math.max

class MessagesLoader(
    private val adapter: MessageAdapter,
    private val query: String?,
    private val response: VKApiMessagesHistoryResponse,
    private val messages: VKList<Message>,
    private val callback: VKApiCallback<String>?,
    private val activity: WeakReference<Activity>,
    private val refresh: WeakReference<RefreshListener>
) {

    suspend fun load() {
        withContext(Dispatchers.Default) {
            MessagesRenderer(activity, messages).render()
        }

        adapter.hasMore = true
        if (query == null) {
            adapter.items.clear()
        }
        adapter.displayMode = response.count
        // When the page is empty, the callback gets an error with code -5. With no query, the
        // adapter has already been cleared at this point.
        if (messages.isEmpty()) {
            val err = VKApiExecutionException(
                -5,
                "ChatFragment.willRefresh",
                false,
                "Произошла ошибка",
                Bundle.EMPTY
            )
            callback?.fail(err)
            return
        }

        // A header in the last or second-to-last slot is dropped when it falls on the first new
        // message's day, so the appended run does not repeat it.
        if (adapter.items.isNotEmpty()) {
            if (adapter.items[adapter.items.size - 1] is DateHeader) {
                val prevDate = (adapter.items[adapter.items.size - 1] as DateHeader).date
                if (AppUtils.isSameDay(prevDate, messages[0].date)) {
                    adapter.items.removeAt(adapter.items.size - 1)
                }
            } else if (adapter.items.size > 1) {
                if (adapter.items[adapter.items.size - 2] is DateHeader) {
                    val prevDate = (adapter.items[adapter.items.size - 2] as DateHeader).date
                    if (AppUtils.isSameDay(prevDate, messages[0].date)) {
                        adapter.items.removeAt(adapter.items.size - 2)
                    }
                }
            }
        }

        activity.get()?.let {
            messages.firstOrNull()?.let { it1 -> it1.formatActionText(it) }
        }
        adapter.items.add(messages[0])
        if (messages.size > 1) {
            for (i in 1 until messages.size) {
                val first = messages[i - 1]
                val second = messages[i]
                if (!AppUtils.isSameDay(first.date, second.date)) {
                    adapter.items.add(DateHeader(first.date))
                }
                activity.get()?.let {
                    messages[i].formatActionText(it)
                }
                adapter.items.add(messages[i])
            }
        }
        adapter.items.add(DateHeader(messages.last().date))
        if (adapter.items.size - messages.size <= 0) {
            refresh.get()?.onRefresh()
        }
        // The value is the last message id minus one, floored at zero: id 57 gives "56", and id 0
        // gives "0".
        callback?.success(max(0, messages.last().id - 1).toString())
    }
}
