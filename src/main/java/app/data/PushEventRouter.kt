package app.data

import android.content.Context
import com.alsarex.kontakt.events.FriendRequestEvent
import com.alsarex.kontakt.events.PushChatMessageEvent
import com.alsarex.kontakt.events.PushEraseMessageEvent
import com.alsarex.kontakt.events.PushGroupInviteEvent
import com.alsarex.kontakt.events.PushLikeEvent
import com.alsarex.kontakt.events.PushMentionEvent
import com.alsarex.kontakt.events.PushMessageEvent
import app.util.PushInfoResolver
import com.alsarex.kontakt.push.PushEditedChatMessageEvent
import com.alsarex.kontakt.push.PushVKFriendAccepted
import com.alsarex.kontakt.push.PushVkBirthday
import com.alsarex.kontakt.push.PushVkComment
import com.alsarex.kontakt.push.PushVkPost
import com.alsarex.kontakt.push.PushEditedMessageEvent
import com.alsarex.kontakt.push.PushVkChat
import com.alsarex.kontakt.push.PushVkEraseMessage
import com.alsarex.kontakt.push.PushVkFriend
import com.alsarex.kontakt.push.PushVkGroupInvite
import com.alsarex.kontakt.push.PushVkLike
import com.alsarex.kontakt.push.PushVkMention
import com.alsarex.kontakt.push.PushVkMsg
import org.greenrobot.eventbus.EventBus

/**
 * Turns the data of a push into the event that App handles, by the push's "type"; the pushes whose
 * notification needs more from the server (birthday, friend accepted, comment, post, a mention in a
 * post) go to PushInfoResolver instead; a type that no one handles is dropped.
 */
object PushEventRouter {
    fun route(context: Context, data: Map<String, String>) {
        val event: Any = when (data["type"]) {
            "msg" -> PushVkMsg(data).let { if (it.edited) PushEditedMessageEvent(it) else PushMessageEvent(it) }
            "chat" -> PushVkChat(data).let { if (it.edited) PushEditedChatMessageEvent(it) else PushChatMessageEvent(it) }
            "erase" -> PushEraseMessageEvent(PushVkEraseMessage(data))
            "friend" -> FriendRequestEvent(PushVkFriend(data))
            "group_invite" -> PushGroupInviteEvent(PushVkGroupInvite(data))
            "like" -> PushLikeEvent(PushVkLike(data))
            // a mention in a post is shown with the post, which PushInfoResolver fetches
            "mention" -> PushVkMention(data).let {
                if (!it.url.contains("wall")) PushMentionEvent(it) else { PushInfoResolver.resolveMention(it); return }
            }
            "birthday" -> { PushInfoResolver.resolveBirthday(PushVkBirthday(data)); return }
            "friend_accepted" -> { PushInfoResolver.resolveFriendAccepted(PushVKFriendAccepted(data)); return }
            "comment" -> { PushInfoResolver.resolveVkComment(PushVkComment(data)); return }
            "post" -> { PushInfoResolver.resolveVkPost(PushVkPost(data)); return }
            else -> return
        }
        EventBus.getDefault().post(event)
    }
}
