/*
 * Menu entries: a sticker pack, a template category, or the single UsersAppItem object; toMenuType
 * maps each to a StickerMenuType.
 */
package app.stickers.menu

import com.alsarex.kontakt.model.KStickersPack
import com.alsarex.kontakt.model.TemplateCategory

sealed interface StickerMenuItem {
    class PackItem(
        val pack: KStickersPack
    ) : StickerMenuItem

    class CategoryItem(
        val temp: TemplateCategory
    ) : StickerMenuItem

    object UsersAppItem : StickerMenuItem
}
