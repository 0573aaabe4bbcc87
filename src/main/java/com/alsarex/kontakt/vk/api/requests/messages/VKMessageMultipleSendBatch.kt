/*
 * Sends a list of messages with one messages.send call each, in list order, and collects all
 * replies into one flat list. onExecute loops over the capped prefix of messageInfos and runs the
 * local sendMessage for each entry. Each call goes through manager.execute with the manager's
 * configured API version. Its parser turns the reply into zero or more response items that are
 * appended to the result in input order.
 */
package com.alsarex.kontakt.vk.api.requests.messages

import com.alsarex.kontakt.vk.api.model.VKApiSendMessageResponse
import com.vk.api.sdk.VKApiManager
import com.vk.api.sdk.VKMethodCall
import com.vk.api.sdk.internal.ApiCommand

import org.json.JSONArray
import org.json.JSONObject

class VKMessageMultipleSendBatch(val messageInfos: List<VKMessageInfo>) : ApiCommand<List<VKApiSendMessageResponse>>() {
    companion object {
        /**
         * This caps the messages per batch: with 30 infos only indices 0 to 24 are sent, and the
         * last five are never sent.
         */
        private const val MAX_MESSAGES_COUNT = 25
    }

    override fun onExecute(manager: VKApiManager): List<VKApiSendMessageResponse> {
        fun sendMessage(messageInfo: VKMessageInfo):List<VKApiSendMessageResponse>{
            val call = VKMethodCall.Builder()
                    .method("messages.send")
                    .args("peer_id", messageInfo.peerId)
                    .args("random_id", messageInfo.randomId)
                    .version(manager.config.version)
            // Null or empty message, attachment and forward fields are left out of the call rather
            // than sent blank.
            if (!messageInfo.message.isNullOrEmpty()) call.args("message", messageInfo.message)
            if (!messageInfo.attachmentsString.isNullOrEmpty()) call.args("attachment", messageInfo.attachmentsString)
            if (!messageInfo.forwardedMessages.isNullOrEmpty()) call.args("forward_messages", messageInfo.forwardedMessages)
            // A single-peer send answers with the message id, which adds one item; a "response"
            // array adds one item for each of its entries.
            return manager.execute(call.build()) { data ->
                try {
                    val response = JSONObject(data).get("response")
                    val json = response as? JSONArray ?: JSONArray().put(response)
                    val list = ArrayList<VKApiSendMessageResponse>(json.length())
                    for (i in 0 until json.length()) {
                        list.add(VKApiSendMessageResponse())
                    }
                    list
                } catch (ex: Throwable) {
                    // Any parse failure, such as a reply with no response key, makes this message
                    // add nothing to the result instead of failing the whole batch.
                    listOf<VKApiSendMessageResponse>()
                }
            }
        }

        val result = ArrayList<VKApiSendMessageResponse>()
        // Only the first MAX_MESSAGES_COUNT messages are sent
        val count = Math.min(messageInfos.size, MAX_MESSAGES_COUNT)
        for(i in 0 until count ) {
            result.addAll(sendMessage(messageInfos[i]))
        }
        return result
    }
}
