/*
 * Event object carrying a single TemplateCategory as its only payload.
 */
package com.alsarex.kontakt.events

import com.alsarex.kontakt.model.TemplateCategory

class BuyTemplatesCategoryEvent (val category: TemplateCategory)
