/*
 * A Realm-persisted draft message for a peer, holding a Long peerId, myId, a uniqueId string, a
 * time and the message text. peerId and myId default to -1 and time defaults to 0, while message
 * and uniqueId may be null. Unlike the conversation and account records, it has no id field.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject

open class DraftStorage : RealmObject() {

    private var peerId: Long = -1
    private var myId = -1
    private var uniqueId: String? = null
    private var time: Long = 0
    private var message: String? = null

    open fun getMyId(): Int {
        return myId
    }

    open fun setMyId(id: Int) {
        myId = id
    }

    open fun getPeerId(): Long {
        return peerId
    }

    open fun setPeerId(id: Long) {
        peerId = id
    }

    open fun getUniqueId(): String? {
        return uniqueId
    }

    open fun setUniqueId(id: String?) {
        uniqueId = id
    }

    open fun getTime(): Long {
        return time
    }

    open fun setTime(time: Long) {
        this.time = time
    }

    open fun getMessage(): String? {
        return message
    }

    open fun setMessage(message: String?) {
        this.message = message
    }
}
