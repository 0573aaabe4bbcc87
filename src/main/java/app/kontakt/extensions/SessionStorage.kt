/*
 * Records login sessions in Realm and keeps only the newest ones for each account. saveSession
 * takes a new uniqueId one past the global maximum, writes the row, then trims that account's
 * list. querySessions sorts by uniqueId, newest first, which the trim relies on.
 */
package app.kontakt.extensions

import com.alsarex.kontakt.database.SessionsStorage
import com.alsarex.kontakt.model.Session
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

fun Realm.querySessions(myId: Int): RealmResults<SessionsStorage>? = where(SessionsStorage::class.java)
        .equalTo("myId", myId)
        .sort("uniqueId", Sort.DESCENDING).findAll()

fun Realm.loadSessions(myId: Int): ArrayList<Session> {
    val storages = querySessions(myId)?.toList() ?: emptyList()
    val sessions = ArrayList<Session>()
    for (storage in storages) {
        val session = Session()
        session.uniqueId = storage.uniqueId
        session.myId = storage.myId
        session.entranceTime = storage.entranceTime
        session.exitTime = storage.exitTime
        session.payload = storage.payload
        sessions.add(session)
    }

    return sessions
}

/**
 * The max is taken over all accounts, since there is no myId filter. An empty table gives null,
 * which becomes -1.
 */
fun Realm.maxSessionUniqueId(): Int {
    val lastId = where(SessionsStorage::class.java).max("uniqueId")
    return lastId?.toInt() ?: -1
}

/**
 * Example: a highest id of 7 gives 8, and an empty table gives 1.
 */
fun Realm.nextSessionUniqueId(): Int {
    val lastId = maxSessionUniqueId()
    return if (lastId != -1) {
        lastId + 1
    } else 1
}

/**
 * Needs an open Realm write transaction for createObject and the deletes.
 */
fun Realm.saveSession(myId: Int = -1, entranceTime: Long = 0, exitTime: Long = 0, payload: String? = null) {
    val storage = createObject(SessionsStorage::class.java, nextSessionUniqueId())
    storage.myId = myId
    storage.entranceTime = entranceTime
    storage.exitTime = exitTime
    storage.payload = payload

    // Clear old sessions
    val results = querySessions(myId)
    // Because the results are sorted newest first, indices 0 to 20 survive, so 21 sessions are
    // kept. Example: with 25 rows, i reaches 21 and index 21 is deleted four times, leaving 21.
    if (results != null && results.size > 20) {
        var i = 0
        while (i < results.size) {
            if (i > 20) {
                // the index stays put: the deleted entry leaves the live results
                results[i]?.deleteFromRealm()
                continue
            }
            i++
        }
    }
}
