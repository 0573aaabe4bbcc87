/*
 * Event object carrying a single non-null TemplateCategory as its payload.
 */
package com.alsarex.kontakt.events

import com.alsarex.kontakt.model.TemplateCategory

class OnRewardedCategoryEvent (val category: TemplateCategory)
