/*
 * Declares an empty class whose instances carry no data at all.
 */
package com.alsarex.kontakt.events

class UpdateRecentStickersEvent
