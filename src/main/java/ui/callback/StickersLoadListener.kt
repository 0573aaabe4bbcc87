package ui.callback

import com.alsarex.kontakt.model.KStickersPack
import com.vk.sdk.api.model.VKList

/**
 * Receives the loaded sticker packs at once as a single VKList.
 */
interface StickersLoadListener {

    /**
     * Возвращает загруженные стикеры после загрузки
     * @param stickers загруженные стикеры
     */

    fun onStickersLoaded(stickers: VKList<KStickersPack>)
}
