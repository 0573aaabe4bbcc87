/*
 * Fetches the long-poll updates since the given ts and pts and dispatches them while the reply is
 * being parsed. parse builds MessagesGetLongPollHistoryResponse, whose init reads the "response"
 * object and passes its "history" array to parseUpdates. Each entry becomes a LongPollUpdate and,
 * by its type, is posted on the default EventBus or, for new and edited messages, handed to the
 * App instance. Since dispatching happens inside parsing, subscribers receive the events as soon
 * as the reply is parsed.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import android.content.Context

import org.greenrobot.eventbus.EventBus

import com.alsarex.kontakt.App
import com.alsarex.kontakt.events.ChatTypingEvent
import com.alsarex.kontakt.events.DialogTypingEvent
import com.alsarex.kontakt.events.LPReadAllIncomingMessagesEvent
import com.alsarex.kontakt.events.LPReadAllOutcomingMessagesEvent
import com.alsarex.kontakt.events.LPUserOfflineEvent
import com.alsarex.kontakt.events.LPUserOnlineEvent
import com.alsarex.kontakt.events.MessageFlushFlagEvent
import com.alsarex.kontakt.events.MessageReplacementFlagEvent
import com.alsarex.kontakt.events.MessageSetFlagEvent
import com.alsarex.kontakt.events.UpdateUnreadMessagesCounterEvent
import com.alsarex.kontakt.model.LongPollUpdate
import com.vk.api.sdk.requests.VKRequest

import longpoll.LongPollTypes

import java.lang.ref.WeakReference

import org.json.JSONArray
import org.json.JSONObject

/**
 * A zero eventsLimit, msgsLimit, maxMsgId or groupId keeps that parameter out, while ts, pts,
 * previewLength and lpVersion are sent as given; lpVersion has no default, so each caller must
 * choose it.
 */
open class VKMessagesGetLongPollHistoryRequest constructor(
        val weakContext: WeakReference<Context>, val myId: Int, ts: Long, pts: Long,
        previewLength: Int = 0, onlines: Boolean = true, fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
        eventsLimit: Int = 10000, msgsLimit: Int = 10000, maxMsgId: Int = 0,
        groupId: Int = 0, lpVersion: Int) :
        VKRequest<VKMessagesGetLongPollHistoryRequest.MessagesGetLongPollHistoryResponse>("messages.getLongPollHistory") {

    init {
        addParam("ts", ts)
        addParam("pts", pts)
        addParam("preview_length", previewLength)
        addParam("onlines", if (onlines) 1 else 0)
        if (!fields.isNullOrEmpty()) addParam("fields", fields)
        if (eventsLimit != 0) addParam("events_limit", eventsLimit)
        if (msgsLimit != 0) addParam("msgs_limit", msgsLimit)
        if (maxMsgId != 0) addParam("max_msg_id", maxMsgId)
        if (groupId != 0) addParam("group_id", groupId)
        addParam("lp_version", lpVersion)
    }

    /**
     * context may be null; then new and edited messages are not handed to App, while EventBus
     * events are still posted.
     */
    class MessagesGetLongPollHistoryResponse(context: Context?, jsonObject: JSONObject) {
        init {
            val responseJson = jsonObject.getJSONObject("response")
            // The opt getters return null for a missing key, so a reply without "history" posts no
            // events; only "response" is required, and getJSONObject throws if it is absent.
            val historyArray = responseJson.optJSONArray("history")
            val messagesObj = responseJson.optJSONObject("messages")
            val groupsArray = responseJson.optJSONArray("groups")
            val profilesArray = responseJson.optJSONArray("profiles")
            responseJson.optInt("more", 0)
            responseJson.optLong("new_pts", 0)

            if (historyArray != null) parseUpdates(context, historyArray)
        }

        /**
         * Entries are walked in array order, so events are posted in the order the server listed
         * them, e.g. a set-flag entry listed before a read-all entry is posted first.
         */
        fun parseUpdates(context: Context?, updates: JSONArray) {
            for (i in 0 until updates.length()) {
                val eventArray = updates.optJSONArray(i)
                val eventUpdate: LongPollUpdate = LongPollUpdate(eventArray)
                // The match is on the type LongPollUpdate read from the entry; types not listed
                // here fall through to the empty branch and are ignored.
                when (eventUpdate.type) {
                    LongPollTypes.EventType.REPLACEMENT_FLAG_FOR_MESSAGE -> {
                        EventBus.getDefault().post(MessageReplacementFlagEvent(eventUpdate))
                    }
                    LongPollTypes.EventType.SET_FLAG_FOR_MESSAGE -> {
                        EventBus.getDefault().post(MessageSetFlagEvent(eventUpdate))
                    }
                    LongPollTypes.EventType.FLUSH_FLAG_FOR_MESSAGE -> {
                        EventBus.getDefault().post(MessageFlushFlagEvent(eventUpdate))
                    }
                    LongPollTypes.EventType.ADD_NEW_MESSAGE -> {
                        // The cast is safe: if context is null or its application context is not
                        // App, app is null and the update is skipped.
                        val app: App? = context?.applicationContext as? App
                        app?.processNewMessage(eventUpdate)
                    }
                    LongPollTypes.EventType.EDIT_MESSAGE -> {
                        val app: App? = context?.applicationContext as? App
                        // Edits go to App.fetchMessage instead of an EventBus post, with the same
                        // null skip as new messages.
                        app?.fetchMessage(eventUpdate)
                    }
                    LongPollTypes.EventType.USER_TYPING_IN_DIALOG -> {
                        EventBus.getDefault().post(DialogTypingEvent(eventUpdate))
                    }
                    LongPollTypes.EventType.USER_TYPING_IN_CHAT -> {
                        EventBus.getDefault().post(ChatTypingEvent(eventUpdate))
                    }
                    LongPollTypes.EventType.NEW_COUNTER_FOR_UNREAD -> {
                       // Only the update's count is posted, not the whole update.
                       EventBus.getDefault().post(UpdateUnreadMessagesCounterEvent(eventUpdate.count))
                    }
                    LongPollTypes.EventType.READ_ALL_INCOMING_MESSAGES -> {
                        EventBus.getDefault().post(LPReadAllIncomingMessagesEvent(eventUpdate))
                    }
                    LongPollTypes.EventType.READ_ALL_OUTCOMING_MESSAGES -> {
                        EventBus.getDefault().post(LPReadAllOutcomingMessagesEvent(eventUpdate))
                    }
                    LongPollTypes.EventType.USER_ONLINE -> {
                        EventBus.getDefault().post(LPUserOnlineEvent(eventUpdate))
                    }
                    LongPollTypes.EventType.USER_OFFLINE -> {
                        EventBus.getDefault().post(LPUserOfflineEvent(eventUpdate))
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * The weak reference is read once for each parse; a collected context becomes null and turns
     * off the App branches.
     */
    override fun parse(r: JSONObject): MessagesGetLongPollHistoryResponse {
        return MessagesGetLongPollHistoryResponse(weakContext.get(), r)
    }

}
