package com.alsarex.kontakt.fragment

import app.sticker.repo.StickersRepo
import api.APIManager
import org.greenrobot.eventbus.EventBus
import com.alsarex.kontakt.events.UpdateRecentStickersEvent
import com.alsarex.kontakt.model.KSticker

/**
 * После успешной отправки стикера. Шаги:
 *
 * 1. Сохраняем sticker в "recently-used" репо
 * 2. Постим [UpdateRecentStickersEvent] в [EventBus].
 */
internal class StickerSendCoroutine(
    private val sticker: KSticker,
) {
    /**
     * The sticker is saved first and the event is posted after, so listeners hear only after the
     * save call returns.
     */
    suspend fun run() {
        StickersRepo().saveRecentSticker(sticker, APIManager.getUserId())
        EventBus.getDefault().post(UpdateRecentStickersEvent())
    }
}
