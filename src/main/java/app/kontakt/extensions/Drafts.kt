/*
 * Keeps one draft text per peer and account in Realm, keyed by buildCacheKey(peerId, myId).
 * saveDraft and deleteDraft both go through findDraft, so saving again updates the same row
 * instead of adding one. loadDraftMessages reads all rows of one account into a map.
 */
package app.kontakt.extensions

import com.alsarex.kontakt.database.DraftStorage
import io.realm.Realm
import io.realm.RealmResults

fun Realm.queryDrafts(myId: Int): RealmResults<DraftStorage>? = where(DraftStorage::class.java)
    .equalTo("myId", myId).findAll()

fun Realm.findDraft(peerId: Long, myId: Int): DraftStorage? = where(DraftStorage::class.java)
    .equalTo("uniqueId", buildCacheKey(peerId, myId))
    .and().equalTo("peerId", peerId)
    .and().equalTo("myId", myId)
    .findFirst()

/**
 * Null and empty texts are left out. If two rows share a peerId, the one later in the results
 * wins.
 */
fun Realm.loadDraftMessages(myId: Int): HashMap<Long, String> {
    val storages = queryDrafts(myId)?.toList() ?: emptyList()
    val draftMessages = HashMap<Long, String>()
    for (storage in storages) {
        storage.getMessage()
            ?.takeIf {it.isNotEmpty() }
            ?.let { draftMessages[storage.getPeerId()] = it }
    }
    return draftMessages
}

/**
 * createObject and the setters on a managed object need an open Realm write transaction. A null
 * message is still saved, but loadDraftMessages skips it.
 */
fun Realm.saveDraft(peerId: Long, myId: Int, message: String?) {
    val storage = findDraft(peerId, myId)
    if (storage == null) {
        createObject(DraftStorage::class.java, buildCacheKey(peerId, myId)).apply {
            setPeerId(peerId)
            setMyId(myId)
            setMessage(message)
            setTime(System.currentTimeMillis())
        }
    } else {
        storage.setPeerId(peerId)
        storage.setMyId(myId)
        storage.setMessage(message)
        storage.setTime(System.currentTimeMillis())
    }
}

fun Realm.deleteDraft(peerId: Long, myId: Int) { findDraft(peerId, myId)?.deleteFromRealm() }
