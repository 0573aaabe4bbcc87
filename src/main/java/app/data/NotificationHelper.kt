/*
 * Builds, posts and cancels the app's system notifications for conversations and for push events:
 * friend requests, accepted friendships, comments, mentions, likes, wall posts, group invites and
 * birthdays. Each show method first checks the user's push settings and makes sure its channel
 * exists. It then fills a NotificationCompat builder through applyChannelDefaults, attaches
 * broadcast or activity PendingIntents for its buttons and tap, and loads a circular avatar
 * through loadBitmap. It posts under a fixed string tag and an item id, followed on API 24+ by a
 * group summary under its own tag and a small fixed id. Message notifications on API 30+ go
 * through showBubbleMessageNotification, which uses platform types for bubbles and conversation
 * shortcuts. The cancel methods reuse the same tag, id and summary pairs, and the action intents
 * carry those pairs to the receivers as extras.
 */
package app.data

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.RemoteInput
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.LocusId
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.text.HtmlCompat

import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.BoardActivity
import com.alsarex.kontakt.activity.ChatActivity
import com.alsarex.kontakt.activity.GroupActivity
import com.alsarex.kontakt.activity.PostActivity
import com.alsarex.kontakt.activity.SelectConversationActivity
import com.alsarex.kontakt.activity.SplashScreenActivity
import com.alsarex.kontakt.activity.TreeCommentsActivity
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.push.PushVkComment
import com.alsarex.kontakt.push.PushVkFriend
import com.alsarex.kontakt.push.PushVkGroupInvite
import com.alsarex.kontakt.push.PushVkLike
import com.alsarex.kontakt.push.PushVkMention
import com.alsarex.kontakt.push.WithImages
import com.alsarex.kontakt.push.vo.PushBirthdayInfo
import com.alsarex.kontakt.push.vo.PushCommentInfo
import com.alsarex.kontakt.push.vo.PushFriendAcceptedInfo
import com.alsarex.kontakt.push.vo.PushPostInfo
import com.alsarex.kontakt.receivers.MarkAsReadReceiver
import com.alsarex.kontakt.receivers.PushActionReceiver
import com.alsarex.kontakt.receivers.PushGroupReceiver
import com.alsarex.kontakt.receivers.ReplyReceiver
import com.bumptech.glide.Glide

import app.kontakt.extensions.PushSettingsUtil
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isChatPeerId
import app.kontakt.extensions.isChatVibrateEnabled
import app.kontakt.extensions.isMessageVibrateEnabled
import app.kontakt.extensions.pluralize
import app.kontakt.extensions.randomInRange
import app.util.VkLinkParser

import kotlin.math.abs
import kotlin.random.Random

object NotificationHelper {

    /**
     * Last unread count recorded per peer, keyed by the full Long peer id. It is read and written
     * only inside synchronized blocks on this map, in isDuplicateNotification and clearCaches.
     */
    private val peerCounts = HashMap<Long, Int>()
    /**
     * Handed out as is by getObjectCache and emptied by clearCaches; nothing in this object adds
     * entries to it.
     */
    private val objectCache = HashMap<Int, Any>()

    /**
     * Channel ids. Android keys the user's per-channel choices by these ids, so changing one
     * creates a separate channel instead of altering the existing one.
     */
    private const val MESSAGES_CHANNEL = "com.alsarex.kontakt.notification_messages_channel"
    private const val CHAT_CHANNEL = "com.alsarex.kontakt.notification_chat_channel"
    private const val FRIEND_REQUEST_CHANNEL = "com.alsarex.kontakt.notification_friend_channel"
    private const val FRIEND_ACCEPTED_CHANNEL = "com.alsarex.kontakt.friend_accepted_channel"
    private const val COMMENT_CHANNEL = "com.alsarex.kontakt.notification_comment_channel"
    private const val MENTION_CHANNEL = "com.alsarex.kontakt.notification_mention_channel"
    private const val LIKE_CHANNEL = "com.alsarex.kontakt.notification_like_channel"
    private const val POST_CHANNEL = "com.alsarex.kontakt.notification_post_channel"
    private const val GROUP_INVITE_CHANNEL = "com.alsarex.kontakt.notification_group_invite"
    private const val BIRTHDAY_CHANNEL = "com.alsarex.kontakt.birthday"

    /**
     * Each category's children and its summary get the same key from the show method, so on API
     * 24+ they collapse into one group in the shade.
     */
    private const val CHAT_GROUP_KEY = "chat_group"
    private const val MESSAGES_GROUP_KEY = "messages_group"
    private const val FRIEND_GROUP_KEY = "com.alsarex.kontakt.friend_requests"
    private const val FRIEND_ACCEPTED_GROUP_KEY = "com.alsarex.kontakt.friend_accepted"
    private const val COMMENT_GROUP_KEY = "com.alsarex.kontakt.comments"
    private const val MENTION_GROUP_KEY = "com.alsarex.kontakt.mentions"
    private const val LIKE_GROUP_KEY = "com.alsarex.kontakt.like"
    private const val POST_GROUP_KEY = "com.alsarex.kontakt.posts"
    private const val GROUP_INVITE_GROUP_KEY = "com.alsarex.kontakt.group_invite"
    private const val BIRTHDAY_GROUP_KEY = "com.alsarex.kontakt.birthday"

    /**
     * Extra names for the action intents. They carry the notification's tag and id, its summary's
     * tag and id, and the peer, message, user, group, reply, item, owner and type values that the
     * receivers get.
     */
    private const val NOTIFICATION_TAG_KEY = "notification_tag"
    private const val NOTIFICATION_ID_KEY = "com.alsarex.kontakt.notification_id"
    private const val NOTIFICATION_TAG_GROUP_KEY = "notification_summary_tag"
    private const val NOTIFICATION_ID_GROUP_KEY = "notification_summary_id"
    private const val NOTIFICATION_PEER_ID_KEY = "com.alsarex.kontakt.notification_peer_id"
    private const val NOTIFICATION_MESSAGE_ID_KEY = "com.alsarex.kontakt.notification_message_id"
    private const val NOTIFICATION_USER_ID_KEY = "com.alsarex.kontakt.notification_user_id"
    private const val NOTIFICATION_GROUP_ID_KEY = "com.alsarex.kontakt.notification_group_id"
    private const val NOTIFICATION_REPLY_ID_KEY = "com.alsarex.kontakt.notification_reply_id"
    private const val NOTIFICATION_ITEM_ID_KEY = "com.alsarex.kontakt.notification_item_id"
    private const val NOTIFICATION_OWNER_ID_KEY = "com.alsarex.kontakt.notification_owner_id"
    private const val NOTIFICATION_TYPE_KEY = "com.alsarex.kontakt.notification_type"

    /**
     * Key of the RemoteInput in every inline reply action; the text the user types comes back in
     * the broadcast's result bundle under this key.
     */
    private const val REMOTE_INPUT_ID = "txt_rpl_msg"

    /**
     * Fallback avatar addresses. getAvatarUrl and getSenderAvatarUrl use DEFAULT_AVATAR for chats
     * and groups, and DEFAULT_AVATAR_CAMERA for users and for peers or senders with id 0.
     */
    private const val DEFAULT_AVATAR = "https://vk.com/images/community_200.png?ava=1"
    private const val DEFAULT_AVATAR_CAMERA = "https://vk.com/images/camera_200.png?ava=1"

    /**
     * Posts or updates the notification for one conversation. It replaces the earlier one in place
     * because the tag ("chat" or "messages") and the id (peerId.toInt()) stay the same per peer.
     * lastMessagesPair holds the messages to show and the unread count that becomes the badge
     * number and sub text. On API 30+ the work goes to showBubbleMessageNotification. An empty
     * list or a disabled setting cancels what is shown instead of posting. Avatars are fetched
     * with a blocking load, so the call can wait on cache or network.
     */
    @SuppressLint("RestrictedApi")
    fun showMessageNotification(
        context: Context?,
        peerId: Long,
        conversation: Conversation? = null,
        lastMessagesPair: Pair<List<Message>, Int>,
        timestamp: Long,
        users: HashMap<Int, User>?,
        groups: HashMap<Int, Group>?
    ) {
        // Without a context there is nothing to post or cancel, so the method returns at once.
        if (context == null) return

        // Returns right after the bubble path, so none of the compat steps below run on API 30+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            showBubbleMessageNotification(context, peerId, conversation, lastMessagesPair, timestamp, users, groups)
            return
        }

        val isChat = isChatPeerId(peerId)

        // toInt keeps the low 32 bits of peerId, so ids within Int range map to themselves, e.g.
        // 123 stays 123.
        val id = peerId.toInt()
        val tag = if (isChat) "chat" else "messages"
        // Chats use summary id 11 and tag summaryChat; private conversations use 12 and
        // summaryMessages. cancelConversationNotification rebuilds these four values from the peer
        // id on its own.
        val groupId = if (isChat) 11 else 12
        val tagGroup = if (isChat) "summaryChat" else "summaryMessages"

        // Prevent empty notifications
        if (lastMessagesPair.first.isEmpty()) {
            // An empty list removes the current notification, and also the summary when that
            // notification was the group's last child (see cancelNotification).
            cancelNotification(context, tag, id, tagGroup, groupId)
            return
        }

        // While MessageShareManager reports a pending message for this peer, nothing is posted or
        // cancelled.
        if (MessageShareManager.isPendingMessage(peerId)) return

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val messages = lastMessagesPair.first

        if (messages.isEmpty()) {
            notificationManager.cancel(id)
            return
        }

        // Both the per-conversation switch and the chat or private-message switch must be on.
        // Turning either off cancels whatever is shown now.
        val settings = PushSettingsUtil.loadSettings(context)
        val enable = settings.isEnableConversation(peerId) && if (isChat) settings.isEnableChat() else settings.isEnableMessages()

        if (!enable) {
            cancelNotification(context, tag, id, tagGroup, groupId)
            return
        }

        // text decides whether message bodies appear. sound is also gated per conversation and is
        // read only by the pre-Oreo block below, because from API 26 on the channel owns the
        // sound.
        val text = if (isChat) settings.isEnableChatText() else settings.isEnableMessagesText()
        val sound = settings.isEnableSoundConversation(peerId) && if (isChat) settings.isEnableChatSound() else settings.isEnableMessagesSound()

        val channelId: String = if (isChat) CHAT_CHANNEL else MESSAGES_CHANNEL

        // On API 26+ a notification needs an existing channel when notify runs, so the matching
        // channel is created here if absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isChat) {
                createChatChannel(context)
            } else {
                createMessagesChannel(context)
            }
            val channel = notificationManager.getNotificationChannel(channelId)
            channel.enableVibration(true)
            channel.vibrationPattern = vibrationPattern
        }

        // The builder is bound to the chat or messages channel. applyChannelDefaults sets color,
        // lights, vibration, auto-cancel and number 1; setNumber further down overwrites that
        // number with the unread count.
        val builder = NotificationCompat.Builder(context, channelId)

        applyChannelDefaults(context, builder)

        // Reply action
        val title = context.getString(R.string.notifications_reply)
        // Inline reply on API 24+, or a button that opens ChatActivity on older versions; see
        // addReplyAction.
        addReplyAction(context, builder, peerId, title, tag, id, tagGroup, groupId, users, groups)

        // Mark as read action
        val message  = messages.first()

        // message is the first element of the list as passed, not of the date-sorted copy made
        // below, and its id is what mark-as-read sends. The action reuses request code 101 with
        // action "rd_msg<peer>", and FLAG_UPDATE_CURRENT rewrites the extras. A later notification
        // for the same peer therefore replaces the message id held by the older PendingIntent.
        builder.addAction(buildMarkAsReadCompatAction(
            context, peerId,
            message.messageId, id,
            tag, tagGroup, groupId))

        // Share action. Message will be forwarded to past after pick
        val actionShareIntent = Intent(context, SelectConversationActivity::class.java)
        // The forward button opens SelectConversationActivity with is_forward_message set. All
        // such intents use request code 0, and PendingIntent matching compares the action but not
        // the extras. The peer in the action string therefore keeps one PendingIntent per peer.
        actionShareIntent.action = "s_c_act$peerId"
        actionShareIntent.putExtra("is_forward_message", true)
        actionShareIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

        // On API 23+ the flags are immutable plus update-current; older versions get
        // update-current alone, because FLAG_IMMUTABLE does not exist below API 23.
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        val shareIntent = PendingIntent.getActivity(context,
            0, actionShareIntent, flags
        )

        val actionForward = NotificationCompat.Action.Builder(R.drawable.outline_forward_white_24,
            context.getString(R.string.notifications_forward), shareIntent).build()

        builder.addAction(actionForward)

        // Add tap action to open activity
        val clickIntent = Intent(context, ChatActivity::class.java)
        // Random.nextInt(100) appends 0 to 99 to the action. One peer can therefore have up to 100
        // different tap PendingIntents, and when a suffix repeats, FLAG_UPDATE_CURRENT (API 23+)
        // refreshes its extras.
        clickIntent.action = "ct_act$peerId${Random.nextInt(100)}"
        clickIntent.putExtra("ChatActivity.peer_id", peerId)

        // users is keyed by the user id and groups by the positive group id, so a peer of -55
        // looks up groups[55].
        val user = users?.get(id)
        val group = groups?.get(-id)

        // Only peers below 2000000000 get an object extra: positive peers get the user and
        // negative peers the group, each only when found in the maps. Otherwise ChatActivity
        // receives the peer id alone.
        if (peerId < 2000000000) {
            if (peerId > 0) {
                if (user != null) {
                    clickIntent.putExtra("ChatActivity.user", user)
                }
            } else if (peerId < 0) {
                if (group != null) {
                    clickIntent.putExtra("ChatActivity.group", group)
                }
            }
        }

        clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

        // On API 23+ this gives immutable plus update-current, since flags already holds both;
        // before API 23 no flags are passed.
        val pendingFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE or flags
            } else {
                0
            }

        val pendingIntent = PendingIntent.getActivity(context, 0,
            clickIntent, pendingFlags)

        builder.setContentIntent(pendingIntent)

        // Set small icon
        builder.setSmallIcon(R.drawable.outline_email_white_24)

        // The second value of the pair is the unread count, which need not equal the number of
        // messages shown.
        val count = lastMessagesPair.second

        // Example: count 1 gives only the capitalized form that pluralize picks from
        // number_new_msg. Count 5 gives "5 " followed by the lowercased form pluralize picks for
        // 5.
        val subText =
            if (count == 1) {
                count.pluralize(context.resources.getStringArray(R.array.number_new_msg)).capitalize()
            } else {
                count.toString() + " " + count.pluralize(context.resources.getStringArray(R.array.number_new_msg)).lowercase()
            }

        builder.setNumber(count)
        builder.setSubText(subText)

        // Set conversation title
        val title2 = getConversationTitle(peerId, user, conversation, group)
        // The title is the chat's title, the user's full name or the group name, or empty when the
        // needed object is missing; see getConversationTitle.
        builder.setContentTitle(title2)

        // Add messages
        if (text) {
            // Resolve sender name
            val finder: (Message) -> String = { msg ->
                if (msg.fromId > 0) {
                    users?.get(msg.fromId)?.fullName() ?: ""
                } else if (msg.fromId < 0) {
                    groups?.get(-msg.fromId)?.name ?: ""
                } else {
                    ""
                }
            }

            // MessagingStyle is used only on API 24+ and only with a non-empty title, because the
            // compat MessagingStyle rejects a user Person with an empty name. Otherwise the inbox
            // fallback below builds the content, and it alone calls finder; the messaging branch
            // resolves sender names inline by the same rule.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && title2.isNotEmpty()) {
                // Multiple messages
                val userBuilder = androidx.core.app.Person.Builder()
                    .setName(title2)
                    .setIcon(IconCompat.createFromIcon(
                        buildConversationIcon(context, peerId, user, conversation, group)))
                    .setKey(getShortcutId(peerId))
                    .build()

                // The conversation itself is the style's user Person. Its key is the same
                // "kontakt_<peer>" id used for shortcuts, and its icon comes from a blocking
                // avatar load.
                val messagingStyle = NotificationCompat.MessagingStyle(userBuilder)
                val appendMessage: (NotificationCompat.MessagingStyle.Message) -> Unit = {
                    messagingStyle.addMessage(it)
                }

                // In group mode the style shows each message's own sender; private conversations
                // reuse the conversation Person for every message.
                messagingStyle.isGroupConversation = isChat

                // Sort messages by date
                val sortedMessages = messages.sortedBy { it.date }

                // sortedBy returns a new list and keeps the input order for equal dates, so the
                // newest message is added last. Example: dates 30, 10, 20 are added as 10, 20, 30.
                if (isChat) {
                    // Append all messages
                    messagingStyle.conversationTitle = title2

                    for (msg in sortedMessages) {
                        // Resolve sender name
                        val senderName =
                            if (msg.fromId > 0) {
                                users?.get(msg.fromId)?.fullName() ?: ""
                            } else if (msg.fromId < 0) {
                                groups?.get(-msg.fromId)?.name ?: ""
                            } else {
                                ""
                            }

                        // date is multiplied by 1000 because MessagingStyle timestamps are in
                        // milliseconds. Each sender's avatar is loaded in turn, so a chat with
                        // many uncached senders waits for each load.
                        appendMessage(NotificationCompat.MessagingStyle.Message(
                            msg.getPreviewText(context), msg.date*1000L,
                            androidx.core.app.Person.Builder()
                                .setIcon(
                                    IconCompat.createFromIcon(
                                        buildSenderIcon(context, msg, users?.get(msg.fromId), groups?.get(-msg.fromId))
                                    )
                                )
                                .setName(senderName)
                                .build()))
                    }
                } else {
                    // Append all messages
                    sortedMessages.forEach {
                        appendMessage(NotificationCompat.MessagingStyle.Message(
                            it.getPreviewText(context), it.date*1000L, userBuilder))
                    }
                }

                builder.setStyle(messagingStyle)
            } else {
                // Inbox style fallback
                val style = NotificationCompat.InboxStyle()
                // Fallback for API below 24 or an empty title: one inbox line per message, in list
                // order rather than sorted by date.
                style.setBigContentTitle(title2)
                style.setSummaryText(subText)

                if (isChat) {
                    messages.forEach {
                        val prefix = finder.invoke(it)
                        val text2 = it.getPreviewText(context)

                        // In chats each line is the sender name in a black font tag, followed by
                        // the preview text, parsed by HtmlCompat in legacy mode into styled text.
                        val aPrefix = "<font color=\"#000000\">$prefix</font>"

                        val text3 = HtmlCompat.fromHtml("$aPrefix $text2", HtmlCompat.FROM_HTML_MODE_LEGACY)

                        style.addLine(text3)
                    }

                    // The collapsed content text shows only message, the first list element, with
                    // its sender prefix.
                    val prefix = finder.invoke(message)
                    val text2 = message.getPreviewText(context)

                    val aPrefix = "<font color=\"#000000\">$prefix</font>"

                    val text3 = HtmlCompat.fromHtml("$aPrefix $text2", HtmlCompat.FROM_HTML_MODE_LEGACY)

                    builder.setContentText(text3)
                } else {
                    messages.forEach {
                        val msg = it.getPreviewText(context)
                        style.addLine(msg)
                    }

                    builder.setContentText(message.getPreviewText(context))
                }

                builder.setStyle(style)
            }
        } else {
            // Hide message text
            builder.setContentText(context.getString(R.string.notification_open_app_to_view_message))

            // With text hidden, both the collapsed line and the single inbox line show the
            // open-the-app hint, so no message content is displayed.
            val style = NotificationCompat.InboxStyle()

            style.addLine(context.getString(R.string.notification_open_app_to_view_message))

            builder.setStyle(style)
        }

        // The group key pairs this notification with the summary posted at the end. Both are set
        // only on API 24+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroup(if (isChat) CHAT_GROUP_KEY else MESSAGES_GROUP_KEY)
        }

        // Before API 26, sound and priority live on each notification. Sound follows the setting
        // read above, where null silences it. The vibration pattern is set again when the
        // context's chat or message vibrate switch is on, and priority is high.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Apply vibrate and sound rules to pre Oreo devices
            if ((isChat && context.isChatVibrateEnabled()) ||
                (!isChat && context.isMessageVibrateEnabled())) {
                builder.setVibrate(vibrationPattern)
            }

            builder.setSound(if (sound) RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) else null)
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        }

        // Build large avatar bitmap
        val bitmapUrl = getAvatarUrl(peerId, users?.get(id), conversation, groups?.get(-id))
        // The large icon follows the same avatar rules as the conversation Person. loadBitmap
        // caches by URL, so this second lookup is served from the cache when the earlier load
        // succeeded.
        val bitmap = loadBitmap(context, bitmapUrl)

        builder.setLargeIcon(bitmap)

        val notification = builder.build()

        // notifySafely logs instead of throwing, so a rejected post does not stop the summary
        // below.
        notifySafely(notificationManager, tag, id, notification)

        // The summary shares the channel and group key, is marked setGroupSummary(true), and uses
        // setOnlyAlertOnce, so re-posting it on each update does not alert again. It goes out
        // under summaryChat/11 or summaryMessages/12.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Add group summary for collapsed notification
            val title = if (isChat) {
                context.getString(R.string.notifications_title_group_chat)
            } else {
                context.getString(R.string.notifications_title_group_messages)
            }

            val groupNotification = NotificationCompat.Builder(context, channelId).apply {
                setContentTitle(title)
                color = context.getSelectedColor()

                setContentText(subText)
                setSmallIcon(R.drawable.outline_email_white_24)
                setStyle(NotificationCompat.InboxStyle().also {
                    it.setBigContentTitle(subText)
                    it.setSummaryText(title)
                })

                setGroup(if (isChat) CHAT_GROUP_KEY else MESSAGES_GROUP_KEY)
                setGroupSummary(true)
                setAutoCancel(true)
                setOnlyAlertOnce(true)
            }.build()

            notifySafely(notificationManager, tagGroup, groupId, groupNotification)
        }
    }

    /**
     * Shows a friend request with add, hide and reply buttons, under tag "friend" and the user id,
     * then the summaryFriend/3 summary. Tapping opens UserActivity with a User built from the id
     * and the profile_name and profile_last_name strings.
     */
    fun showFriendNotification(context: Context, pushVkFriend: PushVkFriend) {
        val settings = PushSettingsUtil.loadSettings(context)

        if (!settings.isEnableFriend()) return

        createFriendRequestChannel(context)

        val builder = NotificationCompat.Builder(context, FRIEND_REQUEST_CHANNEL)

        applyChannelDefaults(context, builder)

        // peerId and id both hold user_id; the reply button sends it as the peer to write to.
        val peerId = pushVkFriend.user_id

        // Add friend request actions
        val id = pushVkFriend.user_id

        // Add and hide broadcast to PushActionReceiver with request codes 107 and 108 and actions
        // "frnd_dd<user>" and "frnd_hd<user>". Each user therefore gets separate PendingIntents,
        // each carrying this notification's tag, id and summary pair.
        addAcceptFriendAction(context, builder, id,
            context.getString(R.string.notifications_add),
            "friend", id, "summaryFriend", 3)

        addHideFriendAction(context, builder, id,
            context.getString(R.string.notifications_hide),
            "friend", id, "summaryFriend", 3)

        addReplyAction(context, builder, peerId.toLong(),
            context.getString(R.string.notifications_reply),
            "friend", id, "summaryFriend", 3, null, null)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroup(FRIEND_GROUP_KEY)
        }

        val clickIntent = Intent(context, UserActivity::class.java)
        clickIntent.action = "usr_act${pushVkFriend.user_id}"
        clickIntent.putExtra("com.alsarex.kontakt.adapter.user", User(
            pushVkFriend.user_id,
            context.getString(R.string.profile_name),
            context.getString(R.string.profile_last_name)
        ))
        clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
        // Immutable on API 23+, since nothing fills in this tap intent.
        val pendingFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE
            } else {
                0
            }
        val pendingIntent = PendingIntent.getActivity(context, 0,
            clickIntent, pendingFlags)

        val imageUrl = getPhotoUrl(pushVkFriend)

        builder.setContentTitle(pushVkFriend.title)
        builder.setContentText(pushVkFriend.body)
        builder.setSmallIcon(R.drawable.outline_person_add_white_24)
        builder.setSubText(context.getString(R.string.notifications_friend_request))
        builder.setContentIntent(pendingIntent)
        // With sound off, applySoundSetting removes the sound and lowers the priority; on API 26+
        // the channel's own settings decide instead.
        applySoundSetting(builder, pushVkFriend.sound)
        builder.setLargeIcon(loadBitmap(context, imageUrl))
        builder.setNumber(1)

        val notification = builder.build()

        val compatManager = NotificationManagerCompat.from(context)

        notifyCompatSafely(compatManager, "friend", id, notification)

        // The summary shows the friend-requests title with empty text, under summaryFriend/3.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val title = context.getString(R.string.notifications_friend_requests)
            val subText = ""

            val groupNotification = NotificationCompat.Builder(context, FRIEND_REQUEST_CHANNEL).apply {
                setContentTitle(title)
                setContentText(subText)
                color = context.getSelectedColor()

                setSmallIcon(R.drawable.outline_person_add_white_24)
                setStyle(NotificationCompat.InboxStyle().also {
                    it.setBigContentTitle(title)
                    it.setSummaryText(subText)
                })

                setGroup(FRIEND_GROUP_KEY)
                setGroupSummary(true)
                setAutoCancel(true)
            }.build()

            notifyCompatSafely(compatManager, "summaryFriend", 3, groupNotification)
        }
    }

    /**
     * Shows a group invitation with join and reject buttons handled by PushGroupReceiver, under
     * tag "groupInvite" and the group id, then the summaryGroupInvite/8 summary. A disabled
     * setting returns before anything is built.
     */
    fun showGroupInviteNotification(context: Context, pushVkGroupInvite: PushVkGroupInvite) {
        val settings = PushSettingsUtil.loadSettings(context)

        if (!settings.isEnableGroupInvite()) return

        createGroupInviteChannel(context)

        val builder = NotificationCompat.Builder(context, GROUP_INVITE_CHANNEL)

        applyChannelDefaults(context, builder)

        val id = pushVkGroupInvite.group_id

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroup(GROUP_INVITE_GROUP_KEY)
        }

        // Join and reject actions
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0

        // Join and reject differ in action ("grp_jn" vs "grp_rjct" plus the group id) and in
        // request code (105 vs 106), so they never resolve to one PendingIntent. The shared flag
        // above is immutable on API 23+. Reassigning broadcastIntent afterwards leaves
        // acceptIntent as it was built.
        var broadcastIntent = Intent(context, PushGroupReceiver::class.java).apply {
            this.action = "grp_jn${pushVkGroupInvite.group_id}"
            this.putExtra(NOTIFICATION_TAG_KEY, "groupInvite")
            this.putExtra(NOTIFICATION_ID_KEY, id)
            this.putExtra(NOTIFICATION_TAG_GROUP_KEY, "summaryGroupInvite")
            this.putExtra(NOTIFICATION_ID_GROUP_KEY, 8)
            this.putExtra(NOTIFICATION_GROUP_ID_KEY, pushVkGroupInvite.group_id)
        }

        val acceptIntent = PendingIntent.getBroadcast(context, 105,
            broadcastIntent, flag)

        val actionAccept = NotificationCompat.Action.Builder(
            R.drawable.ic_add_white_24dp,
            context.getString(R.string.groups_join),
            acceptIntent
        ).build()

        builder.addAction(actionAccept)

        broadcastIntent = Intent(context, PushGroupReceiver::class.java).apply {
            this.action = "grp_rjct${pushVkGroupInvite.group_id}"
            this.putExtra(NOTIFICATION_TAG_KEY, "groupInvite")
            this.putExtra(NOTIFICATION_ID_KEY, id)
            this.putExtra(NOTIFICATION_TAG_GROUP_KEY, "summaryGroupInvite")
            this.putExtra(NOTIFICATION_ID_GROUP_KEY, 8)
            this.putExtra(NOTIFICATION_GROUP_ID_KEY, pushVkGroupInvite.group_id)
        }

        val rejectIntent = PendingIntent.getBroadcast(context, 106,
            broadcastIntent, flag)

        val actionReject = NotificationCompat.Action.Builder(
            R.drawable.outline_remove_white_24,
            context.getString(R.string.groups_reject),
            rejectIntent
        ).build()

        builder.addAction(actionReject)

        // Open group click action
        val clickIntent = Intent(context, GroupActivity::class.java)
        // Tapping opens GroupActivity with a Group made from the invite's group id and the
        // group_name string.
        clickIntent.action = "grp_act${pushVkGroupInvite.group_id}"
        clickIntent.putExtra(
            "com.alsarex.kontakt.adapter.FeedPostAdapter.group", Group(
            pushVkGroupInvite.group_id,
            context.getString(R.string.group_name)
        ))

        clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

        val clickPendingIntent = PendingIntent.getActivity(context, 0,
            clickIntent, flag)

        // build notification context

        val imageUrl = getPhotoUrl(pushVkGroupInvite)

        builder.setContentTitle(pushVkGroupInvite.title)
        builder.setSmallIcon(R.drawable.outline_group_white_24)
        builder.setContentText(pushVkGroupInvite.body)
        builder.setSubText(context.getString(R.string.notifications_invite))
        builder.setContentIntent(clickPendingIntent)
        applySoundSetting(builder, pushVkGroupInvite.sound)
        builder.setLargeIcon(loadBitmap(context, imageUrl))
        builder.setNumber(1)

        // create notification

        val notification = builder.build()

        val compatManager = NotificationManagerCompat.from(context)

        notifyCompatSafely(compatManager, "groupInvite", id, notification)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val title = context.getString(R.string.notifications_group_invite_channel_name)
            val timestamp = ""

            val groupNotification = NotificationCompat.Builder(context, GROUP_INVITE_CHANNEL).apply {
                setContentTitle(title)
                setContentText(timestamp)
                color = context.getSelectedColor()

                setSmallIcon(R.drawable.outline_group_white_24)
                setStyle(NotificationCompat.InboxStyle().also {
                    it.setBigContentTitle(title)
                    it.setSummaryText(timestamp)
                })

                setGroup(GROUP_INVITE_GROUP_KEY)
                setGroupSummary(true)
                setAutoCancel(true)
            }.build()

            notifyCompatSafely(compatManager, "summaryGroupInvite", 8, groupNotification)
        }
    }

    /**
     * Shows a like on a post, video, photo or comment, under tag "like" and the item id, then the
     * summaryLike/5 summary. The tap target depends on pushVkLike.type.
     */
    fun showLikeNotification(context: Context, pushVkLike: PushVkLike) {
        val settings = PushSettingsUtil.loadSettings(context)

        if (!settings.isEnableLike()) return

        // The builder is created before the channel. That order is enough, because the channel
        // only has to exist when notify runs.
        val builder = NotificationCompat.Builder(context, LIKE_CHANNEL)

        createLikeChannel(context)

        applyChannelDefaults(context, builder)

        val id = pushVkLike.item_id

        val pendingFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE
            } else {
                0
            }

        // post and post_comment open PostActivity with a Post, and post_comment forces type_string
        // "post". video and video_comment pass a Video, photo and photo_comment a Photo.
        // topic_comment and any unlisted type leave no tap intent. All use request code 0, action
        // "pst_act<owner><item>" and no update flag, so a repeat like on the same item reuses the
        // first PendingIntent with its first extras.
        when (pushVkLike.type) {
            "post" -> {
                val clickIntent = Intent(context, PostActivity::class.java)
                clickIntent.action = "pst_act${pushVkLike.owner_id}${pushVkLike.item_id}"
                clickIntent.putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.post", Post().apply {
                    owner_id = pushVkLike.owner_id
                    iid = pushVkLike.item_id
                    post_id = pushVkLike.item_id
                    type_string = pushVkLike.type
                })

                clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

                val pendingIntent = PendingIntent.getActivity(context, 0,
                    clickIntent, pendingFlags)

                builder.setContentIntent(pendingIntent)
            }
            "video" -> {
                val clickIntent = Intent(context, PostActivity::class.java)
                clickIntent.action = "pst_act${pushVkLike.owner_id}${pushVkLike.item_id}"
                clickIntent.putExtra("com.alsarex.kontakt.adapter.PostActivity.video", Video().apply {
                    owner_id = pushVkLike.owner_id
                    this.id = pushVkLike.item_id
                })

                clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

                val pendingIntent = PendingIntent.getActivity(context, 0,
                    clickIntent, pendingFlags)

                builder.setContentIntent(pendingIntent)
            }
            "topic_comment" -> {
            }
            "photo" -> {
                val clickIntent = Intent(context, PostActivity::class.java)
                clickIntent.action = "pst_act${pushVkLike.owner_id}${pushVkLike.item_id}"
                clickIntent.putExtra("com.alsarex.kontakt.adapter.PostActivity.photo", Photo().apply {
                    owner_id = pushVkLike.owner_id
                    this.id = pushVkLike.item_id
                })

                clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

                val pendingIntent = PendingIntent.getActivity(context, 0,
                    clickIntent, pendingFlags)

                builder.setContentIntent(pendingIntent)
            }
            "post_comment" -> {
                val clickIntent = Intent(context, PostActivity::class.java)
                clickIntent.action = "pst_act${pushVkLike.owner_id}${pushVkLike.item_id}"
                clickIntent.putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.post", Post().apply {
                    owner_id = pushVkLike.owner_id
                    iid = pushVkLike.item_id
                    post_id = pushVkLike.item_id
                    type_string = "post"
                })

                clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

                val pendingIntent = PendingIntent.getActivity(context, 0,
                    clickIntent, pendingFlags)

                builder.setContentIntent(pendingIntent)
            }
            "video_comment" -> {
                val clickIntent = Intent(context, PostActivity::class.java)
                clickIntent.action = "pst_act${pushVkLike.owner_id}${pushVkLike.item_id}"
                clickIntent.putExtra("com.alsarex.kontakt.adapter.PostActivity.video", Video().apply {
                    owner_id = pushVkLike.owner_id
                    this.id = pushVkLike.item_id
                })

                clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

                val pendingIntent = PendingIntent.getActivity(context, 0,
                    clickIntent, pendingFlags)

                builder.setContentIntent(pendingIntent)
            }
            "photo_comment" -> {
                val clickIntent = Intent(context, PostActivity::class.java)
                clickIntent.action = "pst_act${pushVkLike.owner_id}${pushVkLike.item_id}"
                clickIntent.putExtra("com.alsarex.kontakt.adapter.PostActivity.photo", Photo().apply {
                    owner_id = pushVkLike.owner_id
                    this.id = pushVkLike.item_id
                })

                clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

                val pendingIntent = PendingIntent.getActivity(context, 0,
                    clickIntent, pendingFlags)

                builder.setContentIntent(pendingIntent)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroup(LIKE_GROUP_KEY)
        }

        val imageUrl = getPhotoUrl(pushVkLike)

        builder.setContentTitle(pushVkLike.title)
        builder.setSmallIcon(R.drawable.outline_favorite_border_white_24)
        builder.setContentText(pushVkLike.body)
        applySoundSetting(builder, pushVkLike.sound)
        builder.setLargeIcon(loadBitmap(context, imageUrl))

        val notification = builder.build()

        val compatManager = NotificationManagerCompat.from(context)

        notifyCompatSafely(compatManager, "like", id, notification)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val title = context.getString(R.string.notifications_like_channel_name)
            val timestamp = ""

            val groupNotification = NotificationCompat.Builder(context, LIKE_CHANNEL).apply {
                setContentTitle(title)
                setContentText(timestamp)
                color = context.getSelectedColor()

                setSmallIcon(R.drawable.outline_favorite_border_white_24)
                setStyle(NotificationCompat.InboxStyle().also {
                    it.setBigContentTitle(title)
                    it.setSummaryText(timestamp)
                })

                setGroup(LIKE_GROUP_KEY)
                setGroupSummary(true)
                setAutoCancel(true)
            }.build()

            notifyCompatSafely(compatManager, "summaryLike", 5, groupNotification)
        }
    }

    /**
     * Shows a mention under tag "mention" and the reply id, then the summaryMention/7 summary. The
     * url decides both the reply button's target and the tap target.
     */
    fun showMentionNotification(context: Context, pushVkMention: PushVkMention) {
        val settings = PushSettingsUtil.loadSettings(context)

        if (!settings.isEnableMention()) return

        createMentionChannel(context)

        val builder = NotificationCompat.Builder(context, MENTION_CHANNEL)

        applyChannelDefaults(context, builder)

        val id = pushVkMention.reply_id

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroup(MENTION_GROUP_KEY)
        }

        val pendingFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE
            } else {
                0
            }

        // The first match among "wall", "video", "photo" and "topic" wins, tested in that order,
        // so a url containing both "wall" and "photo" is handled as a wall post. The reply button
        // only opens the matching screen; this method adds no inline reply. A url that matches
        // none gets no reply button.
        if (pushVkMention.url.contains("wall")) {
            val clickIntent = Intent(context, PostActivity::class.java)
            clickIntent.action = "pst_act${pushVkMention.url}"
            clickIntent.putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.post", Post().apply {
                // VkLinkParser reads the owner and post ids from the url; the Post is sent with
                // empty text.
                owner_id = VkLinkParser.getWallOwnerId(pushVkMention.url)
                iid = VkLinkParser.getWallPostId(pushVkMention.url)
                post_id = iid
                text = ""
            })

            clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

            var pendingIntent = PendingIntent.getActivity(context, 0,
                clickIntent, pendingFlags)

            val actionReply = NotificationCompat.Action.Builder(
                R.drawable.baseline_reply_white_24,
                context.getString(R.string.notifications_reply),
                pendingIntent
            ).build()

            builder.addAction(actionReply)
        } else if (pushVkMention.url.contains("video")) {
            val clickIntent = Intent(context, PostActivity::class.java)
            clickIntent.action = "pst_act${pushVkMention.url}"
            clickIntent.putExtra("com.alsarex.kontakt.adapter.PostActivity.video", Video().apply {
                owner_id = VkLinkParser.getVideoOwnerId(pushVkMention.url)
                this.id = VkLinkParser.getVideoId(pushVkMention.url)
                description = ""
            })

            clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

            var pendingIntent = PendingIntent.getActivity(context, 0,
                clickIntent, pendingFlags)

            val actionReply = NotificationCompat.Action.Builder(
                R.drawable.baseline_reply_white_24,
                context.getString(R.string.notifications_reply),
                pendingIntent
            ).build()

            builder.addAction(actionReply)
        } else if (pushVkMention.url.contains("photo")) {
            val clickIntent = Intent(context, PostActivity::class.java)
            clickIntent.action = "pst_act${pushVkMention.url}"
            clickIntent.putExtra("com.alsarex.kontakt.adapter.PostActivity.photo", Photo().apply {
                owner_id = VkLinkParser.getPhotoOwnerId(pushVkMention.url)
                this.id = VkLinkParser.getPhotoId(pushVkMention.url)
                text = ""
            })

            clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

            val pendingIntent = PendingIntent.getActivity(context, 0,
                clickIntent, pendingFlags)

            val actionReply = NotificationCompat.Action.Builder(
                R.drawable.baseline_reply_white_24,
                context.getString(R.string.notifications_reply),
                pendingIntent
            ).build()

            builder.addAction(actionReply)
        } else if (pushVkMention.url.contains("topic")) {
            // For topics, BoardActivity gets the topic id, the absolute owner id as group id (e.g.
            // -42 gives 42), an empty title and closed set to false.
            val clickIntent = Intent(context, BoardActivity::class.java)
            clickIntent.action = "pst_act${pushVkMention.url}"
            clickIntent.putExtra("com.alsarex.kontakt.activity.BoardActivity.topic_id", VkLinkParser.getTopicId(pushVkMention.url))
            clickIntent.putExtra("com.alsarex.kontakt.activity.BoardActivity.group_id", abs(VkLinkParser.getTopicOwnerId(pushVkMention.url)))
            clickIntent.putExtra("com.alsarex.kontakt.activity.BoardActivity.title", "")
            clickIntent.putExtra("com.alsarex.kontakt.activity.BoardActivity.closed", false)

            clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

            val pendingIntent = PendingIntent.getActivity(context, 0,
                clickIntent, pendingFlags)

            val actionReply = NotificationCompat.Action.Builder(
                R.drawable.baseline_reply_white_24,
                context.getString(R.string.notifications_reply),
                pendingIntent
            ).build()

            builder.addAction(actionReply)
        }

        // A second pass over the same tests sets the tap intent and content text: wall and topic
        // use the push body, while video and photo use fixed strings. The two passes build
        // identical intents with request code 0, so the tap and the reply button resolve to one
        // PendingIntent. A url that matches none leaves no content text and no tap intent.
        if (pushVkMention.url.contains("wall")) {
            val clickIntent = Intent(context, PostActivity::class.java)
            clickIntent.action = "pst_act${pushVkMention.url}"
            clickIntent.putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.post", Post().apply {
                owner_id = VkLinkParser.getWallOwnerId(pushVkMention.url)
                iid = VkLinkParser.getWallPostId(pushVkMention.url)
                post_id = iid
                text = ""
            })

            clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

            var pendingIntent = PendingIntent.getActivity(context, 0,
                clickIntent, pendingFlags)

            builder.setContentIntent(pendingIntent)
            builder.setContentText(pushVkMention.body)
        } else if (pushVkMention.url.contains("video")) {
            val clickIntent = Intent(context, PostActivity::class.java)
            clickIntent.action = "pst_act${pushVkMention.url}"
            clickIntent.putExtra("com.alsarex.kontakt.adapter.PostActivity.video", Video().apply {
                owner_id = VkLinkParser.getVideoOwnerId(pushVkMention.url)
                this.id = VkLinkParser.getVideoId(pushVkMention.url)
                description = ""
            })

            clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

            var pendingIntent = PendingIntent.getActivity(context, 0,
                clickIntent, pendingFlags)

            builder.setContentIntent(pendingIntent)
            builder.setContentText(context.getString(R.string.answers_mention_comment_video))
        } else if (pushVkMention.url.contains("photo")) {
            val clickIntent = Intent(context, PostActivity::class.java)
            clickIntent.action = "pst_act${pushVkMention.url}"
            clickIntent.putExtra("com.alsarex.kontakt.adapter.PostActivity.photo", Photo().apply {
                owner_id = VkLinkParser.getPhotoOwnerId(pushVkMention.url)
                this.id = VkLinkParser.getPhotoId(pushVkMention.url)
                text = ""
            })

            clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

            val pendingIntent = PendingIntent.getActivity(context, 0,
                clickIntent, pendingFlags)

            builder.setContentIntent(pendingIntent)
            builder.setContentText(context.getString(R.string.answers_mention_comment_photo))
        } else if (pushVkMention.url.contains("topic")) {
            val clickIntent = Intent(context, BoardActivity::class.java)
            clickIntent.action = "pst_act${pushVkMention.url}"
            clickIntent.putExtra("com.alsarex.kontakt.activity.BoardActivity.group_id", abs(VkLinkParser.getTopicOwnerId(pushVkMention.url)))
            clickIntent.putExtra("com.alsarex.kontakt.activity.BoardActivity.topic_id", VkLinkParser.getTopicId(pushVkMention.url))
            clickIntent.putExtra("com.alsarex.kontakt.activity.BoardActivity.title", "")
            clickIntent.putExtra("com.alsarex.kontakt.activity.BoardActivity.closed", false)

            clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

            val pendingIntent = PendingIntent.getActivity(context, 0,
                clickIntent, pendingFlags)

            builder.setContentIntent(pendingIntent)
            builder.setContentText(pushVkMention.body)
        }

        val imageUrl = getPhotoUrl(pushVkMention)

        builder.setContentTitle(pushVkMention.title)
        builder.setSmallIcon(R.drawable.outline_person_white_24)
        builder.setSubText(context.getString(R.string.notifications_mention))
        applySoundSetting(builder, pushVkMention.sound)
        builder.setLargeIcon(loadBitmap(context, imageUrl))

        val notification = builder.build()

        val compatManager = NotificationManagerCompat.from(context)

        notifyCompatSafely(compatManager, "mention", id, notification)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val title = context.getString(R.string.notifications_mention_channel_name)
            val timestamp = ""

            val groupNotification = NotificationCompat.Builder(context, MENTION_CHANNEL).apply {
                setContentTitle(title)
                setContentText(timestamp)
                color = context.getSelectedColor()

                setSmallIcon(R.drawable.outline_person_white_24)
                setStyle(NotificationCompat.InboxStyle().also {
                    it.setBigContentTitle(title)
                    it.setSummaryText(timestamp)
                })

                setGroup(MENTION_GROUP_KEY)
                setGroupSummary(true)
                setAutoCancel(true)
            }.build()

            notifyCompatSafely(compatManager, "summaryMention", 7, groupNotification)
        }
    }

    /**
     * Shows a birthday for pushBirthdayInfo.user with a congratulate button, under tag "birthday"
     * and the user id, then the summaryBirthday/10 summary. The button is the ordinary reply
     * action, sent to the user's id as peer.
     */
    fun showBirthdayNotification(context: Context, pushBirthdayInfo: PushBirthdayInfo) {
        val settings = PushSettingsUtil.loadSettings(context)

        if (!settings.isEnableBirthday()) return

        val pushBirthday = pushBirthdayInfo.pushBirthday

        createBirthdayChannel(context)

        val builder = NotificationCompat.Builder(context, BIRTHDAY_CHANNEL)

        applyChannelDefaults(context, builder)

        // The user id serves as both the notification id and, in the congratulate action, the peer
        // written to.
        val id = pushBirthday.user_id

        // Congratulate (reply) action
        addReplyAction(context, builder, pushBirthday.user_id.toLong(),
            context.getString(R.string.notifications_congratulate),
            "birthday", id, "summaryBirthday", 10, null, null)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroup(BIRTHDAY_GROUP_KEY)
        }

        val clickIntent = Intent(context, UserActivity::class.java)
        clickIntent.action = "usr_act${pushBirthday.user_id}"
        clickIntent.putExtra("com.alsarex.kontakt.adapter.user", User(
            pushBirthday.user_id,
            context.getString(R.string.profile_name),
            context.getString(R.string.profile_last_name)
        ))

        val pendingFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE
            } else {
                0
            }

        clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

        val pendingIntent = PendingIntent.getActivity(context, 0,
            clickIntent, pendingFlags)

        val imageUrl = getPhotoUrl(pushBirthday)

        builder.setContentTitle(context.getString(R.string.notifications_birthday))
        // first_name and last_name are joined with a space and inserted into sb_has_a_birthday
        // with String.format.
        builder.setContentText(String.format(context.getString(R.string.sb_has_a_birthday),
            pushBirthdayInfo.user.first_name + " " +
            pushBirthdayInfo.user.last_name
        ))
        builder.setSubText(context.getString(R.string.notifications_birthday))
        builder.setSmallIcon(R.drawable.outline_cake_white_24)
        builder.setContentIntent(pendingIntent)
        applySoundSetting(builder, pushBirthday.sound)
        builder.setLargeIcon(loadBitmap(context, imageUrl))

        val notification = builder.build()

        val compatManager = NotificationManagerCompat.from(context)

        notifyCompatSafely(compatManager, "birthday", id, notification)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val title = context.getString(R.string.notifications_birthday_channel_name)
            val timestamp = ""

            val groupNotification = NotificationCompat.Builder(context, BIRTHDAY_CHANNEL).apply {
                setContentTitle(title)
                setContentText(timestamp)
                color = context.getSelectedColor()

                setSmallIcon(R.drawable.outline_cake_white_24)
                setStyle(NotificationCompat.InboxStyle().also {
                    it.setBigContentTitle(title)
                    it.setSummaryText(timestamp)
                })

                setGroup(BIRTHDAY_GROUP_KEY)
                setGroupSummary(true)
                setAutoCancel(true)
            }.build()

            notifyCompatSafely(compatManager, "summaryBirthday", 10, groupNotification)
        }
    }

    /**
     * Shows a comment titled with the commenter's name, under tag "comment" and the reply id, with
     * reply and like buttons, then the summaryComment/6 summary.
     */
    fun showCommentNotification(context: Context, pushCommentInfo: PushCommentInfo) {
        val settings = PushSettingsUtil.loadSettings(context)

        if (!settings.isEnableComment()) return

        val pushComment = pushCommentInfo.pushComment

        createCommentChannel(context)

        val builder = NotificationCompat.Builder(context, COMMENT_CHANNEL)

        applyChannelDefaults(context, builder)

        val id = pushComment.reply_id

        // replyFlags are mutable so the system can add the typed text to the reply broadcast;
        // every other intent here uses the immutable pendingFlags.
        val replyFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }

        val pendingFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE
            } else {
                0
            }

        // On API 24+ the reply is inline. The ReplyReceiver broadcast carries the reply, user,
        // item and owner ids and the type. Its action joins the reply, item and owner ids, so
        // replies to different comments get separate PendingIntents despite sharing request code
        // 100.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val title = context.resources.getString(R.string.notifications_enter_comment)
            val remoteInput = androidx.core.app.RemoteInput.Builder(REMOTE_INPUT_ID).run {
                setLabel(title)
                build()
            }

            val broadcastIntent = Intent(context, ReplyReceiver::class.java).apply {
                // Tag, id and the summaryComment/6 pair travel along so the receiver knows which
                // notification the reply came from.
                this.action = "rpl_cmt${pushComment.reply_id}${pushComment.item_id}${pushComment.owner_id}"
                this.putExtra(NOTIFICATION_TAG_KEY, "comment")
                this.putExtra(NOTIFICATION_ID_KEY, id)
                this.putExtra(NOTIFICATION_TAG_GROUP_KEY, "summaryComment")
                this.putExtra(NOTIFICATION_ID_GROUP_KEY, 6)
                this.putExtra(NOTIFICATION_REPLY_ID_KEY, pushComment.reply_id)
                this.putExtra(NOTIFICATION_USER_ID_KEY, pushComment.user_id)
                this.putExtra(NOTIFICATION_ITEM_ID_KEY, pushComment.item_id)
                this.putExtra(NOTIFICATION_OWNER_ID_KEY, pushComment.owner_id)
                this.putExtra(NOTIFICATION_TYPE_KEY, pushComment.type)
            }

            val pendingIntent = PendingIntent.getBroadcast(context.applicationContext,
                100, broadcastIntent, replyFlags)

            val actionReply = NotificationCompat.Action.Builder(
                R.drawable.baseline_reply_white_24,
                context.getString(R.string.notifications_reply),
                pendingIntent
            ).addRemoteInput(remoteInput).build()

            builder.addAction(actionReply)
        } else {
            // Before API 24 there is no inline reply, so the button opens the commented item
            // instead. Types other than the four listed get no reply button.
            when (pushComment.type) {
                "video_comment" -> {
                    val clickIntent = Intent(context, PostActivity::class.java)
                    clickIntent.action = "pst_act${pushComment.owner_id}${pushComment.item_id}"
                    clickIntent.putExtra("com.alsarex.kontakt.adapter.PostActivity.video", Video().apply {
                        owner_id = pushComment.owner_id
                        this.id = pushComment.item_id
                        description = ""
                    })

                    clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

                    val pendingIntent = PendingIntent.getActivity(context, 0,
                        clickIntent, pendingFlags)

                    val actionReply = NotificationCompat.Action.Builder(
                        R.drawable.baseline_reply_white_24,
                        context.getString(R.string.notifications_reply),
                        pendingIntent
                    ).build()

                    builder.addAction(actionReply)
                }
                "photo_comment" -> {
                    val clickIntent = Intent(context, PostActivity::class.java)
                    clickIntent.action = "pst_act${pushComment.owner_id}${pushComment.item_id}"
                    clickIntent.putExtra("com.alsarex.kontakt.adapter.PostActivity.photo", Photo().apply {
                        owner_id = pushComment.owner_id
                        this.id = pushComment.item_id
                        text = ""
                    })

                    clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

                    val pendingIntent = PendingIntent.getActivity(context, 0,
                        clickIntent, pendingFlags)

                    val actionReply = NotificationCompat.Action.Builder(
                        R.drawable.baseline_reply_white_24,
                        context.getString(R.string.notifications_reply),
                        pendingIntent
                    ).build()

                    builder.addAction(actionReply)
                }
                "topic_comment" -> {
                    val clickIntent = Intent(context, BoardActivity::class.java)
                    clickIntent.action = "brd_act${pushComment.owner_id}${pushComment.item_id}"
                    clickIntent.putExtra("com.alsarex.kontakt.activity.BoardActivity.topic_id", pushComment.item_id)
                    // owner_id is negated for group_id, e.g. owner -42 gives group 42.
                    clickIntent.putExtra("com.alsarex.kontakt.activity.BoardActivity.group_id", -pushComment.owner_id)
                    clickIntent.putExtra("com.alsarex.kontakt.activity.BoardActivity.title", "")
                    clickIntent.putExtra("com.alsarex.kontakt.activity.BoardActivity.closed", false)

                    clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

                    val pendingIntent = PendingIntent.getActivity(context, 0,
                        clickIntent, pendingFlags)

                    val actionReply = NotificationCompat.Action.Builder(
                        R.drawable.baseline_reply_white_24,
                        context.getString(R.string.notifications_reply),
                        pendingIntent
                    ).build()

                    builder.addAction(actionReply)
                }
                "comment" -> {
                    val clickIntent = Intent(context, PostActivity::class.java)
                    clickIntent.action = "pst_act${pushComment.owner_id}${pushComment.item_id}"
                    clickIntent.putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.post", Post().apply {
                        owner_id = pushComment.owner_id
                        iid = pushComment.item_id
                        post_id = pushComment.item_id
                        text = ""
                    })

                    clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

                    var pendingIntent = PendingIntent.getActivity(context, 0,
                        clickIntent, pendingFlags)

                    val actionReply = NotificationCompat.Action.Builder(
                        R.drawable.baseline_reply_white_24,
                        context.getString(R.string.notifications_reply),
                        pendingIntent
                    ).build()

                    builder.addAction(actionReply)
                }
            }
        }

        // The like button broadcasts to PushActionReceiver with request code 110. Its action joins
        // the reply, user, item and owner ids, so each comment keeps its own PendingIntent.
        val broadcastIntent = Intent(context, PushActionReceiver::class.java).apply {
            this.action = "cmt_lk${pushComment.reply_id}${pushComment.user_id}${pushComment.item_id}${pushComment.owner_id}"
            this.putExtra(NOTIFICATION_TAG_KEY, "comment")
            this.putExtra(NOTIFICATION_ID_KEY, id)
            this.putExtra(NOTIFICATION_TAG_GROUP_KEY, "summaryComment")
            this.putExtra(NOTIFICATION_ID_GROUP_KEY, 6)
            this.putExtra(NOTIFICATION_REPLY_ID_KEY, pushComment.reply_id)
            this.putExtra(NOTIFICATION_USER_ID_KEY, pushComment.user_id)
            this.putExtra(NOTIFICATION_ITEM_ID_KEY, pushComment.item_id)
            this.putExtra(NOTIFICATION_OWNER_ID_KEY, pushComment.owner_id)
            this.putExtra(NOTIFICATION_TYPE_KEY, pushComment.type)
        }

        val likeIntent = PendingIntent.getBroadcast(context, 110,
            broadcastIntent, pendingFlags)

        val actionLike = NotificationCompat.Action.Builder(
            R.drawable.outline_favorite_border_white_24,
            context.getString(R.string.notifications_like),
            likeIntent
        ).build()

        builder.addAction(actionLike)

        // The tap target depends on the type. "comment" opens TreeCommentsActivity with the parent
        // shown when thread is non-zero, and PostActivity with the post and comment otherwise.
        // Topic, photo and video comments open their own screens. Any other type leaves intent
        // null, so no tap intent is set.
        var intent: Intent? = null

        when (pushComment.type) {
            "comment" -> {
                val postObj = Post().apply {
                    owner_id = pushComment.owner_id
                    iid = pushComment.item_id
                    post_id = pushComment.item_id
                    text = ""
                }
                val replyObj = buildComment(pushComment)

                // A non-zero thread is also copied into reply_to_comment by buildComment.
                if (pushComment.thread != 0) {
                    intent = Intent(context, TreeCommentsActivity::class.java)
                    intent.putExtra("show_parent", true)
                    intent.putExtra("comment", replyObj)
                    intent.putExtra("post", postObj)
                } else {
                    intent = Intent(context, PostActivity::class.java)
                    intent.putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.post", postObj)
                    intent.putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.comment", replyObj)
                }
            }
            "topic_comment" -> {
                intent = Intent(context, BoardActivity::class.java)
                intent.putExtra("com.alsarex.kontakt.activity.BoardActivity.topic_id", pushComment.item_id)
                intent.putExtra("com.alsarex.kontakt.activity.BoardActivity.group_id", -pushComment.owner_id)
                intent.putExtra("com.alsarex.kontakt.activity.BoardActivity.title", "")
                intent.putExtra("com.alsarex.kontakt.activity.BoardActivity.closed", false)
            }
            "photo_comment" -> {
                intent = Intent(context, PostActivity::class.java)
                intent.putExtra("com.alsarex.kontakt.adapter.PostActivity.photo", Photo().apply {
                    owner_id = pushComment.owner_id
                    this.id = pushComment.item_id
                    text = ""
                })
                intent.putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.comment", buildComment(pushComment))
            }
            "video_comment" -> {
                intent = Intent(context, PostActivity::class.java)
                intent.putExtra("com.alsarex.kontakt.adapter.PostActivity.video", Video().apply {
                    owner_id = pushComment.owner_id
                    this.id = pushComment.item_id
                    description = ""
                })
                intent.putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.comment", buildComment(pushComment))
            }
        }

        if (intent != null) {
            // randomId in the action makes every comment tap a new PendingIntent. An earlier one
            // with different extras is therefore not reused, even though all share request code 0.
            intent.action = "brd_act${pushComment.owner_id}${pushComment.item_id}${randomId()}"

            intent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

            var pendingIntent = PendingIntent.getActivity(context, 0,
                intent, pendingFlags)

            builder.setContentIntent(pendingIntent)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroup(COMMENT_GROUP_KEY)
        }

        val imageUrl = getPhotoUrl(pushComment)

        // The title is the commenter's first and last name joined by a space.
        builder.setContentTitle(pushCommentInfo.user.first_name + " " +
            pushCommentInfo.user.last_name)
        builder.setSmallIcon(R.drawable.outline_message_white_24)
        builder.setContentText(pushComment.body)
        builder.setSubText(context.getString(R.string.notifications_comment))
        applySoundSetting(builder, pushComment.sound)
        builder.setLargeIcon(loadBitmap(context, imageUrl))

        val notification = builder.build()

        val compatManager = NotificationManagerCompat.from(context)

        notifyCompatSafely(compatManager, "comment", id, notification)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val title = context.getString(R.string.notifications_comment_channel_name)

            val groupNotification = NotificationCompat.Builder(context, COMMENT_CHANNEL).apply {
                setContentTitle(title)
                setContentText(title)
                color = context.getSelectedColor()

                setSmallIcon(R.drawable.outline_message_white_24)
                setStyle(NotificationCompat.InboxStyle().also {
                    it.setBigContentTitle(title)
                    it.setSummaryText(title)
                })

                setGroup(COMMENT_GROUP_KEY)
                setGroupSummary(true)
                setAutoCancel(true)
            }.build()

            notifyCompatSafely(compatManager, "summaryComment", 6, groupNotification)
        }
    }

    /**
     * Shows that a friend request was accepted, under tag "friendAccepted" and the user id, then
     * the summaryFriendAccepted/9 summary.
     */
    fun showFriendAcceptedNotification(context: Context, pushFriendAcceptedInfo: PushFriendAcceptedInfo) {
        val settings = PushSettingsUtil.loadSettings(context)

        if (!settings.isEnableFriendAccepted()) return

        val pushFriendAccepted = pushFriendAcceptedInfo.pushFriendAccepted

        val id = pushFriendAccepted.user_id

        createFriendAcceptedChannel(context)

        val builder = NotificationCompat.Builder(context, FRIEND_ACCEPTED_CHANNEL)

        applyChannelDefaults(context, builder)

        // Remove friend and reply actions
        addHideFriendAction(context, builder, pushFriendAccepted.user_id,
            context.getString(R.string.delete_from_friends),
            "friendAccepted", id, "summaryFriendAccepted", 9)

        // The reply button follows the remove button, which reuses addHideFriendAction
        // (PushActionReceiver, "frnd_hd<user>", request code 108) under the delete_from_friends
        // label.
        addReplyAction(context, builder, id.toLong(),
            context.getString(R.string.notifications_reply),
            "friendAccepted", id, "summaryFriendAccepted", 9, null, null)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroup(FRIEND_ACCEPTED_GROUP_KEY)
        }

        val clickIntent = Intent(context, UserActivity::class.java)
        clickIntent.action = "usr_act${pushFriendAccepted.user_id}"
        val user = User(
            pushFriendAccepted.user_id,
            context.getString(R.string.profile_name),
            context.getString(R.string.profile_last_name)
        )
        clickIntent.putExtra("com.alsarex.kontakt.adapter.user", user)

        clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0

        val clickPendingIntent = PendingIntent.getActivity(context, 0,
            clickIntent, flag)

        val imageUrl = getPhotoUrl(pushFriendAccepted)

        val fullName = pushFriendAcceptedInfo.user.first_name + " " + pushFriendAcceptedInfo.user.last_name

        // Formats notification_one_friend_request with the full name and the verb form that
        // verbAccordingToSex picks from verb_accepted.
        val text = String.format(context.getString(R.string.notification_one_friend_request),
            fullName,
            pushFriendAcceptedInfo.user.verbAccordingToSex(context.resources.getStringArray(R.array.verb_accepted)))

        builder.setContentTitle(context.getString(R.string.notifications_friend_accepted))
        builder.setContentText(text)
        builder.setSmallIcon(R.drawable.outline_done_white_24)
        builder.setContentIntent(clickPendingIntent)
        applySoundSetting(builder, pushFriendAccepted.sound)
        // VISIBILITY_SECRET keeps this notification off a secure lock screen.
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET)
        builder.setLargeIcon(loadBitmap(context, imageUrl))

        val notification = builder.build()

        val compatManager = NotificationManagerCompat.from(context)

        notifyCompatSafely(compatManager, "friendAccepted", id, notification)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val title = context.getString(R.string.notifications_friend_accepted_channel_name)
            val timestamp = ""

            val groupNotification = NotificationCompat.Builder(context, FRIEND_ACCEPTED_CHANNEL).apply {
                setContentTitle(title)
                // Unlike the other summaries, this one repeats the child's text.
                setContentText(text)
                color = context.getSelectedColor()

                setSmallIcon(R.drawable.outline_done_white_24)
                setStyle(NotificationCompat.InboxStyle().also {
                    it.setBigContentTitle(title)
                    it.setSummaryText(timestamp)
                })

                setGroup(FRIEND_ACCEPTED_GROUP_KEY)
                setGroupSummary(true)
                setAutoCancel(true)
            }.build()

            notifyCompatSafely(compatManager, "summaryFriendAccepted", 9, groupNotification)
        }
    }

    /**
     * Shows a new wall post with reply and like buttons, under tag "post" and the item id, then
     * the summaryPost/4 summary.
     */
    fun showPostNotification(context: Context, pushPostInfo: PushPostInfo) {
        val preferences = PushSettingsUtil.loadSettings(context)

        if (!preferences.isEnableWallPost()) return

        val pushPost = pushPostInfo.pushPost

        val id = pushPost.item_id

        createPostChannel(context)

        val builder = NotificationCompat.Builder(context, POST_CHANNEL)

        applyChannelDefaults(context, builder)

        val replyFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }

        val pendingFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE
            } else {
                0
            }

        // On API 24+ the reply is inline, sent to ReplyReceiver with action "rpl_pst<item><owner>"
        // and a mutable PendingIntent; on older versions the button only opens the post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val title = context.resources.getString(R.string.notifications_enter_message)
            val remoteInput = androidx.core.app.RemoteInput.Builder(REMOTE_INPUT_ID).run {
                setLabel(title)
                build()
            }

            val broadcastIntent = Intent(context, ReplyReceiver::class.java).apply {
                this.action = "rpl_pst${pushPost.item_id}${pushPost.owner_id}"
                this.putExtra(NOTIFICATION_TAG_KEY, "post")
                this.putExtra(NOTIFICATION_ID_KEY, id)
                this.putExtra(NOTIFICATION_TAG_GROUP_KEY, "summaryPost")
                this.putExtra(NOTIFICATION_ID_GROUP_KEY, 4)
                this.putExtra(NOTIFICATION_ITEM_ID_KEY, pushPost.item_id)
                this.putExtra(NOTIFICATION_OWNER_ID_KEY, pushPost.owner_id)
                this.putExtra(NOTIFICATION_TYPE_KEY, pushPost.type)
            }

            val pendingIntent = PendingIntent.getBroadcast(context.applicationContext,
                100, broadcastIntent, replyFlags)

            val actionReply = NotificationCompat.Action.Builder(
                R.drawable.baseline_reply_white_24,
                context.getString(R.string.notifications_reply),
                pendingIntent
            ).addRemoteInput(remoteInput).build()

            builder.addAction(actionReply)
        } else {
            val clickIntent = Intent(context, PostActivity::class.java)
            clickIntent.action = "pst_act${pushPost.owner_id}${pushPost.item_id}"
            clickIntent.putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.post", Post().apply {
                owner_id = pushPost.owner_id
                iid = pushPost.item_id
                post_id = pushPost.item_id
                type_string = pushPost.type
            })

            clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

            var pendingIntent = PendingIntent.getActivity(context, 0,
                clickIntent, pendingFlags)

            val actionReply = NotificationCompat.Action.Builder(
                R.drawable.baseline_reply_white_24,
                context.getString(R.string.notifications_reply),
                pendingIntent
            ).build()

            builder.addAction(actionReply)
        }

        val broadcastIntent = Intent(context, PushActionReceiver::class.java).apply {
            this.action = "pst_lk${pushPost.item_id}${pushPost.owner_id}"
            this.putExtra(NOTIFICATION_TAG_KEY, "post")
            this.putExtra(NOTIFICATION_ID_KEY, id)
            this.putExtra(NOTIFICATION_TAG_GROUP_KEY, "summaryPost")
            this.putExtra(NOTIFICATION_ID_GROUP_KEY, 4)
            this.putExtra(NOTIFICATION_ITEM_ID_KEY, pushPost.item_id)
            this.putExtra(NOTIFICATION_OWNER_ID_KEY, pushPost.owner_id)
            this.putExtra(NOTIFICATION_TYPE_KEY, pushPost.type)
        }

        // The like button broadcasts to PushActionReceiver with request code 109 and action
        // "pst_lk<item><owner>".
        val likeIntent = PendingIntent.getBroadcast(context, 109,
            broadcastIntent, pendingFlags)

        val actionLike = NotificationCompat.Action.Builder(
            R.drawable.outline_favorite_border_white_24,
            context.getString(R.string.notifications_like),
            likeIntent
        ).build()

        builder.addAction(actionLike)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroup(POST_GROUP_KEY)
        }

        val clickIntent = Intent(context, PostActivity::class.java)
        clickIntent.action = "pst_act${pushPost.owner_id}${pushPost.item_id}"
        clickIntent.putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.post", Post().apply {
            owner_id = pushPost.owner_id
            iid = pushPost.item_id
            post_id = pushPost.item_id
            type_string = pushPost.type
        })

        clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

        val pendingIntent = PendingIntent.getActivity(context, 0,
            clickIntent, pendingFlags)

        val imageUrl = getPhotoUrl(pushPost)

        // The title is the user's name when present, else the group name, else empty.
        builder.setContentTitle(
            if (pushPostInfo.user != null) {
                pushPostInfo.user.first_name + " " + pushPostInfo.user.last_name
            } else if (pushPostInfo.group != null) {
                pushPostInfo.group.name
            } else ""
        )
        builder.setContentText(pushPost.body)
        builder.setSmallIcon(R.drawable.outline_message_white_24)
        builder.setSubText(context.getString(R.string.notifications_post))
        builder.setContentIntent(pendingIntent)
        applySoundSetting(builder, pushPost.sound)
        builder.setLargeIcon(loadBitmap(context, imageUrl))

        val notification = builder.build()

        val compatManager = NotificationManagerCompat.from(context)

        notifyCompatSafely(compatManager, "post", id, notification)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val title = context.getString(R.string.notifications_post_channel_name)
            val timestamp = ""

            val groupNotification = NotificationCompat.Builder(context, POST_CHANNEL).apply {
                setContentTitle(title)
                setContentText(timestamp)
                color = context.getSelectedColor()

                setSmallIcon(R.drawable.outline_message_white_24)
                setStyle(NotificationCompat.InboxStyle().also {
                    it.setBigContentTitle(title)
                    it.setSummaryText(timestamp)
                })

                setGroup(POST_GROUP_KEY)
                setGroupSummary(true)
                setAutoCancel(true)
            }.build()

            notifyCompatSafely(compatManager, "summaryPost", 4, groupNotification)
        }
    }

    /**
     * The API 30+ path uses platform Notification types, because bubbles, shortcut ids and locus
     * ids are set here. Like the compat path, it posts under its tag and id (which the cancels
     * use), but with no group key and no group summary.
     */
    @TargetApi(Build.VERSION_CODES.R)
    fun showBubbleMessageNotification(
        context: Context,
        peerId: Long,
        conversation: Conversation?,
        lastMessagesPair: Pair<List<Message>, Int>,
        timestamp: Long,
        users: HashMap<Int, User>?,
        groups: HashMap<Int, Group>?
    ) {
        val isChat = isChatPeerId(peerId)

        val id = peerId.toInt()
        val tag = if (isChat) "chat" else "messages"
        val groupId = if (isChat) 11 else 12
        val tagGroup = if (isChat) "summaryChat" else "summaryMessages"

        // Prevent empty notifications
        if (lastMessagesPair.first.isEmpty()) {
            // An empty list removes the current notification, and the summary too when only it
            // would remain.
            cancelNotification(context, tag, id, tagGroup, groupId)
            return
        }

        if (MessageShareManager.isPendingMessage(peerId)) return

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val messages = lastMessagesPair.first

        if (messages.isEmpty()) {
            notificationManager.cancel(id)
            return
        }

        val settings = PushSettingsUtil.loadSettings(context)
        val enable = settings.isEnableConversation(peerId) && if (isChat) settings.isEnableChat() else settings.isEnableMessages()

        if (!enable) {
            cancelNotification(context, tag, id, tagGroup, groupId)
            return
        }

        // Channels are created without a version check because this path runs only on API 30+.
        val channelId: String = if (isChat) CHAT_CHANNEL else MESSAGES_CHANNEL

        if (isChat) {
            createChatChannel(context)
        } else {
            createMessagesChannel(context)
        }

        val channel = notificationManager.getNotificationChannel(channelId)
        channel.enableVibration(true)
        channel.vibrationPattern = vibrationPattern

        val builder = Notification.Builder(context, channelId)

        // Reply action
        val title = context.getString(R.string.notifications_reply)
        // buildReplyAction always adds an inline reply here, since API 30 is above the API 24
        // cutoff that addReplyAction checks.
        builder.addAction(buildReplyAction(context, peerId, title, tag, id, tagGroup, groupId))

        // Mark as read action
        val lastMessage  = messages.first()
        // lastMessage is the first element of the list as passed; its id is what mark-as-read
        // sends.
        builder.addAction(buildMarkAsReadAction(context, peerId, tag, id, lastMessage.messageId))

        // Add tap action to open activity
        val clickPendingIntent = Intent(context, ChatActivity::class.java).run {
            // The run block builds the chat intent and returns a PendingIntent that serves as both
            // the tap target and the bubble's content. It is mutable plus update-current, so when
            // the random suffix repeats, the extras are refreshed.
            action = "ct_act$peerId${Random.nextInt(100)}"
            putExtra("ChatActivity.peer_id", peerId)

            val user = users?.get(id)
            val group = groups?.get(-id)

            if (peerId < 2000000000) {
                if (peerId > 0) {
                    if (user != null) {
                        putExtra("ChatActivity.user", user)
                    }
                } else if (peerId < 0) {
                    if (group != null) {
                        putExtra("ChatActivity.group", group)
                    }
                }
            }

            flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

            // This local is the PendingIntent flags; the line above sets the Intent's own flags
            // property before the local is declared.
            val flags =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }

            PendingIntent.getActivity(context, 0, this, flags)
        }

        // Bubble metadata reuses the same PendingIntent. The desired height of 600 is in dp.
        // Auto-expand asks for the bubble to be posted expanded, and suppressNotification hides
        // the shade entry while the conversation is shown as a bubble.
        builder.setContentIntent(clickPendingIntent)

        // Set bubble metadata
        builder.setBubbleMetadata(Notification.BubbleMetadata.Builder(
            clickPendingIntent,
            Icon.createWithResource(context, R.drawable.outline_email_white_24))
            .setDesiredHeight(600)
            .setAutoExpandBubble(true)
            .setSuppressNotification(true)
            .build())

        // Dismiss on click
        builder.setAutoCancel(true)

        // Set small icon
        builder.setSmallIcon(R.drawable.outline_email_white_24)

        // Show new messages count
        val count = lastMessagesPair.second

        // Same sub text rule as the compat path, e.g. count 3 gives "3 " plus the lowercased
        // plural form.
        val subText =
            if (count == 1) {
                count.pluralize(context.resources.getStringArray(R.array.number_new_msg)).capitalize()
            } else {
                count.toString() + " " + count.pluralize(context.resources.getStringArray(R.array.number_new_msg)).lowercase()
            }

        builder.setNumber(count)
        builder.setSubText(subText)
        builder.setOngoing(false)

        // Set conversation title
        val user = users?.get(id)
        // Users are looked up by the peer id and groups by its negation, as in the compat path.
        val group = groups?.get(-id)
        val title2 = getConversationTitle(peerId, user, conversation, group)
        builder.setContentTitle(title2)

        // Add messages
        val text = if (isChat) settings.isEnableChatText() else settings.isEnableMessagesText()

        // With text shown, the conversation shortcut is refreshed first so the shortcut and locus
        // ids set below match a dynamic shortcut. updateShortcut skips the refresh when the title
        // is empty.
        if (text) {
            // Update conversation shortcut
            updateShortcut(context, peerId, user, conversation, group)

            // Multiple messages
            val userBuilder = Person.Builder()
                .setIcon(buildConversationIcon(context, peerId, user, conversation, group))
                .setName(title2)
                .build()

            // addPerson links the conversation Person to the notification as well as to the style.
            builder.addPerson(userBuilder)

            val messagingStyle = Notification.MessagingStyle(userBuilder)
            val appendMessage: (Notification.MessagingStyle.Message) -> Unit = {
                messagingStyle.addMessage(it)
            }

            messagingStyle.isGroupConversation = isChat

            // Sort messages by date
            val sortedMessages = messages.sortedBy { it.date }

            // Chats give each message its own sender Person; private conversations reuse the
            // conversation Person.
            if (isChat) {
                // Append all messages
                sortedMessages.forEach {
                    // Resolve sender name
                    val senderName =
                        if (it.fromId > 0) {
                            users?.get(it.fromId)?.fullName() ?: ""
                        } else if (it.fromId < 0) {
                            groups?.get(-it.fromId)?.name ?: ""
                        } else {
                            ""
                        }

                    appendMessage(Notification.MessagingStyle.Message(
                        it.getPreviewText(context),
                        it.date * 1000L,
                        Person.Builder()
                            .setIcon(
                                buildSenderIcon(context, it, users?.get(it.fromId), groups?.get(-it.fromId))
                            )
                            .setName(senderName)
                            .build()
                    ))
                }
            } else {
                // Append all messages
                sortedMessages.forEach {
                    appendMessage(Notification.MessagingStyle.Message(
                        it.getPreviewText(context), it.date * 1000L, userBuilder))
                }
            }

            // The message category, the shortcut id and the locus id (both "kontakt_<peer>") tie
            // this notification to its conversation shortcut.
            val shortcutId = getShortcutId(peerId)

            builder.setCategory(Notification.CATEGORY_MESSAGE)
            builder.setShortcutId(shortcutId)
            builder.setLocusId(LocusId(shortcutId))
            builder.style = messagingStyle
        } else {
            // Use app open hint text
            builder.setContentText(context.getString(R.string.notification_open_app_to_view_message))

            val style = Notification.InboxStyle()
            style.addLine(context.getString(R.string.notification_open_app_to_view_message))

            builder.setStyle(style)
        }

        // timestamp is in seconds; multiplying by 1000 gives the milliseconds that setWhen takes.
        builder.setWhen(timestamp * 1000L)
        builder.setShowWhen(true)

        val notification = builder.build()

        try {
            notificationManager.notify(tag, id, notification)
        } catch (t: Throwable) {
            Log.e("NotificationManager", "Notification $tag : $id can't be sent. Error: ${t.message}")
        }
    }

    /**
     * Returns true when a count at least as high was already recorded for the peer; otherwise it
     * records count and returns false. Example: with 3 stored, count 3 or 2 returns true and
     * changes nothing, while count 4 stores 4 and returns false. The first call for a peer always
     * returns false. A count that drops stays reported as a duplicate until clearCaches.
     */
    fun isDuplicateNotification(peerId: Long, count: Int): Boolean {
        synchronized(peerCounts) {
            val lastCount = peerCounts[peerId]

            if (lastCount != null && lastCount >= count) return true

            peerCounts[peerId] = count

            return false
        }
    }

    /**
     * Cancels every active notification posted with exactly this tag; a null tag matches untagged
     * ones. Tag and id pairs are collected first and cancelled afterwards. Summaries have their
     * own tags, so they stay. Does nothing below API 24.
     */
    fun cancelNotificationsByTag(context: Context, tag: String?) {
        val com = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return

        val list = com.getActiveNotifications().mapNotNull {
            if (tag == it.getTag()) {
                Pair(it.getTag(), it.getId())
            } else {
                null
            }
        }

        list.forEach { com.cancel(it.first, it.second) }
    }

    /**
     * Cancels one notification and, on API 24+, its summary too when only the summary would
     * remain. It reads the target's group key and counts active notifications with that key; a
     * count of exactly 2 (target plus summary) also cancels summaryTag/summaryId. Example: one
     * chat plus summaryChat gives 2, so both go; two chats plus the summary gives 3, so the
     * summary stays. An inactive target leaves groupKey null.
     */
    fun cancelNotification(context: Context, tag: String?, id: Int, summaryTag: String?, summaryId: Int) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val activeNotifications = notificationManager.getActiveNotifications()

            var groupKey: String? = null

            for (it in activeNotifications) {
                if (id == it.getId() && tag == it.getTag()) {
                    groupKey = it.getGroupKey()
                    break
                }
            }

            val shouldCancelGroup =
                if (groupKey != null) {
                    val count = activeNotifications.count { it.getGroupKey() == groupKey }

                    count == 2
                } else {
                    false
                }

            if (shouldCancelGroup) {
                notificationManager.cancel(summaryTag, summaryId)
            }
        }

        notificationManager.cancel(tag, id)
    }

    /**
     * Rebuilds the values from peerId: above 2000000000 gives "chat", summaryChat and 11, anything
     * else gives "messages", summaryMessages and 12.
     */
    fun cancelConversationNotification(context: Context?, peerId: Long) {
        if (context == null) return

        cancelNotification(context,
            if (peerId > 2000000000) "chat" else "messages", peerId.toInt(),
            if (peerId > 2000000000) "summaryChat" else "summaryMessages",
            if (peerId > 2000000000) 11 else 12
        )
    }

    /**
     * peerCounts is cleared under the same lock that isDuplicateNotification takes.
     */
    fun clearCaches() {
        synchronized(peerCounts) { peerCounts.clear() }
        objectCache.clear()
    }

    /**
     * Returns the map itself rather than a copy, so callers see later changes and clearCaches
     * empties it for them too.
     */
    fun getObjectCache() = objectCache

    /**
     * Android reads the pattern as: wait 100 ms, vibrate 100, pause 100, vibrate 100. It is
     * declared here but read only inside methods, which run after the object is initialized.
     */
    private val vibrationPattern = longArrayOf(100, 100, 100, 100)

    /**
     * Common setup for every compat builder: accent color from getSelectedColor, an LED blinking
     * 1000 ms on and 1000 ms off in that color, the shared vibration pattern, auto-cancel on tap,
     * and number 1 for callers to overwrite. On API 26+ lights and vibration come from the channel
     * instead.
     */
    private fun applyChannelDefaults(context: Context, builder: NotificationCompat.Builder) {
        val color = context.getSelectedColor()

        builder.color = color
        builder.setOngoing(false)
        builder.setLights(color, 1000, 1000)
        builder.setVibrate(vibrationPattern)
        builder.setAutoCancel(true)
        builder.setNumber(1)
    }

    private fun createMessagesChannel(context: Context) {
        createChannel(context, MESSAGES_CHANNEL, R.string.notifications_messages_channel_name,
            R.string.notifications_messages_channel_description)
    }

    private fun createChatChannel(context: Context) {
        createChannel(context, CHAT_CHANNEL, R.string.notifications_chat_channel_name,
            R.string.notifications_chat_channel_description)
    }

    private fun createFriendRequestChannel(context: Context) {
        createChannel(context, FRIEND_REQUEST_CHANNEL, R.string.notifications_friend_request_channel_name,
            R.string.notifications_friend_request_channel_description)
    }

    private fun createFriendAcceptedChannel(context: Context) {
        createChannel(context, FRIEND_ACCEPTED_CHANNEL, R.string.notifications_friend_accepted_channel_name,
            R.string.notifications_friend_accepted_channel_description)
    }

    private fun createCommentChannel(context: Context) {
        createChannel(context, COMMENT_CHANNEL, R.string.notifications_comment_channel_name,
            R.string.notifications_comment_channel_description)
    }

    private fun createMentionChannel(context: Context) {
        createChannel(context, MENTION_CHANNEL, R.string.notifications_mention_channel_name,
            R.string.notifications_mention_channel_description)
    }

    private fun createLikeChannel(context: Context) {
        createChannel(context, LIKE_CHANNEL, R.string.notifications_like_channel_name,
            R.string.notifications_like_channel_description)
    }

    private fun createPostChannel(context: Context) {
        createChannel(context, POST_CHANNEL, R.string.notifications_post_channel_name,
            R.string.notifications_post_channel_description)
    }

    private fun createGroupInviteChannel(context: Context) {
        createChannel(context, GROUP_INVITE_CHANNEL, R.string.notifications_group_invite_channel_name,
            R.string.notifications_group_invite_channel_description)
    }

    private fun createBirthdayChannel(context: Context) {
        createChannel(context, BIRTHDAY_CHANNEL, R.string.notifications_birthday_channel_name,
            R.string.notifications_birthday_channel_description)
    }

    /**
     * Creates all ten channels at once; each helper skips a channel that already exists.
     */
    fun createAllChannels(applicationContext: Context) {
        createMessagesChannel(applicationContext)
        createChatChannel(applicationContext)
        createFriendRequestChannel(applicationContext)
        createFriendAcceptedChannel(applicationContext)
        createCommentChannel(applicationContext)
        createMentionChannel(applicationContext)
        createLikeChannel(applicationContext)
        createPostChannel(applicationContext)
        createGroupInviteChannel(applicationContext)
        createBirthdayChannel(applicationContext)
    }

    /**
     * Does nothing below API 26. An existing channel is left untouched, so the name, description,
     * importance and vibration here apply only when the channel is first created. New channels get
     * high importance, lights and the shared vibration pattern.
     */
    private fun createChannel(context: Context, channelCode: String, titleId: Int, bodyId: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            if (notificationManager.getNotificationChannel(channelCode) == null) {
                val title = context.getString(titleId)
                val description = context.getString(bodyId)

                val channel = NotificationChannel(channelCode, title, NotificationManager.IMPORTANCE_HIGH)

                channel.description = description
                channel.enableLights(true)
                channel.enableVibration(true)
                channel.vibrationPattern = vibrationPattern

                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Platform counterpart of addReplyAction's inline branch for the API 30 path. It uses the same
     * action "rpl_msg<peer>", request code 100 and extras, so both paths resolve to one
     * PendingIntent per peer. FLAG_MUTABLE lets the system add the typed reply. With no update
     * flag the first extras stay, and they are the same per peer anyway.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private fun buildReplyAction(
        context: Context,
        peerId: Long,
        title: String,
        tag: String, id: Int,
        tagGroup: String, groupId: Int
    ): Notification.Action {
        val replyLabel = context.resources.getString(R.string.notifications_enter_message)

        val remoteInput = RemoteInput.Builder(REMOTE_INPUT_ID).run {
            setLabel(replyLabel)
            build()
        }

        val broadcastIntent = Intent(context, ReplyReceiver::class.java).apply {
            this.action = "rpl_msg$peerId"
            this.putExtra(NOTIFICATION_TAG_KEY, tag)
            this.putExtra(NOTIFICATION_ID_KEY, id)
            this.putExtra(NOTIFICATION_TAG_GROUP_KEY, tagGroup)
            this.putExtra(NOTIFICATION_ID_GROUP_KEY, groupId)
            this.putExtra(NOTIFICATION_PEER_ID_KEY, peerId)
        }

        val pendingFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }

        val pendingIntent = PendingIntent.getBroadcast(context.applicationContext,
            100, broadcastIntent, pendingFlags)

        return  Notification.Action.Builder(
            Icon.createWithResource(context, R.drawable.outline_message_white_24),
            title,
            pendingIntent).addRemoteInput(remoteInput).build()
    }

    /**
     * Broadcasts to MarkAsReadReceiver with action "rd_msg<peer>" and request code 101.
     * FLAG_UPDATE_CURRENT writes the newest message id into an existing PendingIntent for this
     * peer.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private fun buildMarkAsReadAction(
        context: Context,
        peerId: Long,
        tag: String, id: Int, message_id: Int
    ): Notification.Action {
        val broadcastIntent = Intent(context, MarkAsReadReceiver::class.java).apply {
            this.action = "rd_msg$peerId"
            this.putExtra(NOTIFICATION_TAG_KEY, tag)
            this.putExtra(NOTIFICATION_ID_KEY, id)
            this.putExtra(NOTIFICATION_PEER_ID_KEY, peerId)
            this.putExtra(NOTIFICATION_MESSAGE_ID_KEY, message_id)
        }

        val pendingFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }

        val pendingIntent = PendingIntent.getBroadcast(context, 101, broadcastIntent, pendingFlags)

        val icon = Icon.createWithResource(context, R.drawable.outline_visibility_white_24)
        val title = context.getString(R.string.notifications_read)

        return Notification.Action.Builder(icon, title, pendingIntent).build()
    }

    /**
     * This version also carries the summary tag and id; the platform version above sends the
     * notification's tag, id, peer and message id.
     */
    private fun buildMarkAsReadCompatAction(
        context: Context,
        peerId: Long,
        message_id: Int,
        id: Int,
        tag: String, tagGroup: String, groupId: Int
    ): NotificationCompat.Action {
        // Same action and request code as buildMarkAsReadAction, so both paths resolve to one
        // PendingIntent per peer, holding the extras of whichever posted last.
        val broadcastIntent = Intent(context, MarkAsReadReceiver::class.java).apply {
            this.action = "rd_msg$peerId"
            this.putExtra(NOTIFICATION_MESSAGE_ID_KEY, message_id)

            this.putExtra(NOTIFICATION_TAG_KEY, tag)
            this.putExtra(NOTIFICATION_ID_KEY, id)

            this.putExtra(NOTIFICATION_TAG_GROUP_KEY, tagGroup)
            this.putExtra(NOTIFICATION_ID_GROUP_KEY, groupId)
            this.putExtra(NOTIFICATION_PEER_ID_KEY, peerId)
        }

        val pendingFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }

        val pendingIntent = PendingIntent.getBroadcast(context, 101, broadcastIntent, pendingFlags)

        val icon = R.drawable.outline_visibility_white_24
        val title = context.getString(R.string.notifications_read)

        return NotificationCompat.Action.Builder(icon, title, pendingIntent).build()
    }

    /**
     * Adds the reply button; title is its label, e.g. the congratulate string for birthdays. On
     * API 24+ it is an inline reply broadcast to ReplyReceiver with request code 100, action
     * "rpl_msg<peer>" and a mutable PendingIntent so the text can be added. Before that it opens
     * ChatActivity for the peer. Callers other than the message path pass null maps, so only the
     * peer id is sent then.
     */
    private fun addReplyAction(
        context: Context,
        builder: NotificationCompat.Builder,
        peerId: Long,
        title: String,
        tag: String, id: Int,
        tagGroup: String, groupId: Int,
        users: HashMap<Int, User>?,
        groups: HashMap<Int, Group>?
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val replyLabel = context.resources.getString(R.string.notifications_enter_message)

            val remoteInput = androidx.core.app.RemoteInput.Builder(REMOTE_INPUT_ID).run {
                setLabel(replyLabel)
                build()
            }

            val broadcastIntent = Intent(context, ReplyReceiver::class.java).apply {
                this.action = "rpl_msg$peerId"
                this.putExtra(NOTIFICATION_TAG_KEY, tag)
                this.putExtra(NOTIFICATION_ID_KEY, id)
                this.putExtra(NOTIFICATION_TAG_GROUP_KEY, tagGroup)
                this.putExtra(NOTIFICATION_ID_GROUP_KEY, groupId)
                this.putExtra(NOTIFICATION_PEER_ID_KEY, peerId)
            }

            val pendingFlags =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.FLAG_MUTABLE
                } else {
                    0
                }

            val pendingIntent = PendingIntent.getBroadcast(context.applicationContext,
                100, broadcastIntent, pendingFlags)

            val actionReply = NotificationCompat.Action.Builder(
                R.drawable.outline_message_white_24,
                title,
                pendingIntent
            ).addRemoteInput(remoteInput).build()

            builder.addAction(actionReply)
        } else {
            val clickIntent = Intent(context, ChatActivity::class.java)
            clickIntent.action = "ct_act$peerId"
            clickIntent.putExtra("ChatActivity.peer_id", peerId)

            // Users are looked up by the peer id and groups by its negation; an object is attached
            // only for peers below 2000000000, and only when found.
            val user2 = users?.get(peerId.toInt())
            val group2 = groups?.get(-peerId.toInt())

            if (peerId < 2000000000) {
                if (peerId > 0) {
                    if (user2 != null) {
                        clickIntent.putExtra("ChatActivity.user", user2)
                    }
                } else if (peerId < 0) {
                    if (group2 != null) {
                        clickIntent.putExtra("ChatActivity.group", group2)
                    }
                }
            }

            clickIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

            val pendingFlags =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.FLAG_MUTABLE
                } else {
                    0
                }

            val pendingIntent = PendingIntent.getActivity(context, 0,
                clickIntent, pendingFlags)

            val actionReply = NotificationCompat.Action.Builder(
                R.drawable.outline_message_white_24,
                title,
                pendingIntent
            ).build()

            builder.addAction(actionReply)
        }
    }

    /**
     * Sends the add-friend broadcast to PushActionReceiver. With the user id in the action, each
     * user gets a separate PendingIntent despite the shared request code 107. Mutable on API 23+.
     */
    private fun addAcceptFriendAction(
        context: Context,
        builder: NotificationCompat.Builder,
        userId: Int, title: String,
        tag: String, id: Int,
        tagGroup: String, groupId: Int
    ) {
        val broadcastIntent = Intent(context, PushActionReceiver::class.java).apply {
            this.action = "frnd_dd${userId}"
            this.putExtra(NOTIFICATION_TAG_KEY, tag)
            this.putExtra(NOTIFICATION_ID_KEY, id)
            this.putExtra(NOTIFICATION_TAG_GROUP_KEY, tagGroup)
            this.putExtra(NOTIFICATION_ID_GROUP_KEY, groupId)
            this.putExtra(NOTIFICATION_USER_ID_KEY, userId)
        }

        val pendingFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }

        val pendingIntent = PendingIntent.getBroadcast(context,
            107, broadcastIntent, pendingFlags)

        val action = NotificationCompat.Action.Builder(
            R.drawable.ic_add_white_24dp,
            title,
            pendingIntent
        ).build()

        builder.addAction(action)
    }

    /**
     * Hide broadcast to PushActionReceiver with request code 108 and action "frnd_hd<user>".
     * Friend requests use it as hide, and accepted-friend notifications use it as remove from
     * friends.
     */
    private fun addHideFriendAction(
        context: Context,
        builder: NotificationCompat.Builder,
        userId: Int, title: String,
        tag: String, id: Int,
        tagGroup: String, groupId: Int
    ) {
        val broadcastIntent = Intent(context, PushActionReceiver::class.java).apply {
            this.action = "frnd_hd${userId}"
            this.putExtra(NOTIFICATION_TAG_KEY, tag)
            this.putExtra(NOTIFICATION_ID_KEY, id)
            this.putExtra(NOTIFICATION_TAG_GROUP_KEY, tagGroup)
            this.putExtra(NOTIFICATION_ID_GROUP_KEY, groupId)
            this.putExtra(NOTIFICATION_USER_ID_KEY, userId)
        }

        val pendingFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }

        val pendingIntent = PendingIntent.getBroadcast(context,
            108, broadcastIntent, pendingFlags)

        val action = NotificationCompat.Action.Builder(
            R.drawable.outline_close_white_24,
            title,
            pendingIntent
        ).build()

        builder.addAction(action)
    }

    /**
     * Publishes or refreshes a long-lived dynamic conversation shortcut "kontakt_<peer>" on API
     * 30+. It launches SplashScreenActivity with ACTION_VIEW and carries a Person with the same
     * label and icon. An empty title only logs and returns; a missing ShortcutManager returns
     * silently.
     */
    private fun updateShortcut(context: Context, peerId: Long, user: User?,
                               conversation: Conversation?, group: Group?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return

        val shortcutManager = context.getSystemService(Context.SHORTCUT_SERVICE) as? ShortcutManager ?: return

        val shortcutLabel = getConversationTitle(peerId, user, conversation, group)

        val length = shortcutLabel.length

        if (length == 0) {
            Log.d("NotificationManager", "Shortcut update name is null, u n(${user == null}) id(${user?.fullName()})," +
                " c n(${conversation == null}) id(${conversation?.chat_settings?.title}), " +
                "g n(${group == null} id(${group?.name})")
            return
        }

        val icon = buildConversationIcon(context, peerId, user, conversation, group)

        val shortcutId = getShortcutId(peerId)

        val shortcutInfo = ShortcutInfo.Builder(context, shortcutId).run {
            setLocusId(LocusId(shortcutId))

            setActivity(ComponentName(context, SplashScreenActivity::class.java))

            setShortLabel(shortcutLabel)
            setIcon(icon)

            setLongLived(true)
            setCategories(setOf("android.shortcut.conversation"))

            setIntent(Intent(context, SplashScreenActivity::class.java).run {
                action = Intent.ACTION_VIEW
                this
            })

            setPerson(
                Person.Builder()
                    .setName(shortcutLabel)
                    .setIcon(icon)
                    .build()
            )

            build()
        }

        // The new shortcut is moved to the front: any shortcut with the same id is removed, the
        // new one is inserted at 0, and the list is cut to the per-activity maximum. Example: with
        // a maximum of 4 and 4 other shortcuts, the insert makes 5 and the last one is dropped.
        val maxShortcutCount = shortcutManager.getMaxShortcutCountPerActivity()

        val shortcuts = shortcutManager.getDynamicShortcuts().toMutableList()

        shortcuts.removeAll { it.id == shortcutId }
        shortcuts.add(0, shortcutInfo)

        val newShortcuts =
            if (shortcuts.size > maxShortcutCount) {
                shortcuts.take(maxShortcutCount)
            } else {
                shortcuts
            }

        shortcutManager.setDynamicShortcuts(newShortcuts)
    }

    /**
     * Returns a circle-cropped bitmap for url, taken from App's cache when present and otherwise
     * loaded through Glide and then cached under the same url. get() blocks the calling thread
     * until the load ends. Any exception gives null, and callers then use the fallback icon or no
     * large icon. If the application context is not App, no cache is used.
     */
    private fun loadBitmap(context: Context, url: String): Bitmap? {
        // Try load cached object
        val app = context.applicationContext as? App

        val cacheBitmap = app?.getCachedBitmap(url)

        if (cacheBitmap != null) return cacheBitmap

        // Else, load object
        val uri = Uri.parse(url) ?: return null

        val futureTarget = Glide.with(context)
            .asBitmap()
            .load(uri)
            .circleCrop()
            .submit()

        try {
            val bitmap = futureTarget.get()

            if (bitmap != null) {
                // Cache bitmap
                val application = context.applicationContext as? App

                application?.cacheBitmap(url, bitmap)
            }

            return bitmap
        } catch (_: Exception) {
            return null
        }
    }

    /**
     * Sound on means high priority; sound off removes the sound and sets low priority. Both matter
     * only before API 26, where the channel does not yet decide.
     */
    private fun applySoundSetting(builder: NotificationCompat.Builder,
                                  sound: Boolean) {
        if (sound) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        } else {
            builder.setSound(null)
            builder.setPriority(NotificationCompat.PRIORITY_LOW)
        }
    }

    /**
     * Catches any Throwable from notify and logs the tag and id, so a failed post does not
     * propagate to the caller.
     */
    private fun notifySafely(notificationManager: NotificationManager,
                             tag: String?, id: Int, notification: Notification) {
        try {
            notificationManager.notify(tag, id, notification)
        } catch (t: Throwable) {
            Log.e("NotificationManager", "Notification $tag : $id can't be sent. Error: ${t.message}")
        }
    }

    /**
     * Same logging wrapper for NotificationManagerCompat, used by every push category.
     */
    private fun notifyCompatSafely(compatManager: NotificationManagerCompat,
                             tag: String?, id: Int, notification: Notification) {
        try {
            compatManager.notify(tag, id, notification)
        } catch (t: Throwable) {
            Log.e("NotificationManager", "Notification $tag : $id can't be sent. Error: ${t.message}")
        }
    }

    /**
     * The chat test runs first, so chat peers always take the chat title. Examples: peer 5 gives
     * the user's full name, peer -5 the group name, and peer 0 an empty string. A missing object
     * also gives an empty string.
     */
    private fun getConversationTitle(peerId: Long, user: User?,
                                     conversation: Conversation?, group: Group?): String {
        return if (isChatPeerId(peerId)) {
            conversation?.chat_settings?.title ?: ""
        } else if (peerId > 0L) {
            user?.fullName() ?: ""
        } else if (peerId < 0L) {
            group?.name ?: ""
        } else ""
    }

    /**
     * Loads the conversation avatar by getAvatarUrl's rules and turns it into an Icon, with the
     * drawable fallback when loading fails.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private fun buildConversationIcon(context: Context, peerId: Long, user: User?,
                                      conversation: Conversation?, group: Group?): Icon {
        val avatarUrl = getAvatarUrl(peerId, user, conversation, group)

        val bitmap = loadBitmap(context, avatarUrl)

        return bitmapToIcon(context, bitmap)
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun buildSenderIcon(context: Context, message: Message, user: User?,
                                group: Group?): Icon {
        val senderAvatarUrl = getSenderAvatarUrl(message, user, group)

        val bitmap = loadBitmap(context, senderAvatarUrl)

        return bitmapToIcon(context, bitmap)
    }

    /**
     * Uses the person drawable when no bitmap could be loaded.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private fun bitmapToIcon(context: Context, bitmap: Bitmap?): Icon {
        return if (bitmap == null) {
            Icon.createWithResource(context, R.drawable.outline_person_white_24)
        } else {
            Icon.createWithBitmap(bitmap)
        }
    }

    /**
     * The chat test comes before the sign tests. A chat gives the conversation photo or
     * DEFAULT_AVATAR, a positive peer the user's smallPhoto or DEFAULT_AVATAR_CAMERA, a negative
     * peer the group's smallPhoto or DEFAULT_AVATAR, and 0 gives DEFAULT_AVATAR_CAMERA.
     */
    private fun getAvatarUrl(peerId: Long, user: User?,
                             conversation: Conversation?, group: Group?): String {
        var avatarUrl = DEFAULT_AVATAR

        avatarUrl = if (isChatPeerId(peerId)) {
            conversation?.getPhoto() ?: DEFAULT_AVATAR
        } else if (peerId > 0) {
            user?.smallPhoto ?: DEFAULT_AVATAR_CAMERA
        } else if (peerId < 0) {
            group?.smallPhoto ?: DEFAULT_AVATAR
        } else {
            DEFAULT_AVATAR_CAMERA
        }

        return avatarUrl
    }

    /**
     * The sign of fromId picks the source: positive uses the user's smallPhoto or
     * DEFAULT_AVATAR_CAMERA, negative the group's or DEFAULT_AVATAR, and 0 DEFAULT_AVATAR_CAMERA.
     * The caller looks up user and group.
     */
    private fun getSenderAvatarUrl(message: Message, user: User?, group: Group?): String {
        val developer = user?.smallPhoto

        return if (message.fromId > 0) {
            developer ?: DEFAULT_AVATAR_CAMERA
        } else if (message.fromId < 0) {
            group?.smallPhoto ?: DEFAULT_AVATAR
        } else {
            DEFAULT_AVATAR_CAMERA
        }
    }

    /**
     * Prefers image_100, then image_200, then image_50, and returns an empty string when none is
     * set.
     */
    private fun getPhotoUrl(obj: WithImages) =
        obj.image_100 ?: obj.image_200 ?: obj.image_50 ?: ""

    /**
     * Maps the push onto a Comment: reply_id becomes the comment id, user_id the author, item_id
     * the post id, and thread reply_to_comment. A null body becomes an empty string.
     */
    private fun buildComment(pushComment: PushVkComment): Comment {
        return Comment().apply {
            commentId = pushComment.reply_id
            owner_id = pushComment.owner_id
            from_id = pushComment.user_id
            post_id = pushComment.item_id
            text = pushComment.body ?: ""
            reply_to_comment = pushComment.thread
        }
    }

    /**
     * One id shared by the shortcut, the locus id and the compat conversation Person key, so all
     * three match for the same peer.
     */
    private fun getShortcutId(peerId: Long): String {
        return "kontakt_$peerId"
    }

    /**
     * A random number from 1 to Int.MAX_VALUE drawn by randomInRange, as text; appended to comment
     * tap actions.
     */
    private fun randomId(): String {
        return (1..Int.MAX_VALUE).randomInRange().toString()
    }
}
