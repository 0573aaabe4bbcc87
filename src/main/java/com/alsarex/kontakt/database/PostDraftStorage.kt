/*
 * Realm record holding text, attachments as a string, a set of boolean flags and a scheduled unix
 * time.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject

/**
 * The class is open because Realm generates a proxy subclass for each model class; removing open
 * breaks that.
 */
open class PostDraftStorage : RealmObject() {

    var id: Long = -1
    var myId: Int = -1

    var uniqueId: String? = null
    var ownerId: Int = 0
    var text: String? = null
    var attachments: String? = null

    var lastEditTime: Long = 0

    var isOnlyFriends: Boolean = false
    var isExportFacebook: Boolean = false
    var isExportTwitter: Boolean = false
    var isCloseComments: Boolean = false
    var isMarkAsAds: Boolean = false

    var isFromGroup: Boolean = false
    var isSigned: Boolean = false

    var isDelayedDate: Boolean = false
    var delayedDateUnixtime: Long = 0
}
