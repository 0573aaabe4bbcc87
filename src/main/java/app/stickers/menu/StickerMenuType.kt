/*
 * Kinds of sticker menu entry, one for each StickerMenuItem variant.
 */
package app.stickers.menu

enum class StickerMenuType {
    STICKERS_PACK,
    TEMPLATE_CATEGORY,
    USERS_APP
}
