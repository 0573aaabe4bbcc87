/*
 * Event whose pack and category both default to null, either may be absent.
 */
package com.alsarex.kontakt.events

import com.alsarex.kontakt.model.KStickersPack
import com.alsarex.kontakt.model.TemplateCategory

class OnRewardedEvent (val pack: KStickersPack? = null, val category: TemplateCategory? = null)
