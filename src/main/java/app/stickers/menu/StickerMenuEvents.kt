/*
 * Callbacks a sticker menu fires on show, selection, dismissal and back.
 */
package app.stickers.menu

import ads.model.AdError2

interface StickerMenuEvents {
    fun onShow()
    fun onPackSelected(error: AdError2)
    fun onDismiss()
    fun onBack()
}
