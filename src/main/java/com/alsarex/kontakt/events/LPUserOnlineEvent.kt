/*
 * Event wrapper holding one LongPollUpdate, passed along unchanged as payload.
 */
package com.alsarex.kontakt.events

import com.alsarex.kontakt.model.LongPollUpdate

class LPUserOnlineEvent (val update: LongPollUpdate)
