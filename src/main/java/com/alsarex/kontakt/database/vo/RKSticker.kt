/*
 * Realm-persisted sticker record, keyed by the nullable string uniqueId rather than the integer
 * id.
 */
package com.alsarex.kontakt.database.vo

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class RKSticker: RealmObject() {

    open var id: Int = 0

    @PrimaryKey
    open var uniqueId: String? = null

    open var packId: Int = 0

    open var userId: Int = 0

    open var hasAnimation: Boolean = false

    open var isAllowed: Boolean = true
}
