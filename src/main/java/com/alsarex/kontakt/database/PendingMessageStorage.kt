/*
 * Realm record holding ids, a peer, two times and a JSON payload that defaults to empty rather
 * than null.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject

open class PendingMessageStorage : RealmObject() {

    var id: Int = -1
    var myId: Int = 0
    var peerId: Long = 0
    var lastUpdateTime: Long = 0
    var date: Long = 0
    var jsonGsonData: String = ""
}
