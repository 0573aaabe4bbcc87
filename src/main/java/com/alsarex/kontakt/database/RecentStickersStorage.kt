package com.alsarex.kontakt.database

import io.realm.RealmObject

/**
 * Realm-persisted record where every Int field, including `myId`, starts at -1, while `myId`
 * starts at zero elsewhere.
 */
open class RecentStickersStorage : RealmObject() {

    var myId: Int = -1

    var stickerId: Int = -1

    var id: Int = -1

    var stickerJson: String? = null

    var lastUsage: Long = 0

    var isVk: Boolean = false

    var stickersPackId: Int = -1

}
