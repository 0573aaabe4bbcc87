/*
 * Wraps a platform messaging notification style as a function that appends each message to it.
 */
package app.data

import android.app.Notification

private class MessagingStyleAppender(
        private val style: Notification.MessagingStyle
) : (Notification.MessagingStyle.Message) -> Unit {
    fun addMessage(message: Notification.MessagingStyle.Message) {
        style.addMessage(message)
    }
    /**
     * Lets the style be passed where a message consumer is expected, such as forEach.
     */
    override fun invoke(message: Notification.MessagingStyle.Message) = addMessage(message)
}
