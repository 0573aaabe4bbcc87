/*
 * Saves a sticker to the current user's recent stickers, then posts an event so subscribers can
 * reload that list.
 */
package app.chat

import api.APIManager
import app.sticker.repo.StickersRepo
import org.greenrobot.eventbus.EventBus
import com.alsarex.kontakt.events.UpdateRecentStickersEvent
import com.alsarex.kontakt.model.KSticker

suspend fun recentStickersCoroutine(sticker: KSticker) {
    StickersRepo().saveRecentSticker(sticker, APIManager.getUserId())
    EventBus.getDefault().post(UpdateRecentStickersEvent())
}
