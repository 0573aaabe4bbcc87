/*
 * A Realm-persisted record that links an id, a userId and a myId with a JSON string of fields and
 * a last-update time. Each Int id defaults to -1, the time defaults to 0, and the JSON string
 * defaults to null.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject

open class ActiveWatchingStorage : RealmObject() {

    private var id = -1
    private var userId = -1
    private var myId = -1
    private var lastUpdateTime: Long = 0
    private var jsonFields: String? = null

    open fun getId(): Int {
        return id
    }

    open fun setId(id: Int) {
        this.id = id
    }

    open fun getUserId(): Int {
        return userId
    }

    open fun setUserId(id: Int) {
        userId = id
    }

    open fun getMyId(): Int {
        return myId
    }

    open fun setMyId(id: Int) {
        myId = id
    }

    open fun getJsonFields(): String? {
        return jsonFields
    }

    open fun setJsonFields(json: String?) {
        jsonFields = json
    }

    open fun getLastUpdateTime(): Long {
        return lastUpdateTime
    }

    open fun setLastUpdateTime(time: Long) {
        lastUpdateTime = time
    }
}
