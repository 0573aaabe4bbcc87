package com.alsarex.kontakt.vk.api.requests.market

import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

/**
 * Получить список комментариев к товару.
 * ПАРАМЕТРЫ
 * owner_id	идентификатор владельца товара (owner_id товара, если это сообщество, то спереди знак '-').	(Integer)	Да	-
 * item_id	идентификатор товара.	(Integer)	Да	-
 * need_likes	1 — возвращать данные об отметках "Мне нравится" к каждому комментарию.	(Integer)	Нет	0
 * start_comment_id	идентификатор комментария, начиная с которого нужно вернуть список комментариев.	(Integer)	Нет	-
 * offset	смещение, необходимое, чтобы выбрать определённое подмножество комментариев.	(Integer)	Нет	0
 * count	количество комментариев, которое необходимо получить (но не более 100).	(Integer)	Нет	100
 * sort	сортировка комментариев
                "asc" — от старых к новым,
                "desc" — от новых к старым.	(String)	Нет	asc
 * fields	список дополнительных полей профилей, которые необходимо вернуть. Доступные значения: photo_50, photo_100. Подробнее:
параметр fields (доступные значения: sex, bdate, city, country, photo_50, photo_100, photo_200_orig, photo_200, photo_400_orig,
photo_max, photo_max_orig, online, domain, has_mobile, contacts, connections, site, education, universities, schools,
can_post, can_see_all_posts, can_see_audio, can_write_private_message, status, last_seen, relation, relatives, counters,
screen_name, maiden_name, timezone, occupation)	(String)	Нет	-
 * extended	1 — возвращать в поле profiles развернутый ответ с полями из документации к users.get.	(Integer)	Нет	0
 * sort_by_likes	укажите 1, чтобы комментарии выводились в порядке: сначала комментарии от сообщества, потом ответы на них, отсортированные по количеству отметок "Нравится".	(Integer)	Нет	-
 */
open class VKMarketGetCommentsRequest(ownerId: Int,
                                 itemId: Int,
                                 count : Int,
                                 needLikes: Boolean = true,
                                 startCommentId: Int? = null,
                                 offset: Int = 0,
                                 sort: String = "desc",
                                 extended: Boolean = true,
                                 fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
                                 ) :
    VKRequest<VKApiGetCommentsResponse>("market.getComments") {

    /**
     * Zero ownerId leaves owner_id out.
     */
    init {
        if (ownerId != 0)
            addParam("owner_id", ownerId)

        addParam("item_id", itemId)
        // need_likes and extended are always sent, as 1 or 0, and both default to true.
        addParam("need_likes", if (needLikes) 1 else 0)

        // Only null skips start_comment_id; 0 is still sent.
        if (startCommentId != null)
            addParam("start_comment_id", startCommentId)

        // offset and count are passed as given, with no range check here.
        addParam("offset", offset)
        addParam("count", count)

        // sort defaults to "desc" here, newest first, while the list above gives "asc" when
        // omitted. The value is always sent.
        addParam("sort", sort)

        addParam("extended", if (extended) 1 else 0)

        // fields is sent whenever it is non-empty, even with extended false. The default asks for
        // the profile fields named in the string.
        if (!fields.isNullOrEmpty())
            addParam("fields", fields)
    }

    override fun parse(r: JSONObject): VKApiGetCommentsResponse {
        return VKApiGetCommentsResponse(r)
    }
}
