/*
 * Event with no fields; its type alone serves as the signal.
 */
package com.alsarex.kontakt.events

class OnClosedRewardEvent
