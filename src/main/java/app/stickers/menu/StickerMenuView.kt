/*
 * A sticker menu shown on an Activity; its events listener may be null.
 */
package app.stickers.menu

import android.app.Activity

interface StickerMenuView {
    fun setListener(listener: StickerMenuEvents?)
    fun show(activity: Activity)
}
