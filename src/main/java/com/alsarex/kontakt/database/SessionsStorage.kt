/*
 * Realm record of an entrance time, an exit time and a string payload.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class SessionsStorage : RealmObject() {

    /**
     * Realm enforces uniqueness on a primary key, so a plain insert of a second record with the
     * same value fails.
     */
    @PrimaryKey
    var uniqueId: Int = 0
    var myId: Int = -1
    var entranceTime: Long = 0
    var exitTime: Long = 0
    var payload: String? = null
}
