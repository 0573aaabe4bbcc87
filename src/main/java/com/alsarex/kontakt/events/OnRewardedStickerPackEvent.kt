/*
 * Event object carrying a single non-null KStickersPack as its payload.
 */
package com.alsarex.kontakt.events

import com.alsarex.kontakt.model.KStickersPack

class OnRewardedStickerPackEvent (val pack: KStickersPack)
