/*
 * Groups four handlers for a sticker pack (click, long click, preview and install), each given the
 * view and the pack.
 */
package ui.callback

import android.view.View
import com.alsarex.kontakt.model.KStickersPack

interface StickersPackActions {
    fun onPackClick(view: View, pack: KStickersPack)
    fun onPackLongClick(view: View, pack: KStickersPack)
    fun onPackPreview(view: View, pack: KStickersPack)
    fun onPackInstall(view: View, pack: KStickersPack)
}
