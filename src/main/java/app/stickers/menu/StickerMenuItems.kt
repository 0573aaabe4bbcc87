/*
 * Maps each StickerMenuItem variant to its StickerMenuType; the sealed when needs no else branch.
 */
package app.stickers.menu

fun StickerMenuItem.toMenuType(): StickerMenuType = when (this) {
    is StickerMenuItem.PackItem -> StickerMenuType.STICKERS_PACK
    is StickerMenuItem.CategoryItem -> StickerMenuType.TEMPLATE_CATEGORY
    StickerMenuItem.UsersAppItem -> StickerMenuType.USERS_APP
}
