/*
 * Realm-persisted record of two nullable strings and three numeric fields; `open` lets Realm
 * subclass it.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject

open class HiddenConversationStorage : RealmObject() {

    var pass: String? = null

    var uniqueId: String? = null

    var myId: Int = 0

    var id: Long = 0

    var lastUpdateTime: Long = 0


}
