package com.alsarex.kontakt.vk.api.requests.video

import com.alsarex.kontakt.vk.api.model.VKApiExtendedVideosResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

//video.search - получить расширенный список видеозаписей по результатам поиска
//q - запрос поиска
//sort - сортировка результатов
//hd - искать ли видеозаписи только в формате HD
//adult - включать ли в результаты поиска горнографические видеозаписи
//filters - фильтры, которые нужно применить к результатам поиска
//search_own - искать ли видеозаписи только во вкладке "Мои видеозаписи"
//offset - смещение необходимое для выборки определенного подмножества
//count - количество возвращаемых видеозаписей
//longer - минимальная продолжительность видеозаписи в секундах
//shorter - максимальная продолжительность видеозаписи в секундах
//extended - нужно ли возвращать расширенную информацию
class VKVideoSearchRequest(q: String? = null,
                           sort: Int? = null,
                           hd: Int = 0,
                           adult: Int = 0,
                           filters: String? = null,
                           search_own: Int = 0,
                           offset: Int,
                           count: Int,
                           longer: Long? = null,
                           shorter: Long? = null,
                           extended: Boolean) : VKRequest<VKApiExtendedVideosResponse>("video.search") {
    init {
        // A null or empty q is omitted, so a search without a query sends no q at all.
        if (!q.isNullOrEmpty()) addParam("q", q)
        if (sort != null) addParam("sort", sort)
        // hd, adult and search_own are always sent, defaulting to 0.
        addParam("hd", hd)
        addParam("adult", adult)
        if (!filters.isNullOrEmpty()) addParam("filters", filters)
        addParam("search_own", search_own)
        // offset and count have no defaults and are always sent.
        addParam("offset", offset)
        addParam("count", count)
        // longer and shorter are durations in seconds, and null leaves that bound out, e.g.
        // longer=60 with shorter=300 limits results to one to five minutes.
        if (longer != null) addParam("longer", longer)
        if (shorter != null) addParam("shorter", shorter)
        // extended is always sent as 1 or 0.
        addParam("extended", if (extended) 1 else 0)
    }

    override fun parse(r: JSONObject): VKApiExtendedVideosResponse {
        return VKApiExtendedVideosResponse(r)
    }
}
