/*
 * Builds an account.saveProfileInfo call from optional profile fields, adding only the ones the
 * caller supplied, and wraps the full reply in VKApiSaveProfileInfoResponse. Text fields pass
 * through a local capitalize step before they are added.
 */
package com.alsarex.kontakt.vk.api.requests.account

import com.alsarex.kontakt.vk.api.model.VKApiSaveProfileInfoResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

open class VKAccountSaveProfileInfoRequest(
        firstName: String? = null,
        lastName: String? = null,
        maidenName: String? = null,
        screenName: String? = null,
        cancelRequestId: Int? = null,
        sex: Int? = null,
        relation: Int? = null,
        relationPartnerId: Int? = null,
        bdate: String? = null,
        bdateVisibility: Int? = null,
        homeTown: String? = null,
        countryId: Int? = null,
        cityId: Int? = null,
        status: String? = null
) : VKRequest<VKApiSaveProfileInfoResponse>("account.saveProfileInfo") {

    init {
        // Names and screen name are skipped when null or empty, so an empty string is never sent
        // for them. home_town and status are skipped only when null, so an empty value still goes
        // out.
        if (!firstName.isNullOrEmpty())
            addParam("first_name", capitalize(firstName))
        if (!lastName.isNullOrEmpty())
            addParam("last_name", capitalize(lastName))
        if (!maidenName.isNullOrEmpty())
            addParam("maiden_name", capitalize(maidenName))
        if (!screenName.isNullOrEmpty())
            addParam("screen_name", capitalize(screenName))
        if (cancelRequestId != null)
            addParam("cancel_request_id", cancelRequestId)
        if (sex != null)
            addParam("sex", sex)
        if (relation != null)
            addParam("relation", relation)
        if (relationPartnerId != null)
            addParam("relation_partner_id", relationPartnerId)
        // bdate is sent exactly as given, without capitalizing.
        if (bdate != null)
            addParam("bdate", bdate)
        if (bdateVisibility != null)
            addParam("bdate_visibility", bdateVisibility)
        if (homeTown != null)
            addParam("home_town", capitalize(homeTown))
        // The ids go as text: an Int param of 0 is dropped, and 0 is what clears them.
        if (countryId != null)
            addParam("country_id", countryId.toString())
        if (cityId != null)
            addParam("city_id", cityId.toString())
        if (status != null)
            addParam("status", capitalize(status))
    }

    /**
     * Upper-cases the first character and leaves the rest untouched. For example, "anna" becomes
     * "Anna" and "mcQueen" becomes "McQueen", while empty input is returned as is.
     */
    private fun capitalize(str: String): String =
            if (str.isEmpty()) str else {
                str[0].uppercaseChar() + str.substring(1)
            }

    override fun parse(r: JSONObject): VKApiSaveProfileInfoResponse {
        return VKApiSaveProfileInfoResponse(r)
    }

}
