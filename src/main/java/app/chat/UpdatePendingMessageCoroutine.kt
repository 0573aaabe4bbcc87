/*
 * Lays out a pending message's view for the given position and message count on the calling
 * thread.
 */
package app.chat

import android.app.Activity
import app.kontakt.extensions.layoutPendingMessage
import com.alsarex.kontakt.model.PendingMessage

fun updatePendingMessageCoroutine(
    message: PendingMessage,
    activity: Activity,
    msgPos: Int,
    msgCount: Int
) {
    message.layoutPendingMessage(activity, msgPos, msgCount)
}
