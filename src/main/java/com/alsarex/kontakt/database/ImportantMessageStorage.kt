/*
 * A Realm-persisted record of an important message. It holds an Int id, a Long peerId, myId, a
 * uniqueId string, the message as a JSON string and a lastUpdate time. The accessors only get and
 * set. id and myId default to -1, peerId and lastUpdate default to 0, and the strings default to
 * null.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject

open class ImportantMessageStorage : RealmObject() {
    private var id = -1
    private var peerId = 0L
    private var myId : Int = -1
    private var uniqueId: String? = null
    private var jsonData: String? = null
    /**
     * The field is named lastUpdate rather than lastUpdateTime as in the sibling storage classes,
     * so any Realm query by field name must use this spelling.
     */
    private var lastUpdate: Long = 0

    open fun getId(): Int {
        return id
    }

    open fun setId(id: Int) {
        this.id = id
    }

    open fun getJsonData(): String? {
        return jsonData
    }

    open fun setJsonData(jsonData: String?) {
        this.jsonData = jsonData
    }

    open fun getLastUpdate(): Long {
        return lastUpdate
    }

    open fun setLastUpdate(lastUpdate: Long) {
        this.lastUpdate = lastUpdate
    }

    open fun getMyId(): Int {
        return myId
    }

    open fun setMyId(myId: Int) {
        this.myId = myId
    }

    open fun getPeerId(): Long {
        return peerId
    }

    open fun setPeerId(peerId: Long) {
        this.peerId = peerId
    }

    open fun getUniqueId(): String? {
        return uniqueId
    }

    open fun setUniqueId(uniqueId: String?) {
        this.uniqueId = uniqueId
    }
}
