/*
 * Keeps a per-user list of recently used stickers in Realm as semicolon-joined strings.
 * getRecentStickers decodes the stored list into KSticker objects, and saveRecentSticker moves an
 * existing entry to the front or inserts a new one there. saveRecentSticker creates and changes
 * Realm objects, so it must run inside a write transaction.
 */
package app.kontakt.extensions

import com.alsarex.kontakt.database.UserRecentStickersStorage
import com.alsarex.kontakt.model.KSticker
import com.vk.sdk.api.model.VKList
import io.realm.Realm
import io.realm.RealmList

/**
 * Returns an empty VKList when the user has no storage row; otherwise it decodes each entry in
 * stored order.
 */
fun Realm.getRecentStickers(userId: Int): VKList<KSticker> {
    val storage: UserRecentStickersStorage = where(UserRecentStickersStorage::class.java)
        .equalTo("userId", userId)
        .findFirst()
        ?: return VKList()
    val stickers = storage.stickers
    val kStickers: MutableList<KSticker> = ArrayList(stickers.size)
    for (s in stickers) {
        kStickers.add(decodeSticker(s))
    }
    return VKList(kStickers)
}

// Stored format: "isVk;stickerId;packId;animated", flags as 1 or 0
private fun encodeSticker(sticker: KSticker): String {
    return (if (sticker.isVk) 1 else 0).toString() + ";" +
            sticker.stickerId + ";" +
            sticker.packId + ";" +
            (if (sticker.animationUrl.isNullOrEmpty()) 0 else 1)
}

/**
 * An entry without a fourth field decodes as not animated. For example, "1;5;2" gives isVk true,
 * stickerId 5, packId 2 and animated false.
 */
private fun decodeSticker(s: String): KSticker {
    val splitMessage = s.split(";")
    val isVk = splitMessage[0].toInt() == 1
    val stickerId = splitMessage[1].toInt()
    val packId = splitMessage[2].toInt()
    val animated = splitMessage.size > 3 && splitMessage[3].toInt() == 1
    return KSticker(stickerId, packId, isVk, animated)
}

fun Realm.saveRecentSticker(sticker: KSticker, userId: Int) {
    val storage: UserRecentStickersStorage? = where(UserRecentStickersStorage::class.java)
        .equalTo("userId", userId)
        .findFirst()
    if (storage != null) {
        val recentStickers = storage.stickers
        var index = -1
        var i = 0
        // Finds the first entry that matches on the isVk flag, the id and the pack id. The
        // animated flag is not compared, so an entry differing only in animation counts as the
        // same sticker.
        val s: Iterator<String> = recentStickers.iterator()
        while (s.hasNext()) {
            val s1 = s.next()
            val splitMessage = s1.split(";")
            val isVk = splitMessage[0].toInt() == 1
            val stickerId = splitMessage[1].toInt()
            val packId = splitMessage[2].toInt()
            if (sticker.isVk == isVk && sticker.id == stickerId && sticker.packId == packId) {
                index = i
                break
            }
            i++
        }
        // Move the sticker to the front and keep at most 20 entries
        if (index != -1) recentStickers.removeAt(index)
        recentStickers.add(0, encodeSticker(sticker))
        while (recentStickers.size > 20) {
            recentStickers.removeLast()
        }
    } else {
        // With no row yet, one is created with userId as its primary key value, and its list holds
        // just this sticker.
        val newStorage: UserRecentStickersStorage = createObject(
            UserRecentStickersStorage::class.java,
            userId
        )
        newStorage.stickers = RealmList()
        newStorage.stickers.add(encodeSticker(sticker))
    }
}
