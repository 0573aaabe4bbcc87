/*
 * Realm-persisted sticker pack keyed by uniqueId, with its stickers held in a RealmList of linked
 * RKSticker objects.
 */
package com.alsarex.kontakt.database.vo

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class RKStickerPack() : RealmObject() {

    open var id: Int = 0

    @PrimaryKey
    open var uniqueId: String? = null

    open var userId: Int = 0

    open var title: String = ""

    open var description: String = ""

    open var author: String = ""

    open var isPurchased: Boolean = true

    open var isActive: Boolean = true

    /**
     * Starts as an empty list, so a new pack has zero stickers.
     */
    open var stickers: RealmList<RKSticker> = RealmList()
}
