package app.res

import android.content.Context
import app.util.IntPair
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Mentions
import com.alsarex.kontakt.model.RangeMention
import com.alsarex.kontakt.vk.api.model.VKApiExtendedVideosResponse
import com.alsarex.kontakt.vk.api.requests.video.VKVideoGetRequest
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

object MentionsParser {
    private const val SHOW_MORE_MARKER = "#ShowMoreString#"

    private val mentionRegex by lazy { Regex("\\[(id|club|public|event)(\\d+)\\|([^\\]|]+)]") }

    fun initialize(context: Context) {
        mentionRegex
    }

    /**
     * "[id1|Name]" becomes "Name" with a "user" mention over it, "[club1|Name]" (also public and
     * event) a "group" one. The show-more marker stays in the text under a mention with an empty
     * type. Null when the text holds neither.
     */
    fun parse(text: String): Mentions? {
        val builder = StringBuilder()
        val mentions = ArrayList<RangeMention>()
        var last = 0
        for (match in mentionRegex.findAll(text)) {
            builder.append(text, last, match.range.first)
            val (kind, id, name) = match.destructured
            val start = builder.length
            builder.append(name)
            mentions.add(RangeMention(IntPair(start, builder.length), if (kind == "id") "user" else "group", id.toInt()))
            last = match.range.last + 1
        }
        builder.append(text, last, text.length)
        val markerStart = builder.indexOf(SHOW_MORE_MARKER)
        if (markerStart >= 0) {
            mentions.add(RangeMention(IntPair(markerStart, markerStart + SHOW_MORE_MARKER.length), "", 0))
        }
        return if (mentions.isEmpty()) null else Mentions(builder.toString(), mentions)
    }

    fun parseMentions(text: String?): Mentions? = if (text == null) null else parse(text)

    /** The kinds of address that parseMentions(type, html) finds in a video player's page. */
    enum class UrlType { VideoUrl, LogoutUrlBlocked }

    private val videoUrlRegex by lazy { Regex("<source src=\"([^\"]+)\"") }

    private val logoutUrlRegex by lazy { Regex("login_blocked [^>]*href=\"([^\"]+)\"") }

    /**
     * The addresses of [type] in a player page's HTML, in page order: the sources of its video
     * tags, or the link of its blocked-login notice.
     */
    fun parseMentions(type: UrlType, html: String): List<String> {
        val regex = if (type == UrlType.VideoUrl) videoUrlRegex else logoutUrlRegex
        return regex.findAll(html).map { it.groupValues[1].replace("&amp;", "&") }.toList()
    }

    /**
     * The video's files, best quality first, through video.get for a player page that asks to
     * sign in; the owner and video ids are the player address's oid and id.
     */
    fun getVideoUrl(client: OkHttpClient, context: Context, playerUrl: String, userAgent: String, callback: VKApiCallback<List<String>>) {
        val url = playerUrl.toHttpUrlOrNull()
        val ownerId = url?.queryParameter("oid")?.toIntOrNull() ?: 0
        val videoId = url?.queryParameter("id")?.toIntOrNull() ?: 0
        VK.execute(VKVideoGetRequest(ownerId, listOf("${ownerId}_$videoId"), extended = false), object : VKApiCallback<VKApiExtendedVideosResponse> {
            override fun success(result: VKApiExtendedVideosResponse) {
                val video = result.items.firstOrNull()
                callback.success(listOfNotNull(video?.mp4_1080, video?.mp4_720, video?.mp4_480, video?.mp4_360, video?.mp4_240).filter { it.isNotEmpty() })
            }

            override fun fail(error: VKApiExecutionException) {
                callback.fail(error)
            }
        })
    }

    /**
     * Writes the expand label in place of the show-more marker.
     */
    fun applyExpandText(text: String, context: Context): String =
        text.replaceFirst(SHOW_MORE_MARKER, context.getString(R.string.expand_text))
}
