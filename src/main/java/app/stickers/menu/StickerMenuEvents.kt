package app.stickers.menu

import ads.model.AdError2

interface StickerMenuEvents {
    fun onShow()
    fun onError(error: AdError2?)
    fun onDismiss()
    fun onBack()
}
