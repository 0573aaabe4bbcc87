/*
 * A Realm-persisted conversation record. It is keyed by a Long id and owned by myId, and it holds
 * the last message's id and date, the last viewed message id, an update time, a uniqueId string
 * and a JSON data string. Each accessor is a plain get or set with no checks. The ids default to
 * -1, the date and update time default to 0, and the strings default to null.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject

open class ConversationStorage : RealmObject() {

    /**
     * id is a Long while the message ids are Int, so setId and the message-id setters take
     * different types.
     */
    private var id: Long = -1
    private var myId = -1
    private var lastMessageId = -1
    private var lastMessageDate: Long = 0
    /**
     * Kept separately from lastMessageId; nothing here keeps the two in any order, so any
     * comparison is left to callers.
     */
    private var lastViewedMessageId = -1
    private var lastUpdateTime: Long = 0
    private var uniqueId: String? = null
    private var jsonData: String? = null

    open fun getId(): Long {
        return id
    }

    open fun setId(id: Long) {
        this.id = id
    }

    open fun getMyId(): Int {
        return myId
    }

    open fun setMyId(id: Int) {
        myId = id
    }

    open fun getLastMessageId(): Int {
        return lastMessageId
    }

    open fun setLastMessageId(id: Int) {
        lastMessageId = id
    }

    open fun getLastMessageDate(): Long {
        return lastMessageDate
    }

    open fun setLastMessageDate(date: Long) {
        lastMessageDate = date
    }

    open fun getLastViewedMessageId(): Int {
        return lastViewedMessageId
    }

    open fun setLastViewedMessageId(id: Int) {
        lastViewedMessageId = id
    }

    open fun getLastUpdateTime(): Long {
        return lastUpdateTime
    }

    open fun setLastUpdateTime(time: Long) {
        lastUpdateTime = time
    }

    open fun getUniqueId(): String? {
        return uniqueId
    }

    open fun setUniqueId(id: String?) {
        uniqueId = id
    }

    open fun getJsonData(): String? {
        return jsonData
    }

    open fun setJsonData(json: String?) {
        jsonData = json
    }
}
