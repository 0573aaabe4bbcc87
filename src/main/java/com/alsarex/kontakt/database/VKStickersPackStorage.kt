/*
 * Realm-persisted record with fields and defaults matching KStickersPackStorage: JSON text, `id`
 * starting at -1.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject

open class VKStickersPackStorage : RealmObject() {

    var jsonData: String? = null

    var id = -1

    var uniqueId: String? = null

    var lastUpdate: Long = 0

    var myId: Int = 0

}
