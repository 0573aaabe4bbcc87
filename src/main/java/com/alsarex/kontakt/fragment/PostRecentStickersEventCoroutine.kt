/*
 * Saves a sticker as recent for the current user through a new StickersRepo, then posts
 * UpdateRecentStickersEvent so listeners reload.
 */
package com.alsarex.kontakt.fragment

import api.APIManager
import org.greenrobot.eventbus.EventBus
import com.alsarex.kontakt.events.UpdateRecentStickersEvent
import com.alsarex.kontakt.model.KSticker
import app.sticker.repo.StickersRepo

suspend fun postRecentStickersEvent(sticker: KSticker) {
    StickersRepo()
            .let {
                it.saveRecentSticker(sticker, APIManager.getUserId())
                // Posted only after saveRecentSticker has returned.
                EventBus.getDefault().post(UpdateRecentStickersEvent())
            }
}
