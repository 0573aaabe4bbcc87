package app.chat

import api.APIManager
import app.sticker.repo.StickersRepo
import com.alsarex.kontakt.events.UpdateRecentStickersEvent
import com.alsarex.kontakt.model.KSticker
import org.greenrobot.eventbus.EventBus

/**
 * Stores the sticker as recently used and notifies listeners
 */
internal suspend fun ChatFragment.sendSticker(sticker: KSticker) {
    StickersRepo().saveRecentSticker(sticker, APIManager.getUserId())
    // Posted after the save returns, so listeners reload an already updated recent list.
    EventBus.getDefault().post(UpdateRecentStickersEvent())
}
