/*
 * Builds a search.getHints request from a query, paging and filter options, and turns the JSON
 * reply into a list of owners. The init block fills in the request parameters. parse wraps the
 * reply in VKApiGlobalSearchResponse, then keeps only "profile" or "group" items that carry the
 * matching nested object, each paired with its description.
 */
package app.net.search

import com.alsarex.kontakt.model.DescriptionGroup
import com.alsarex.kontakt.model.DescriptionUser
import com.alsarex.kontakt.vk.api.model.VKApiGlobalSearchResponse
import com.vk.api.sdk.requests.VKRequest
import com.vk.sdk.api.model.VKApiOwner
import org.json.JSONException
import org.json.JSONObject

open class SearchHintsRequest(q: String?, offset: Int, limit: Int, filters: String?, fields: String?, searchGlobal: Boolean) : VKRequest<List<VKApiOwner>>("search.getHints") {
	
	init {
		// A null query is sent as an empty string, and surrounding whitespace is trimmed.
		val query = q?.trim() ?: ""
		addParam("q", query)
		addParam("offset", offset)
		addParam("limit", limit)
		// filters and fields are left out entirely when they are null or empty.
		if (!filters.isNullOrEmpty())
			addParam("filters", filters)
		if (!fields.isNullOrEmpty())
			addParam("fields", fields)
		addParam("search_global", if (searchGlobal) 1 else 0)
	}
	
	@Throws(JSONException::class)
	override fun parse(r: JSONObject): List<VKApiOwner> {
		val response = VKApiGlobalSearchResponse(r)
		val items = response.items
		val result = ArrayList<VKApiOwner>()
		// Items with no type, an unknown type, or a type without its nested object are dropped
		// silently, so the list can be shorter than the reply.
		for (item in items) {
			if (item.fields.has("type")) {
				val type = item.fields.optString("type")
				if (type == "profile") {
					if (item.fields.has("profile")) {
						val user = item.fields.getJSONObject("profile")
						val description = item.fields.optString("description")
						result.add(DescriptionUser(user, description))
					}
				}else if (type == "group") {
					if (item.fields.has("group")) {
						val group = item.fields.getJSONObject("group")
						val description = item.fields.optString("description")
						result.add(DescriptionGroup(group, description))
					}
				}
			}
		}
		return result
	}
}
