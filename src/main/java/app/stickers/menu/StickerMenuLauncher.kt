/*
 * Starts a sticker menu in a Context with the given host and events.
 */
package app.stickers.menu

import android.content.Context

interface StickerMenuLauncher {
    fun launch(context: Context, host: StickerMenuHost, events: StickerMenuEvents)
}
