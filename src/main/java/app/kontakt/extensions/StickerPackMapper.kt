/*
 * Converts sticker packs between the Realm entities RKStickerPack and RKSticker and the
 * KStickersPack model. copyToRealmPack writes a pack and its stickers into Realm, reusing sticker
 * rows keyed by user, pack and sticker id. toStickersPack reads a stored pack back and derives its
 * id range and icon addresses. Writes go through the passed Realm and need an open write
 * transaction.
 */
package app.kontakt.extensions

import api.APIManager
import com.alsarex.kontakt.database.vo.RKSticker
import com.alsarex.kontakt.database.vo.RKStickerPack
import com.alsarex.kontakt.model.KSticker
import com.alsarex.kontakt.model.KStickersPack
import com.vk.sdk.api.model.VKList
import io.realm.Realm
import io.realm.RealmList

object StickerPackMapper {

    /**
     * For an existing row only hasAnimation is refreshed, so id, packId and isAllowed keep their
     * stored values. A new row gets every field.
     */
    private fun toRealmSticker(realm: Realm, sticker: KSticker): RKSticker {
        val stickerKey = buildTripleIdKey(APIManager.getUserId(), sticker.packId, sticker.stickerId)
        val existingSticker = realm.where(RKSticker::class.java)
            .equalTo("uniqueId", stickerKey)
            .findFirst()
        if (existingSticker != null) {
            existingSticker.hasAnimation = !sticker.animationUrl.isNullOrEmpty()
            return existingSticker
        }
        val rSticker = realm.createObject(RKSticker::class.java, stickerKey)
        rSticker.id = sticker.stickerId
        rSticker.packId = sticker.packId
        rSticker.userId = APIManager.getUserId()
        rSticker.isAllowed = sticker.isAllowed
        rSticker.hasAnimation = !sticker.animationUrl.isNullOrEmpty()
        return rSticker
    }

    fun toStickersPack(rPack: RKStickerPack): KStickersPack {
        val stickersPack = KStickersPack()

        stickersPack.packId = rPack.id
        stickersPack.title = rPack.title
        stickersPack.author = rPack.author
        stickersPack.descriptionString = rPack.description
        stickersPack.purchased = rPack.isPurchased
        stickersPack.active = rPack.isActive
        // These two flags are always set to true for packs read from Realm.
        stickersPack.isFeatured = true
        stickersPack.isVk = true

        val array = rPack.stickers
        val stickerArray = array.map { sticker ->
            KSticker(sticker.id, rPack.id, true, sticker.hasAnimation).apply {
                isAllowed = sticker.isAllowed
            }
        }

        // first() and last() need at least one sticker. The end id is one past the last sticker,
        // so stickers 100 to 147 give start 100 and end 148.
        val stickerStartId = stickerArray.first().stickerId
        val stickerEndId = stickerArray.last().stickerId + 1
        stickersPack.stickerStartId = stickerStartId
        stickersPack.stickerEndId = stickerEndId

        // All three image addresses come from the first sticker id and differ only in the size
        // suffix: 64, 128 or 512.
        val fileObject = "1-$stickerStartId"
        stickersPack.iconUri = "https://vk.com/sticker/$fileObject-64"
        stickersPack.largeIconUri = "https://vk.com/sticker/$fileObject-128"
        stickersPack.bannerUri = "https://vk.com/sticker/$fileObject-512"

        stickersPack.stickersArray = VKList(stickerArray)

        return stickersPack
    }

    fun copyToRealmPack(realm: Realm, rPack: RKStickerPack, pack: KStickersPack) {
        rPack.id = pack.packId
        rPack.userId = APIManager.getUserId()
        rPack.title = pack.title ?: ""
        rPack.description = pack.descriptionString ?: ""
        rPack.author = pack.author ?: ""
        rPack.isPurchased = pack.purchased
        rPack.isActive = pack.active

        // The list is rebuilt from scratch, so stickers missing from the new pack are unlinked
        // from rPack but their rows are not deleted.
        val stickers = RealmList<RKSticker>()
        for (st in pack.stickersArray) {
            stickers.add(toRealmSticker(realm, st))
        }

        rPack.stickers = stickers
    }

}
