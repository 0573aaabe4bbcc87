/*
 * Reads sticker-pack data from the JSON array in an asset file. getPacks builds one pack per
 * entry, with its title and description taken from string arrays at the same index. getStickers
 * builds the sticker list for a single pack id. Each call opens and parses the file again.
 */
package app.stickers

import android.content.Context
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.KSticker
import com.alsarex.kontakt.model.KStickersPack
import com.vk.sdk.api.model.VKList
import java.io.InputStreamReader
import org.json.JSONArray

object StickerPackLoader {

    fun getPacks(context: Context): VKList<KStickersPack> {
        return loadPacks(context)
    }

    fun getStickers(context: Context, packId: Int): VKList<KSticker> {
        val stickers = VKList<KSticker>()
        val stickersPacksStream = context.assets.open("kstickers_packs.json")
        // use closes the reader, and with it the asset stream, after reading.
        val str = InputStreamReader(stickersPacksStream, "UTF-8").use { it.readText() }
        val packs = JSONArray(str)
        val packsSize = packs.length()
        for (index in 0 until packsSize) {
            val packJson = packs.getJSONObject(index)
            val requiredPackId = packJson.getInt("id")
            // Every entry with a matching id adds its stickers, so duplicate ids add them twice,
            // and an unknown id returns an empty list.
            if (requiredPackId == packId) {
                val stickersCount = packJson.getInt("stickers_count")
                for (i in 0 until stickersCount) {
                    // Sticker ids are 1-based: a stickers_count of 3 gives ids 1, 2 and 3.
                    stickers.add(KSticker(i + 1, packId, false))
                }
            }
        }
        return stickers
    }

    private fun loadPacks(context: Context): VKList<KStickersPack> {
        val stickersPacksStream = context.assets.open("kstickers_packs.json")
        val str = InputStreamReader(stickersPacksStream, "UTF-8").use { it.readText() }
        val packs = JSONArray(str)
        val list = VKList<KStickersPack>()
        for (index in 0 until packs.length()) {
            val packJson = packs.getJSONObject(index)
            val pack = KStickersPack(packJson)
            // Both arrays are indexed by position in the JSON, so each needs at least as many
            // entries as there are packs; a shorter one throws ArrayIndexOutOfBoundsException.
            val packTitle = context.resources.getStringArray(R.array.sticker_pack_titles)[index]
            val packDescription = context.resources.getStringArray(R.array.sticker_pack_descriptions)[index]
            pack.fillTranslatable(packTitle, packDescription)
            list.add(pack)
        }
        return list
    }
}
