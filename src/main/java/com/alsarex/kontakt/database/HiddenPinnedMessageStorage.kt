/*
 * A Realm-persisted record of a hidden pinned message, with an Int id, a Long peerId, myId, a
 * uniqueId string and a last-update time. Here id defaults to -1 but peerId and myId default to 0,
 * whereas DraftStorage uses -1 for both.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject

open class HiddenPinnedMessageStorage : RealmObject() {

    private var id = -1
    private var peerId: Long = 0
    private var uniqueId: String? = null
    private var myId: Int = 0
    private var lastUpdateTime: Long = 0

    open fun getId(): Int {
        return id
    }

    open fun setId(value: Int) {
        id = value
    }

    open fun getLastUpdateTime(): Long {
        return lastUpdateTime
    }

    open fun setLastUpdateTime(value: Long) {
        lastUpdateTime = value
    }

    open fun getMyId(): Int {
        return myId
    }

    open fun setMyId(value: Int) {
        myId = value
    }

    open fun getPeerId(): Long {
        return peerId
    }

    open fun setPeerId(value: Long) {
        peerId = value
    }

    open fun getUniqueId(): String? {
        return uniqueId
    }

    open fun setUniqueId(value: String?) {
        uniqueId = value
    }
}
