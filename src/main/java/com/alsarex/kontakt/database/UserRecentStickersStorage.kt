/*
 * Realm model keeping one list of sticker strings for each user, keyed by the user id.
 */
package com.alsarex.kontakt.database

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UserRecentStickersStorage : RealmObject() {
    @PrimaryKey
    var userId: Int = 0
    var stickers: RealmList<String> = RealmList()
}
