package app.stickers.menu

import ads.model.AdError2

interface StickerMenuHost {
    fun onError(error: AdError2?)
    fun setCallback(callback: StickerMenuView?)
}
