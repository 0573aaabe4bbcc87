package com.alsarex.kontakt.model

/**
 * Data structure with information about a sticker to suggest.
 *
 * @param id sticker ID.
 * @param packId sticker pack ID.
 * @param isVk whether the sticker comes from a VK sticker pack.
 * @param imageUrl link to the sticker image
 * @param animationUrl link to the sticker animation
 */
class SuggestStickerInfo(
        var id: Int = 0,
        var packId: Int = 0,
        var isVk: Boolean = true,
        var imageUrl: String = "",
        var animationUrl: String = ""
) {
    /**
     * The fourth KSticker argument is true only when animationUrl is non-empty; imageUrl is not
     * passed on.
     */
    fun toKSticker() = KSticker(id, packId, isVk, animationUrl.isNotEmpty())
}
