/*
 * Turns one long-poll update into a flat object of optional fields. The update arrives as a JSON
 * array whose index 0 is an event code. The array constructor branches on the EventType decoded
 * from that code, and each branch reads fixed positions, mostly through the small FromArray
 * helpers. Those helpers check the array length first, so a short array leaves fields at their
 * defaults. setParamsFromFlag turns a flag bit mask into read state, direction and deletion
 * booleans. Which fields carry data depends on type; the rest keep their initial values.
 */
package com.alsarex.kontakt.model

import longpoll.LongPollTypes.Direction
import longpoll.LongPollTypes.EventType
import longpoll.LongPollTypes.MessageFlag
import longpoll.LongPollTypes.ReadState
import org.json.JSONArray

class LongPollUpdate {
    var type: EventType? = null

    var isDeletedForAll: Boolean = false
    var messageId: Int = 0
    var messageType: Direction? = null
    var isDeleted: Boolean = false

    var readState: ReadState? = null

    /**
     * flushFlag is filled from index 2 for SET_FLAG, FLUSH_FLAG and EDIT events, while flag is
     * filled from index 2 for ADD_NEW_MESSAGE, REPLACEMENT_FLAG and typing events, and also for
     * online/offline events.
     */
    var flushFlag: Int = 0
    var flag: Int = 0

    var subject: String? = null
    var text: String? = null
    var hasAttachments: Boolean = false
    var hasForwardedMessage: Boolean = false

    var chatId: Int = 0
    var fromId: Int = 0

    var userId: Int = 0
    /**
     * Read from index 3 for message events and from index 1 for recording and read-all events; for
     * SET/FLUSH and ADD events it is also split into chatId.
     */
    var peerId: Long = 0

    var usersIds: ArrayList<Int>? = null

    var count: Int = 0

    var timeStamp: Long = 0

    constructor()

    /**
     * An empty array leaves type null and every field at its default; a type with no branch takes
     * the else case, where only type is set.
     */
    constructor(jsonArray: JSONArray) {
        if (jsonArray.length() > 0) {
            type = EventType.fromCode(jsonArray.optInt(0))
            when (type) {
                EventType.DELETE_MESSAGE -> {
                    setMessageIdFromArray(jsonArray)
                }
                // Layout: index 1 is the message id, index 2 the flag mask and index 3 the peer;
                // readState, messageType and the deletion booleans come from the mask.
                EventType.REPLACEMENT_FLAG_FOR_MESSAGE -> {
                    setMessageIdFromArray(jsonArray)
                    setFlagFromArray(jsonArray)
                    setParamsFromFlag(flag)
                    if (jsonArray.length() > 3) {
                        peerId = jsonArray.optLong(3)
                    }
                }
                // Same layout as replacement, but the mask goes to flushFlag and the peer is split
                // into user or chat.
                EventType.SET_FLAG_FOR_MESSAGE, EventType.FLUSH_FLAG_FOR_MESSAGE -> {
                    setMessageIdFromArray(jsonArray)
                    flushFlagsFromArray(jsonArray)
                    if (jsonArray.length() > 3) {
                        peerId = jsonArray.optLong(3)
                    }

                    // Peer ids above CHAT_OFFSET belong to chats, not users
                    userId = peerId.toInt()
                    // Example: peerId 2000000005 gives chatId 5 and userId 0, while peerId 123
                    // keeps userId 123 and chatId 0; the test is strict, so exactly CHAT_OFFSET
                    // stays a user id.
                    if (peerId > CHAT_OFFSET) {
                        chatId = (peerId - CHAT_OFFSET).toInt()
                        userId = 0
                    }
                    setParamsFromFlag(flushFlag)
                }
                // Layout: 1 message id, 2 flag, 3 peer, 4 timestamp, 5 subject, 6 text, 7 params
                // object.
                EventType.ADD_NEW_MESSAGE -> {
                    setMessageIdFromArray(jsonArray)
                    setFlagFromArray(jsonArray)
                    if (jsonArray.length() > 3)
                        peerId = jsonArray.optLong(3)

                    // fromId is set to the raw peer even for chats. With peer 2000000005, chatId
                    // is 5 and fromId 2000000005, unless the params object at index 7 has a
                    // positive "from" that replaces it.
                    if (peerId > CHAT_OFFSET) {
                        chatId = (peerId - CHAT_OFFSET).toInt()
                    }
                    fromId = peerId.toInt()

                    setMessageTimeStampFromArray(jsonArray)
                    setMessageSubjectFromArray(jsonArray)
                    setMessageTextFromArray(jsonArray)
                    setMessageAttachmentsFromArray(jsonArray)

                    setParamsFromFlag(flag)
                }
                // Edit layout is shifted by one from ADD_NEW_MESSAGE: text sits at index 5 and
                // params at index 6, and setParamsFromFlag is not called, so readState and
                // messageType stay null.
                EventType.EDIT_MESSAGE -> {
                    setMessageIdFromArray(jsonArray)
                    flushFlagsFromArray(jsonArray)

                    if (jsonArray.length() > 3) {
                        peerId = jsonArray.optLong(3)
                    }

                    if (jsonArray.length() > 4) {
                        timeStamp = jsonArray.optLong(4)
                    }

                    if (jsonArray.length() > 5) {
                        text = jsonArray.optString(5)
                        // HTML line breaks in the text become newline characters.
                        text = text?.replace("<br>", "\n")
                    }

                    if (jsonArray.length() > 6) {
                        val paramsObject = jsonArray.optJSONObject(6)
                        if (paramsObject != null) {
                            if (paramsObject.has("from")) {
                                val id = paramsObject.optInt("from")
                                if (id > 0)
                                    fromId = id
                            }
                            // Both booleans are reset before the scan, so only keys present in
                            // this params object decide them.
                            hasForwardedMessage = false
                            hasAttachments = false
                            if (paramsObject.has("fwd")) {
                                hasForwardedMessage = true
                            }
                            val keys = paramsObject.keys()

                            while (keys.hasNext()) {
                                val key = keys.next()
                                // Any key containing "attach" or "geo" counts, e.g.
                                // "attach1_type"; the loop stops at the first match.
                                if (key.contains("attach") || key.contains("geo")) {
                                    hasAttachments = true
                                    break
                                }
                            }
                        }

                    }
                }
                EventType.USER_ONLINE -> {
                    if (jsonArray.length() > 1) {
                        // userId holds the negation of index 1, so a value of 5 is stored as -5;
                        // index 2 goes to flag and index 3 to timeStamp.
                        userId = -jsonArray.optInt(1)
                    }
                    if (jsonArray.length() > 2) {
                        flag = jsonArray.optInt(2)
                    }

                    if (jsonArray.length() > 3) {
                        timeStamp = jsonArray.optLong(3)
                    }
                }
                EventType.USER_OFFLINE -> {
                    if (jsonArray.length() > 1) {
                        userId = -jsonArray.optInt(1)
                    }
                    if (jsonArray.length() > 2) {
                        flag = jsonArray.optInt(2)
                    }

                    if (jsonArray.length() > 3) {
                        timeStamp = jsonArray.optLong(3)
                    }
                }
                // Index 1 is the user and index 2 the flag.
                EventType.USER_TYPING_IN_DIALOG -> {
                    setUserIdFromArray(jsonArray)
                    setFlagFromArray(jsonArray)
                }
                // Index 1 is the user and index 2 the chat id.
                EventType.USER_TYPING_IN_CHAT -> {
                    setUserIdFromArray(jsonArray)
                    setChatIdFromArray(jsonArray)
                }
                EventType.USER_RECORDING_AUDIO_MESSAGE -> {
                    // optLong yields 0 when index 1 is missing, so no length check is needed.
                    // Index 3 is skipped and the timestamp comes from index 4.
                    peerId = jsonArray.optLong(1)

                    val usersArray = jsonArray.optJSONArray(2)

                    // usersIds stays null unless index 2 holds a JSON array; an empty array yields
                    // an empty list.
                    if (usersArray != null) {
                        usersIds = ArrayList<Int>()

                        val count = usersArray.length()

                        for (i in 0..(count - 1)) {
                            usersIds?.add(usersArray.optInt(i))
                        }
                    }
                    timeStamp = jsonArray.optLong(4)
                }
                EventType.NEW_COUNTER_FOR_UNREAD -> {
                    setNewCountFromArray(jsonArray)
                }
                EventType.READ_ALL_INCOMING_MESSAGES, EventType.READ_ALL_OUTCOMING_MESSAGES -> {
                    // Index 1 is the peer and index 2 the message id; both default to 0 when
                    // absent.
                    peerId = jsonArray.optLong(1)
                    messageId = jsonArray.optInt(2)
                }
                else -> {

                }
            }
        }
    }

    fun notificationName(): String {
        return ""
    }

    fun setUserIdFromArray(jsonArray: JSONArray) {
        if (jsonArray.length() > 1) {
            userId = jsonArray.optInt(1)
        }
    }

    fun flushFlagsFromArray(jsonArray: JSONArray) {
        if (jsonArray.length() > 2) {
            val flags = jsonArray.optInt(2)
            flushFlag = flags
        }
    }

    /**
     * Each bit is tested alone with and. For example, a mask with only the OUTBOX bit set gives
     * READ, OUT and both deletion flags false. A mask of 0 gives READ and IN.
     */
    fun setParamsFromFlag(flags: Int) {
        readState = if (flags and MessageFlag.UNREAD.code != 0) {
            ReadState.UNREAD
        } else {
            ReadState.READ
        }

        messageType = if (flags and MessageFlag.OUTBOX.code != 0) {
            Direction.OUT
        } else {
            Direction.IN
        }

        isDeleted = (flags and MessageFlag.DELETED.code) != 0
        isDeletedForAll = (flags and MessageFlag.DELETED_FOR_ALL.code) != 0
    }

    fun setNewCountFromArray(jsonArray: JSONArray) {
        if (jsonArray.length() > 1) {
            val newCount = jsonArray.optInt(1)
            count = newCount
        }
    }

    fun setChatIdFromArray(jsonArray: JSONArray) {
        if (jsonArray.length() > 2) {
            chatId = jsonArray.optInt(2)
        }
    }

    fun setMessageIdFromArray(jsonArray: JSONArray) {
        if (jsonArray.length() > 1) {
            messageId = jsonArray.optInt(1)
        }
    }

    fun setMessageTimeStampFromArray(jsonArray: JSONArray) {
        if (jsonArray.length() > 4) {
            timeStamp = jsonArray.optLong(4)
        }
    }

    fun setMessageSubjectFromArray(jsonArray: JSONArray) {
        if (jsonArray.length() > 5) {
            subject = jsonArray.optString(5)
        }
    }

    fun setMessageTextFromArray(jsonArray: JSONArray) {
        if (jsonArray.length() > 6) {
            text = jsonArray.optString(6)
            text = text?.replace("<br>", "\n")
        }
    }

    /**
     * Index 7 must be a JSON object. A "from" value is taken only when positive, so 0 or a
     * negative id leaves the fromId set from the peer.
     */
    fun setMessageAttachmentsFromArray(jsonArray: JSONArray) {
        if (jsonArray.length() > 7) {
            val paramsObject = jsonArray.optJSONObject(7)
            if (paramsObject != null) {
                if (paramsObject.has("from")) {
                    val id = paramsObject.optInt("from")
                    if (id > 0)
                        fromId = id
                }

                hasForwardedMessage = false
                hasAttachments = false
                if (paramsObject.has("fwd")) {
                    hasForwardedMessage = true
                }
                val keys = paramsObject.keys()

                while (keys.hasNext()) {
                    val key = keys.next()
                    if (key.contains("attach") || key.contains("geo")) {
                        hasAttachments = true
                        break
                    }
                }
            }

        }
    }

    /**
     * Reads index 3 as an Int into fromId, leaving it unchanged on shorter arrays.
     */
    fun setMessageFromIdFromArray(jsonArray: JSONArray) {
        if (jsonArray.length() > 3) {
            fromId = jsonArray.optInt(3)
        }
    }

    /**
     * Reads index 3 as an Int into userId, leaving it unchanged on shorter arrays.
     */
    fun setMessageUserIdFromArray(jsonArray: JSONArray) {
        if (jsonArray.length() > 3) {
            userId = jsonArray.optInt(3)
        }
    }

    fun setFlagFromArray(jsonArray: JSONArray) {
        if (jsonArray.length() > 2) {
            val flags = jsonArray.optInt(2)
            flag = flags
        }
    }

    companion object {
        /**
         * Peer ids strictly greater than this value are chats; the chat id is the peer minus this
         * offset.
         */
        const val CHAT_OFFSET = 2000000000
    }
}
