/*
 * Builds a users.search call from a query, paging values and many optional filters. The init block
 * sends only the filters that carry a value. Parse passes the whole JSON reply to
 * VKApiGetListUsersResponse. Because the class is open, subclasses can reuse this parameter
 * mapping.
 */
package com.alsarex.kontakt.vk.api.requests.users

import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKUsersSearchRequest(
    query: String?,
    sort: Int? = null,
    offset: Int,
    count: Int,
    fields: String?,
    city: Int? = null,
    country: Int? = null,
    hometown: String? = null,
    university_country: Int? = null,
    university: Int? = null,
    university_year: Int? = null,
    university_faculty: Int? = null,
    university_chair: Int? = null,
    sex: Int? = null,
    status: Int? = null,
    age_from: Int? = null,
    age_to: Int? = null,
    birth_day: Int? = null,
    birth_month: Int? = null,
    birth_year: Int? = null,
    online: Int? = null,
    school_country: Int? = null,
    school_city: Int? = null,
    school_class: Int? = null,
    school: Int? = null,
    school_year: Int? = null,
    extra_filter: Int? = null,
    religion: String? = null,
    company: String? = null,
    position: String? = null,
    extra_text: String? = null,
    group_id: Int? = null,
    from_list: String? = null
) : VKRequest<VKApiGetListUsersResponse>("users.search") {
    /**
     * The reply is not inspected here. Everything, including any missing keys, is left to
     * VKApiGetListUsersResponse.
     */
    override fun parse(r: JSONObject): VKApiGetListUsersResponse {
        return VKApiGetListUsersResponse(r)
    }

    init {
        // A null or empty query sends no q parameter, so the search runs on filters alone.
        if (!query.isNullOrEmpty()) addParam("q", query)
        if (sort != null) addParam("sort", sort)
        // Offset and count are the only values that are always sent, whatever the filters are.
        addParam("offset", offset)
        addParam("count", count)
        if (!fields.isNullOrEmpty()) addParam("fields", fields)
        // For Int filters only null means "not set". A value of 0 is still sent, so city = 0 adds
        // city=0 to the request.
        if (city != null) addParam("city", city)
        if (country != null) addParam("country", country)
        // String filters are skipped when null or empty, unlike the Int filters above.
        if (!hometown.isNullOrEmpty()) addParam("hometown", hometown)
        if (university_country != null) addParam("university_country", university_country)
        if (university != null) addParam("university", university)
        if (university_year != null) addParam("university_year", university_year)
        if (university_faculty != null) addParam("university_faculty", university_faculty)
        if (university_chair != null) addParam("university_chair", university_chair)
        if (sex != null) addParam("sex", sex)
        if (status != null) addParam("status", status)
        if (age_from != null) addParam("age_from", age_from)
        if (age_to != null) addParam("age_to", age_to)
        if (birth_day != null) addParam("birth_day", birth_day)
        if (birth_month != null) addParam("birth_month", birth_month)
        if (birth_year != null) addParam("birth_year", birth_year)
        if (online != null) addParam("online", online)
        if (school_country != null) addParam("school_country", school_country)
        if (school_city != null) addParam("school_city", school_city)
        if (school_class != null) addParam("school_class", school_class)
        if (school != null) addParam("school", school)
        if (school_year != null) addParam("school_year", school_year)
        // extra_filter is sent as given whenever it is non-null, with no range check.
        if (extra_filter != null) addParam("extra_filter", extra_filter)
        if (!religion.isNullOrEmpty()) addParam("religion", religion)
        if (!company.isNullOrEmpty()) addParam("company", company)
        if (!position.isNullOrEmpty()) addParam("position", position)
        if (!extra_text.isNullOrEmpty()) addParam("extra_text", extra_text)
        if (group_id != null) addParam("group_id", group_id)
        // from_list is sent as the single string it arrives as, with no splitting or joining.
        if (!from_list.isNullOrEmpty()) addParam("from_list", from_list)
    }
}
