/*
 * Holds account counters, a message count and update time in memory; clear resets all three.
 */
package app.data

import com.alsarex.kontakt.vk.api.model.VKApiAccountCountersResponse

object AccountCountersCache {
    var lastUpdateTime: Long = -1
    var accountCounters: VKApiAccountCountersResponse? = null
    var messagesCount: Int? = null

    fun clear() {
        lastUpdateTime = -1
        accountCounters = null
        messagesCount = null
    }
}
