/*
 * Event whose only payload is the boolean isTurnOn flag.
 */
package com.alsarex.kontakt.events

class IncognitoChanged (val isTurnOn: Boolean)
