/*
 * A Realm-persisted record with an Int id, myId, a uniqueId string, a JSON string of fields and a
 * last-update time, all read and written through plain accessors. id defaults to -1, while myId
 * defaults to 0, unlike the -1 default for myId in ConversationStorage.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject

open class MagazineStorage : RealmObject() {

    private var id = -1
    private var myId = 0
    private var uniqueId: String? = null
    private var lastUpdateTime: Long = 0
    private var jsonFields: String? = null

    open fun getId(): Int {
        return id
    }

    open fun setId(id: Int) {
        this.id = id
    }

    open fun getMyId(): Int {
        return myId
    }

    open fun setMyId(id: Int) {
        myId = id
    }

    open fun getUniqueId(): String? {
        return uniqueId
    }

    open fun setUniqueId(id: String?) {
        uniqueId = id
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
