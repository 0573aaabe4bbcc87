package com.alsarex.kontakt.vk.api.requests.pages

import com.alsarex.kontakt.vk.api.model.VKApiPageResponse
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONObject

/**
 * Returns information about a wiki page.
 * @param ownerId Page owner ID(positive for user, negative for group)
 * @param pageId Wiki page ID
 * @param global
 *
 * Set this parameter to 1 to open a global wiki page in the requested community.
 * Need page_id or title parameter.
 * @param sitePreview
 *
 * Set this parameter to 1 to view the previews of attached files.
 * @param title Page title
 * @param needSource
 *
 * Set this parameter to 1 to return source codes.
 * @param needHtml
 *
 * Set this parameter to 1 to return HTML.
 */
class VKPagesGetRequest(ownerId: Int,
                        pageId: Int? = null,
                        global: Boolean = false,
                        sitePreview: Boolean = false,
                        title: String? = null,
                        needSource: Boolean = false,
                        needHtml: Boolean = false)
    : VKRequest<VKApiPageResponse>("pages.get") {
    init {
        // Per the KDoc, a positive ID means a user and a negative ID means a group.
        addParam("owner_id", ownerId)
        // The KDoc says the page needs either page_id or title.
        pageId?.let { addParam("page_id", it) }
        addParam("title", title)
        if (global) addParam("global", 1)
        if (sitePreview) addParam("site_preview", 1)
        if (needSource) addParam("need_source", 1)
        if (needHtml) addParam("need_html", 1)
    }

    /**
     * The whole response object goes to VKApiPageResponse, which reads the fields.
     */
    override fun parse(r: JSONObject): VKApiPageResponse = VKApiPageResponse(r)
}
