/*
 * Holds sticker packs by id, plus an ordered list of ids. The getters return the live collections,
 * so callers change the cache directly.
 */
package app.data

import com.alsarex.kontakt.model.KStickersPack

object StickerCache {
    private val stickerPacks = HashMap<Int, KStickersPack>()
    private val stickerOrder = ArrayList<Int>()

    fun getStickerPacks(): HashMap<Int, KStickersPack> = stickerPacks

    fun getStickerOrder(): ArrayList<Int> = stickerOrder
}
