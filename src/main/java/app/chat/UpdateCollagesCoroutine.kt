/*
 * Lays out every adapter item again, sent messages and pending ones alike, while holding the
 * fragment's mutex. For conversation ids at or above 2000000000, incoming items get
 * spanWidthPrimary; all other items get spanWidthGeneric. spanWidthSecondary is passed as the
 * height for every item. If the items change during the pass, the resulting
 * ConcurrentModificationException ends the pass quietly.
 */
package app.chat

import android.app.Activity
import app.chat.holder.MessageAdapter
import app.kontakt.extensions.addMessageView
import app.kontakt.extensions.layoutPendingMessage
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PendingMessage
import java.util.ConcurrentModificationException

internal class UpdateCollagesCoroutine(
    private val chatFragment: ChatFragment,
    private val adapter: MessageAdapter,
    private val conversationId: Long,
    private val host: Activity,
    private val spanWidthPrimary: Int,
    private val spanWidthSecondary: Int,
    private val spanWidthGeneric: Int
) {
    suspend fun run() {
        try {
            val mutex = chatFragment.getMutex()
            // lock(null) suspends until the mutex is free, and a null owner means no owner check.
            // The inner finally unlocks it on any exit, including the
            // ConcurrentModificationException caught further out.
            mutex.lock(null)
            try {
                // Items that are neither Message nor PendingMessage match no branch and are left
                // alone.
                adapter.items.forEach { item ->
                    when (item) {
                        is Message -> {
                            when {
                                // For example, an incoming item with conversationId 2000000005
                                // gets the primary width. With conversationId 5, every item gets
                                // the generic width whatever its direction.
                                conversationId >= 2000000000 && !item.isOut -> {
                                    addMessageView(
                                        message = item,
                                        context = host,
                                        spanWidth = spanWidthPrimary,
                                        spanHeight = spanWidthSecondary
                                    )
                                }

                                else -> {
                                    addMessageView(
                                        message = item,
                                        context = host,
                                        spanWidth = spanWidthGeneric,
                                        spanHeight = spanWidthSecondary
                                    )
                                }
                            }
                        }

                        is PendingMessage -> {
                            when {
                                // Because the test is != true, a pending item whose message is
                                // null counts as incoming here and gets the primary width in those
                                // conversations.
                                conversationId >= 2000000000 && item.message?.isOut != true -> {
                                    layoutPendingMessage(
                                        pendingMessage = item,
                                        context = host,
                                        spanWidth = spanWidthPrimary,
                                        spanHeight = spanWidthSecondary
                                    )
                                }

                                else -> {
                                    layoutPendingMessage(
                                        pendingMessage = item,
                                        context = host,
                                        spanWidth = spanWidthGeneric,
                                        spanHeight = spanWidthSecondary
                                    )
                                }
                            }
                        }
                    }
                }
            } finally {
                mutex.unlock(null)
            }
        } catch (e: ConcurrentModificationException) {
            // the adapter's items changed during layout; this pass is skipped
        }
    }
}
