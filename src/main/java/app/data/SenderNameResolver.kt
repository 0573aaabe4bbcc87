/*
 * Turns a message's sender id into a display name, using the user map for positive ids and the
 * group map for negative ids.
 */
package app.data

import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User

private class SenderNameResolver(
        private val users: HashMap<Int, User>?,
        private val groups: HashMap<Int, Group>?
) : (Message) -> String {
    override fun invoke(message: Message): String {
        // Zero means no sender and gives an empty name.
        return if (message.fromId > 0) {
            if (null == users) return ""
            val user = users[message.fromId] ?: return ""
            user.fullName() ?: return ""
        } else if (message.fromId < 0) {
            val group = if (groups != null) {
                // Group ids are stored as positive keys, so fromId -12 looks up groups[12].
                groups[-message.fromId]
            } else {
                null
            } ?: return ""
            // A missing map, a missing entry or a null name all give an empty string.
            group.name ?: ""
        } else {
            ""
        }
    }
}
