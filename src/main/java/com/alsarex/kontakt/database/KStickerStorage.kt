/*
 * Realm-persisted record holding JSON text in a string; `id` starts at -1 rather than zero.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject

open class KStickerStorage : RealmObject() {

    var jsonData: String? = null

    var id = -1

    var uniqueId: String? = null

    var lastUpdate: Long = 0

    var myId: Int = 0

}
