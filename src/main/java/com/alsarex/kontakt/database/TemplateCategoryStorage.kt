/*
 * Realm record with the same columns as TemplateCategoriesStorage: ids, an update time and JSON
 * data.
 */
package com.alsarex.kontakt.database

import io.realm.RealmObject

open class TemplateCategoryStorage : RealmObject() {

    var uniqueId: String? = null
    var myId: Int = 0
    var id: Int = -1
    var lastUpdate: Long = 0
    var jsonData: String? = null
}
