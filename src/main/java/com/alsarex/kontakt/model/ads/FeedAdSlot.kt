package com.alsarex.kontakt.model.ads

/**
 * Слот рекламы в ленте.
 */
sealed interface FeedAdSlot
