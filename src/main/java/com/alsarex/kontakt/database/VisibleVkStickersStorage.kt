/*
 * Realm-persisted record whose fields and defaults match VisibleStickersStorage exactly, including
 * the `type` field.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject

open class VisibleVkStickersStorage : RealmObject() {

    var uniqueId: String? = null

    var id: Int = -1

    var myId: Int = 0

    var type: Int = 0

    var lastUpdateTime: Long = 0

}
