/*
 * A Realm-persisted account record holding an Int id, the user's fields as a JSON string, and the
 * time of the last update; the accessors only get and set.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject

/**
 * The class is open because Realm generates a subclass of each model.
 */
open class AccountStorage : RealmObject() {

    private var id = -1
    private var userJsonFields: String? = null
    private var lastUpdateTime: Long = 0

    open fun getId(): Int {
        return id
    }

    open fun setId(id: Int) {
        this.id = id
    }

    open fun getUserJsonFields(): String? {
        return userJsonFields
    }

    open fun setUserJsonFields(json: String?) {
        userJsonFields = json
    }

    open fun getLastUpdateTime(): Long {
        return lastUpdateTime
    }

    open fun setLastUpdateTime(time: Long) {
        lastUpdateTime = time
    }

}
