/*
 * Mirrors the important flag of messages in Realm for one account, storing each message as its
 * JSON fields text under buildMixedKey(messageId, peerId, myId). saveImportantMessage creates,
 * refreshes or deletes the row from the flag, and loadImportantMessages rebuilds Message objects
 * from the stored JSON.
 */
package app.kontakt.extensions

import com.alsarex.kontakt.database.ImportantMessageStorage
import com.alsarex.kontakt.model.Message
import com.vk.sdk.api.model.VKList
import io.realm.Realm
import io.realm.RealmResults
import org.json.JSONObject

fun Realm.queryImportantMessages(myId: Int): RealmResults<ImportantMessageStorage> = where(ImportantMessageStorage::class.java)
    .equalTo("myId", myId).findAll()

/**
 * Rebuilds each Message by parsing its stored JSON with the given myId. Order follows the unsorted
 * Realm results.
 */
fun Realm.loadImportantMessages(myId: Int): VKList<Message> {
    val results = queryImportantMessages(myId)
    val messages = VKList<Message>()
    val size = results.size
    var i = 0
    while (i < size) {
        messages.add(Message(JSONObject(results[i]?.getJsonData() ?: ""), myId))
        ++i
    }
    return messages
}

fun Realm.findImportantMessage(messageId: Int, peerId: Long, myId: Int): ImportantMessageStorage? = where(ImportantMessageStorage::class.java)
    .equalTo("uniqueId", buildMixedKey(messageId, peerId, myId))
    .and().equalTo("id", messageId)
    .and().equalTo("peerId", peerId)
    .and().equalTo("myId", myId)
    .findFirst()

/**
 * Must run inside a Realm write transaction. Cases: no row and not important does nothing; no row,
 * important, with fields creates a row; a row and important overwrites it; a row and not important
 * deletes it.
 */
fun Realm.saveImportantMessage(messageId: Int, message: Message?, peerId: Long, myId: Int, important: Boolean) {
    val currentTimestamp = System.currentTimeMillis()
    val storage = findImportantMessage(messageId = messageId, peerId = peerId, myId = myId)
    if (storage == null) {
        if (important) {
            // If the message or its fields are null, no row is created even when important is
            // true.
            message?.fields?.let { fields ->
                createObject(ImportantMessageStorage::class.java, buildMixedKey(messageId, peerId, myId)).apply {
                    setId(messageId)
                    setPeerId(peerId)
                    setMyId(myId)
                    setLastUpdate(currentTimestamp)
                    setJsonData(fields.toString())
                }
            }

        }
    } else {
        if (important) {
            // With null fields the existing row keeps its old data and timestamp.
            message?.fields?.let { fields ->
                storage.setId(messageId)
                storage.setPeerId(peerId)
                storage.setMyId(myId)
                storage.setLastUpdate(currentTimestamp)
                storage.setJsonData(fields.toString())
            }

        } else {
            storage.deleteFromRealm()
        }
    }
}
