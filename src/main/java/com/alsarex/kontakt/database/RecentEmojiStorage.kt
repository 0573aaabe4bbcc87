package com.alsarex.kontakt.database

import io.realm.RealmObject

/**
 * Realm record tying an emoji string to a myId and its last-use time.
 */
open class RecentEmojiStorage : RealmObject() {

    var emoji: String? = null
    var myId: Int = -1
    var uniqueId: String? = null
    var lastUsage: Long = 0
}
