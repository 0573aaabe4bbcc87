/*
 * Accepts an AdError2 through setPack and a StickerMenuView through setCallback.
 */
package app.stickers.menu

import ads.model.AdError2

interface StickerMenuHost {
    fun setPack(error: AdError2)
    fun setCallback(callback: StickerMenuView)
}
