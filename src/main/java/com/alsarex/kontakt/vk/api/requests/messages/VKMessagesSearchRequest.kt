package com.alsarex.kontakt.vk.api.requests.messages

import android.content.Context
import com.alsarex.kontakt.vk.api.model.messages.KSearchMessagesResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Returns a list of the current user's personal messages that match search criteria.
 * @param q search query string, e.g. Hello!
 * @param date human-readable message date in formats DD.MM.YYYY, DD.MM or DD
 * @param preview_length number of characters to limit message length
 * @param offset a shift required for the sample
 * @param count maximum number of search results to return
 */
class VKMessagesSearchRequest(val weakContext: WeakReference<Context>, val myId: Int, q: String?, peer_id: Long? = null, date: String? = null, preview_length: Int = 0, offset: Int = 0, count: Int, extended: Boolean, fields: String?, group_id: Int = 0
) : VKRequest<KSearchMessagesResponse>("messages.search") {

    init {
        if(!q.isNullOrEmpty())
            addParam("q", q)
        if(peer_id != null)
            addParam("peer_id", peer_id)
        if(!date.isNullOrEmpty())
            addParam("date", date)
        // A preview_length of 0 or below leaves the parameter out.
        if(preview_length > 0)
            addParam("preview_length", preview_length)
        // offset and count are always sent, even when offset is at its default of 0.
        addParam("offset", offset)
        addParam("count", count)
        addParam("extended", if (extended) 1 else 0)
        if(!fields.isNullOrEmpty())
            addParam("fields", fields)

        if(group_id != 0)
            addParam("group_id", group_id)
    }

    override fun parse(r: JSONObject): KSearchMessagesResponse {
        // get() returns null once the Context has been collected, and the response is then built
        // with a null Context.
        return KSearchMessagesResponse(weakContext.get(), myId, r)
    }
}
