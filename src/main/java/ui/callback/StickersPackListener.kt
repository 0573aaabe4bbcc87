package ui.callback

import android.view.View
import com.alsarex.kontakt.model.KStickersPack

/**
 * Receives the tapped sticker pack together with its view.
 */
fun interface StickersPackListener {

    /**
     * Вызывает событие при нажатии на пак стикеров.
     */

    fun onStickersPackClick(view: View, pack: KStickersPack)
}
