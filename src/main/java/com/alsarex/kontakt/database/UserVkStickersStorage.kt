/*
 * Realm model storing a list of integer sticker pack ids for each user, keyed by user id.
 */
package com.alsarex.kontakt.database

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UserVkStickersStorage : RealmObject() {
    @PrimaryKey
    var userId: Int = 0
    var stickerPackIds: RealmList<Int> = RealmList()
}
