/*
 * Carries one outgoing message's data; the batch sender turns each non-empty text field into a
 * messages.send argument.
 */
package com.alsarex.kontakt.vk.api.requests.messages

data class VKMessageInfo(val myId: Int,
                         val randomId: Int,
                         val peerId: Long,
                         val message: String?,
                         val attachmentsString: String?,
                         val forwardedMessages: String? = null)
