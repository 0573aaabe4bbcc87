/*
 * Reads one account's recently used emojis from Realm, newest first by lastUsage.
 */
package app.kontakt.extensions

import com.alsarex.kontakt.database.RecentEmojiStorage
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

fun Realm.queryRecentEmojis(myId: Int): RealmResults<RecentEmojiStorage>? {
    return where(RecentEmojiStorage::class.java)
        .equalTo("myId", myId)
        .sort("lastUsage", Sort.DESCENDING)
        .findAll()
}

/**
 * Copies the sorted results into plain strings and skips rows whose emoji is null. A null query
 * result yields an empty list.
 */
fun Realm.getRecentEmojis(myId: Int): List<String> {
    val storageList =
        queryRecentEmojis(myId)?.toList()
            ?: emptyList()
    val recentEmojis: MutableList<String> = ArrayList()
    for (storage in storageList) {
        storage.emoji?.let { recentEmojis.add(it) }
    }
    return recentEmojis
}
