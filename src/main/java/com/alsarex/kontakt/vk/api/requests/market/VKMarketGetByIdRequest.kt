package com.alsarex.kontakt.vk.api.requests.market

import com.alsarex.kontakt.vk.api.model.VKApiProductGetResponse
import com.vk.api.sdk.VKApiManager
import com.vk.api.sdk.VKMethodCall
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

/**
 * Получить информацию по товарам.
 * ПАРАМЕТРЫ
 * item_ids перечисление идентификаторов товаров, информацию о которых нужно получить, разделенных запятой (идентификаторы владельцев товаров, если это сообщество, - через знак чёрточка. Например, id сообщества -1, тогда itemid будет 100 -1_100 соответственно).
 * Максимальное количество: 100 элементов	(String)
 * Да	-
 * extended	определяет, нужно ли возвращать расширенную информацию о товаре. Если параметр определен, то метод возвращает дополнительные поля likes, comments, views.	(Flag)	Нет	-
 * ОБЩИЕ ПАРАМЕТРЫ
 * lang	Язык ответов. Можно указать 0 (русский), 1 (украинский), 2 (белорусский), 3 (английский), 169 (испанский). Подробнее
 * о поддерживаемых языках (Positive integer)	Нет	-
 * https_required	1 — использовать HTTPS, 0 — не использовать. Подробнее
 * (Positive integer)	Нет	-
 */
class VKMarketGetByIdRequest(itemIds: List<String>, extended: Boolean = true) :
    VKRequest<VKApiProductGetResponse>("market.getById") {

    companion object {
        private const val VK_API_VERSION = "5.120"
    }

    init {
        // IDs are joined with commas, e.g. listOf("-1_100", "-1_101") gives "-1_100,-1_101". An
        // empty list sends an empty string.
        addParam("item_ids", itemIds.joinToString(","))
        // extended defaults to true and is always sent, as 1 or 0.
        addParam("extended", if (extended) 1 else 0)
    }

    override fun parse(r: JSONObject): VKApiProductGetResponse {
        return VKApiProductGetResponse(r)
    }

    /**
     * Fills in lang, device_id and v itself and builds the call with VK_API_VERSION, so this
     * request always goes out as 5.120.
     */
    override fun onExecute(manager: VKApiManager): VKApiProductGetResponse {
        val apiConfig = manager.config
        params["lang"] = apiConfig.lang

        params["device_id"] = apiConfig.deviceId.value

        params["v"] = VK_API_VERSION

        val call = VKMethodCall.Builder()
            .args(params)
            .method(method)
            .version(VK_API_VERSION)
            .build()

        return manager.execute(call, this)
    }
}
