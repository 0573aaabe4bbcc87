/*
 * Builds a readable service-message line for a chat action and writes it back into the message's
 * text field. It takes the action's type, picks a string resource for it, and fills that
 * resource's placeholders through String.format with the sender (from), the affected user (the
 * message's actionUser), the action's text, message or email. A sex value of 1 chooses the
 * feminine variant of each resource, and any other value, including a missing user, chooses the
 * masculine one. Types that match no branch leave the text as it was.
 */
package app.kontakt.extensions

import android.content.Context
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User

// Replaces the text of a service message with a readable description of its chat action.
fun Message.formatActionText(context: Context?) {
    // Without a Context no resource can be read, so the text stays untouched.
    if (context == null) return
    val action = action ?: return
    // Because action is a local val checked just above, it is smart-cast to non-null here. The
    // safe calls that follow are therefore redundant, and only the type can still be null or
    // empty.
    if (action?.type.isNullOrEmpty()) return
    // Starts from the current text, so an unknown type writes the same text back at the end.
    var actionStr: String? = text
    when (action?.type) {
        "chat_create" -> {
            val actionUser = (from as? User)
            if (actionUser?.sex == 1) {
                val text = context.getString(R.string.chat_created_she)
                // In this branch sex == 1, so actionUser cannot be null and fullName() needs no
                // fallback. The optional chat name is formatted into its own resource first and
                // passed as the second argument; an empty name passes "" instead.
                actionStr = String.format(text, actionUser?.fullName(), if (!action?.text.isNullOrEmpty()) String.format(context.getString(R.string.chat_created_name), action?.text) else "")
            } else {
                val text = context.getString(R.string.chat_created_he)
                // Here actionUser may be null, so the literal after the elvis fills the name slot.
                actionStr = String.format(text, actionUser?.fullName() ?: "\uD83D\uDC66", if (!action?.text.isNullOrEmpty()) String.format(context.getString(R.string.chat_created_name), action?.text) else "")
            }
        }
        "chat_photo_update" -> {
            actionStr = context.getString(R.string.chat_photo_updated)
        }
        "chat_pin_message" -> {
            // A non-empty pinned message is appended in quotes after the sentence, with a leading
            // space, for example the message hi becomes  "hi".
            val attachmentString = if (action?.message.isNullOrEmpty()) "" else " \"${action?.message}\""
            // This cast reads the message's actionUser property, because the local it declares is
            // not in scope inside its own initializer.
            val actionUser = (actionUser as? User) ?: null
            // Elvis binds tighter than <=, so this reads (member_id ?: 0) <= 0. A null or
            // non-positive member id therefore gives the impersonal sentence with no name.
            if (actionUser == null || action?.member_id ?: 0 <= 0) {
                actionStr = "${context.getString(R.string.chat_pinned_message)}$attachmentString"
            } else if (actionUser?.sex == 1) {
                actionStr = "${String.format(context.getString(R.string.chat_pinned_message_she), actionUser?.fullName())}$attachmentString"
            } else {
                actionStr = "${String.format(context.getString(R.string.chat_pinned_message_he), actionUser?.fullName())}$attachmentString"
            }
        }
        "chat_unpin_message" -> {
            val actionUser = (actionUser as? User) ?: null
            if (actionUser == null || action?.member_id ?: 0 <= 0) {
                actionStr = context.getString(R.string.chat_unpinned_message)
            } else if (actionUser?.sex == 1) {
                actionStr = String.format(context.getString(R.string.chat_unpinned_message_she), actionUser?.fullName())
            } else {
                actionStr = String.format(context.getString(R.string.chat_unpinned_message_he), actionUser?.fullName())
            }
        }
        "chat_invite_user" -> {
            val actionUser = (from as? User)
            // A member id equal to the sender's id means the sender added themselves. For example,
            // member_id 42 with fromId 42 gives "returned", while 42 with fromId 7 falls to the
            // invite branch.
            if (actionUser != null && action?.member_id == fromId) {
                if (actionUser?.sex == 1) {
                    actionStr = String.format(context.getString(R.string.chat_returned_to_chat_she), actionUser?.fullName())
                } else {
                    actionStr = String.format(context.getString(R.string.chat_returned_to_chat_he), actionUser?.fullName())
                }
            } else if (action?.member_id ?: 0 > 0) {
                // this. is needed because the local actionUser shadows the message property; the
                // local holds the sender and actionUser2 holds the invited user.
                val actionUser2 = (this.actionUser as? User) ?: null
                if (actionUser?.sex == 1) {
                    actionStr = String.format(context.getString(R.string.chat_invited_she), actionUser?.fullName(), actionUser2?.fullName() ?: "\uD83D\uDC66")
                } else {
                    actionStr = String.format(context.getString(R.string.chat_invited_he), actionUser?.fullName() ?: "\uD83D\uDC66", actionUser2?.fullName() ?: "\uD83D\uDC66")
                }
            } else if (actionUser?.sex == 1) {
                // With no positive member id, the invitee is named by the action's email instead
                // of a user.
                actionStr = String.format(context.getString(R.string.chat_invited_she), actionUser?.fullName(), action?.email)
            } else {
                actionStr = String.format(context.getString(R.string.chat_invited_he), actionUser?.fullName() ?: "\uD83D\uDC66", action?.email)
            }
        }
        "chat_invite_user_by_link" -> {
            val actionUser = (from as? User)
            val actionUser2 = (this.actionUser as? User) ?: null
            // A null member id becomes 0, so it takes the second branch, which gives the same
            // result as this one. Only a negative member id reaches the email sentences at the
            // end.
            if (action?.member_id ?: 0 > 0) {
                // When a target user is present, the sentence says the sender invited them by
                // link. Otherwise it says the sender joined by link.
                if (actionUser2 != null) {
                    if (actionUser?.sex == 1) {
                        actionStr = String.format(context.getString(R.string.chat_invited_link_she), actionUser?.fullName(), actionUser2?.fullName())
                    } else {
                        actionStr = String.format(context.getString(R.string.chat_invited_link_he), actionUser?.fullName()
                                ?: "\uD83D\uDC66", actionUser2?.fullName())
                    }
                } else if (actionUser?.sex == 1) {
                    actionStr = String.format(context.getString(R.string.chat_joined_link_she), actionUser?.fullName())
                } else {
                    actionStr = String.format(context.getString(R.string.chat_joined_link_he), actionUser?.fullName()
                            ?: "\uD83D\uDC66")
                }
            } else if (action?.member_id ?: 0 == 0) {
                if (actionUser2 != null) {
                    if (actionUser?.sex == 1) {
                        actionStr = String.format(context.getString(R.string.chat_invited_link_she), actionUser?.fullName(), actionUser2?.fullName())
                    } else {
                        actionStr = String.format(context.getString(R.string.chat_invited_link_he), actionUser?.fullName()
                                ?: "\uD83D\uDC66", actionUser2?.fullName())
                    }
                } else if (actionUser?.sex == 1) {
                    actionStr = String.format(context.getString(R.string.chat_joined_link_she), actionUser?.fullName())
                } else {
                    actionStr = String.format(context.getString(R.string.chat_joined_link_he), actionUser?.fullName()
                            ?: "\uD83D\uDC66")
                }
            } else if (actionUser?.sex == 1) {
                actionStr = String.format(context.getString(R.string.chat_invited_link_she), actionUser?.fullName(), action?.email)
            } else {
                actionStr = String.format(context.getString(R.string.chat_invited_link_he), actionUser?.fullName()
                        ?: "", action?.email)
            }
        }
        "chat_title_update" -> {
            val actionUser = (from as? User)
            if (actionUser?.sex == 1) {
                actionStr = String.format(context.getString(R.string.chat_changed_title_chat_she), actionUser?.fullName(), if (action?.text.isNullOrEmpty()) "" else "\"${action?.text}\"")
            } else {
                actionStr = String.format(context.getString(R.string.chat_changed_title_chat_he), actionUser?.fullName()
                        ?: "\uD83D\uDC66", if (action?.text.isNullOrEmpty()) "" else "\"${action?.text}\"")
            }
        }
        "chat_photo_remove" -> {
            actionStr = context.getString(R.string.chat_service_photo_deleted)
        }
        "chat_kick_user" -> {
            val actionUser = (from as? User) ?: null
            val actionUser2 = (this.actionUser as? User) ?: null
            // A sender kicking their own id is reported as leaving the chat.
            if (actionUser != null && action?.member_id == fromId) {
                if (actionUser?.sex == 1) {
                    actionStr = String.format(context.getString(R.string.chat_leaved_to_chat_she), actionUser?.fullName())
                } else {
                    actionStr = String.format(context.getString(R.string.chat_leaved_to_chat_he), actionUser?.fullName())
                }
            } else if (action?.member_id ?: 0 > 0) {
                // When the kicked user is unknown, its name slot is filled with "".
                if (actionUser2 == null) {
                    if (actionUser?.sex == 1) {
                        actionStr = String.format(context.getString(R.string.chat_kicked_she), actionUser?.fullName(), actionUser2?.fullName()
                                ?: "")
                    } else {
                        actionStr = String.format(context.getString(R.string.chat_kicked_he), actionUser?.fullName() ?: "", actionUser2?.fullName()
                                ?: "")
                    }
                } else if (actionUser?.sex == 1) {
                    actionStr = String.format(context.getString(R.string.chat_kicked_she), actionUser?.fullName(), actionUser2?.fullName())
                } else {
                    actionStr = String.format(context.getString(R.string.chat_kicked_he), actionUser?.fullName()
                            ?: "", actionUser2?.fullName())
                }
            } else if (actionUser == null) {
                // With neither a positive member id nor a known sender, the email fills the single
                // name slot of the leaving sentence.
                actionStr = String.format(context.getString(R.string.chat_leaved_to_chat_he), action?.email)
            } else if (actionUser?.sex == 1) {
                actionStr = String.format(context.getString(R.string.chat_kicked_she), actionUser?.fullName(), action?.email)
            } else {
                actionStr = String.format(context.getString(R.string.chat_kicked_he), actionUser?.fullName(), action?.email)
            }
        }

    }
    // Writes the result back for every path, including the types left unchanged.
    text = actionStr
}
