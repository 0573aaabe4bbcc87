/*
 * Merges a fresh page of server conversations into the dialog adapter after
 * LoadServerConversationsTask has cached its profiles and resolved the page on the fragment's IO
 * dispatcher. An item replaces the adapter entry with the same peer id when both last messages
 * share updateTime and date. Otherwise the stale entry is removed and the item is placed by
 * descending last-message date. Hidden conversations are then filtered and the fragment receives
 * the page. The optional callback gets a count, and the unread total is written to
 * AccountCountersCache and posted on EventBus.
 */
package com.alsarex.kontakt.fragment

import app.adapter.DialogAdapter
import app.data.AccountCountersCache
import app.data.MessageShareManager
import com.alsarex.kontakt.events.UpdateUnreadMessagesCounterEvent
import com.alsarex.kontakt.vk.api.model.VKApiConversationsWithMessageResponse
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.vk.api.sdk.VKApiCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.greenrobot.eventbus.EventBus
import kotlin.jvm.internal.Ref

internal class LoadFromServerSuccessTask(
    private val scope: CoroutineScope,
    private val fragment: MessagesFragment,
    private val response: VKApiConversationsWithMessageResponse,
    private val adapter: DialogAdapter,
    private val callback: VKApiCallback<String>?,
    private val count: Ref.IntRef
) {
    suspend fun execute() {
        // The merge waits for this job, so it never starts before the page's profiles reach
        // ProfileCache.
        val saveTask = scope.async(fragment.ioDispatcher) {
            LoadServerConversationsTask(response, fragment).execute()
        }

        saveTask.await()

        for (res in response.items) {
            val message = res.last_message
            val conversation = res.conversation
            var found = false
            for (i in 0 until adapter.activeConversations.size) {
                val conv = adapter.activeConversations[i]
                val msg = conv.last_message
                val c = conv.conversation
                // Two null peer ids also compare equal here.
                if (c?.peer?.peerId == conversation?.peer?.peerId) {
                    if (msg != null && res.last_message != null && msg.updateTime == res.last_message?.updateTime && msg.date == res.last_message?.date) {
                        found = true
                        adapter.activeConversations[i] = res
                    } else {
                        // The stale entry is dropped and found stays false, so the item is
                        // reinserted below at its date position.
                        adapter.removeConversationAt(i)
                        FirebaseCrashlytics.getInstance().log("loadFromServer r$i, ${adapter.activeConversations.size}")
                    }
                    break
                }
            }
            if (!found) {
                // Without an older conversation the new one goes to the end
                var position = adapter.activeConversations.size
                for (i in 0 until adapter.activeConversations.size) {
                    val conv = adapter.activeConversations[i]
                    // The first entry not newer than the item wins. With dates 500, 300, 100 and
                    // an item dated 300, position is 1, ahead of the equal entry. Missing dates
                    // count as 0.
                    if ((conv.last_message?.date ?: 0L) <= (message?.date ?: 0L)) {
                        position = i
                        break
                    }
                }
                if (position >= 0) {
                    adapter.addConversation(position, res)
                    FirebaseCrashlytics.getInstance().log("loadFromServer a$position, ${adapter.activeConversations.size}")
                }
            }
        }

        adapter.hideConversations(MessageShareManager.getHiddenConversationIds());

        fragment.addConversations(response.items, response.profiles, response.groups)

        if (callback != null) {
            // Reports count.element plus 30 as text, so 20 becomes "50".
            callback.success((count.element + 30).toString())
        }

        AccountCountersCache.accountCounters?.messages = response.unread_count
        AccountCountersCache.messagesCount = response.unread_count
        EventBus.getDefault().post(UpdateUnreadMessagesCounterEvent(response.unread_count))

    }
}
