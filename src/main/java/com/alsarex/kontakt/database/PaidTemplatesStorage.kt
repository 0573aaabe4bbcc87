/*
 * Realm-persisted record without any JSON payload; `id` starts at -1, other numbers zero.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject

open class PaidTemplatesStorage : RealmObject() {

    var uniqueId: String? = null

    var myId: Int = 0

    var id: Int = -1

    var lastUpdateTime: Long = 0

}
