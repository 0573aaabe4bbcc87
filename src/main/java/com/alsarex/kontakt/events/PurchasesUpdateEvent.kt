/*
 * Event whose only payload is an integer type, passed through unchecked.
 */
package com.alsarex.kontakt.events

class PurchasesUpdateEvent (val type: Int)
