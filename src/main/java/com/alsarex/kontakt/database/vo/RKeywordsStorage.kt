/*
 * Realm record holding one keywords string per userId, which is the primary key.
 */
package com.alsarex.kontakt.database.vo

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class RKeywordsStorage: RealmObject() {

    @PrimaryKey
    open var userId: Int = 0

    open var keywords: String = ""
}
