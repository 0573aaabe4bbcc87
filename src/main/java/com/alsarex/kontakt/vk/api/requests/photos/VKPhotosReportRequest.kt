package com.alsarex.kontakt.vk.api.requests.photos

import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

/**
 * @property ownerId required Id of the user or community that owns the photo.
 * @property photoId required ID of the photo about which a complaint is being filed.
 * @property reason required Reason for the complaint.
 */
open class VKPhotosReportRequest(ownerId: Int, photoId: Int, reason: Int): VKRequest<JSONObject>("photos.report") {
    init {
        // All three values are always sent, with no range check on reason.
        addParam("owner_id", ownerId)
        addParam("photo_id", photoId)
        addParam("reason", reason)
    }
    /**
     * Returns the raw response object unchanged.
     */
    override fun parse(r: JSONObject) = r
}
