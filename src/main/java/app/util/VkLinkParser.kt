/*
 * Recognises VK web links and pulls ids and names out of them with precompiled regular
 * expressions, each accepting an optional m. prefix. Classification methods return a boolean or
 * one of the TYPE_ constants. Most extractors run find() on one pattern, read a capture group and
 * convert it to a number. A missing match, a null or empty group, or a number-format error falls
 * back to 0 or an empty string, so a failed parse looks like a real zero. resolveShortLink instead
 * passes the link to APIManager.checkLink and relays the outcome through ResolveCallback.
 */
package app.util

import api.APIManager
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.abs
import ui.callback.ErrorSuccessCallback

/**
 * Parser for vk.com links
 */
object VkLinkParser {

    /**
     * Values returned by getLinkType; a link matching none of its four checks yields TYPE_DEFAULT.
     */
    const val TYPE_DEFAULT: Int = 0
    const val TYPE_FRIENDS: Int = 2
    const val TYPE_DIALOGS: Int = 4
    const val TYPE_GROUPS: Int = 3
    const val TYPE_NEWS: Int = 1

    /**
     * Patterns ending in $ must reach the end of the input, so a trailing query or slash stops
     * them matching. Unanchored ones also match inside longer strings, because every caller uses
     * find() rather than matches().
     */
    private val feedPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/feed$")
    private val imPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/im$")
    private val imCreatePattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/im\\?act=create$")
    private val friendsPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/friends$")
    private val friendsAllPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/friends\\?section=all$")
    private val groupsPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/groups$")
    private val clubPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/club$")
    /**
     * Group 2 is the signed owner id and group 3 the video id, taken from a z=video parameter
     * anywhere after the domain. getVideoId and getVideoOwnerId use it only when videoOwnerPattern
     * finds nothing.
     */
    private val zVideoPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/.*z=video(-?\\d*)_(\\d*)")
    private val videosIdPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/videos(-?\\d*)$")
    private val videoPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/video$")
    private val videosPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/videos$")
    private val albumsPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/albums$")
    private val awayPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/away(\\.php)?\\?(.*)")
    private val userPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/id([0-9]+)$")
    /**
     * Group 2 is the prefix club, event or public and group 3 the unsigned digits, so public42
     * yields 42 in getCommunityId.
     */
    private val communityPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/(club|event|public)([0-9]+)$")
    /**
     * \w+ accepts any single segment of letters, digits or underscores, so paths like id123 or
     * feed match here too.
     */
    private val screenNamePattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/(\\w+)$")
    private val joinPattern: Pattern = Pattern.compile("(m\\.)?vk\\.me/join/(\\w+)$")
    private val wallPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/wall(-?\\d*)_(\\d*)")
    // owner id is in group 6, photo id in group 7
    private val photoPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/(\\w)*(-)?(\\d)*(\\?z=)?photo(-?\\d*)_(\\d*)")
    private val videoOwnerPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/video(-?\\d*)_(\\d*)")
    private val docPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/doc(-?\\d*)_(\\d*)")
    private val topicPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/topic(-?\\d*)_(\\d*)")
    /**
     * The s of albums and the underscore are optional; group 3 is the signed owner id and group 4
     * the album id. For albums-5 group 4 is empty, so getAlbumId fails to parse it and returns 0.
     */
    private val albumPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/(.*z=)?albums?(-?\\d*)_?(\\d*)?")
    private val videosOwnerPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/videos(-?\\d*)")
    private val photosPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/photos(-?\\d*)")
    /**
     * sel may follow act=create&; group 3 is the signed peer id that getDialogId reads.
     */
    private val imSelPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/im\\?(act=create&)?sel=(-?\\d*)")
    /**
     * Only a negative oid is accepted, and the minus sign lies outside group 2, so getPageInfo
     * returns the id without it.
     */
    private val pagesPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/pages\\?oid=-(\\d*)&p=(\\w+)$")
    private val storyPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/(.*w=)?story(-?\\d*)_(\\d*)")
    /**
     * Group 3 is the signed owner id after w=history and group 4 one of five media kinds.
     */
    private val historyPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/(.*w=history)(-?\\d*)_(photo|video|audio|doc|link)")
    private val productPattern: Pattern = Pattern.compile("(m\\.)?vk\\.com/(.*w=)?product(-?\\d*)_(\\d*)")

    /**
     * Either the plain friends path or its section=all variant counts; any throwable from matching
     * yields false.
     */
    private fun isFriendsLink(string: String): Boolean {
        try {
            val matcher = friendsPattern.matcher(string)
            val matcherAllFriends = friendsAllPattern.matcher(string)
            return matcher.find() || matcherAllFriends.find()
        } catch (e: Throwable) {
            return false
        }
    }

    private fun isGroupsLink(string: String): Boolean {
        try {
            val matcher = groupsPattern.matcher(string)
            val matcherAllGroups = clubPattern.matcher(string)
            return matcher.find() || matcherAllGroups.find()
        } catch (e: Throwable) {
            return false
        }
    }

    private fun isImLink(string: String): Boolean {
        try {
            val matcherIm = imPattern.matcher(string)
            val matcherAllIm = imCreatePattern.matcher(string)
            return matcherIm.find() || matcherAllIm.find()
        } catch (e: Throwable) {
            return false
        }
    }

    private fun isFeedLink(string: String): Boolean {
        try {
            val matcher = feedPattern.matcher(string)
            return matcher.find()
        } catch (e: Throwable) {
            return false
        }
    }

    /**
     * Only a bare video path at the end of the input counts; video-1_2 is not matched because of
     * the $ anchor.
     */
    fun isVideoLink(string: String): Boolean {
        try {
            return videoPattern.matcher(string).find()
        } catch (e: Exception) {
            return false
        }
    }

    fun isVideosLink(string: String): Boolean {
        try {
            return videosPattern.matcher(string).find()
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Checks run in this order and the first hit wins. For example, an im?act=create path gives
     * TYPE_DIALOGS, while im?sel=5 matches no anchored pattern and gives TYPE_DEFAULT.
     */
    fun getLinkType(uri: String): Int {
        return when {
            isFeedLink(uri) -> TYPE_NEWS
            isFriendsLink(uri) -> TYPE_FRIENDS
            isGroupsLink(uri) -> TYPE_GROUPS
            isImLink(uri) -> TYPE_DIALOGS
            else -> TYPE_DEFAULT
        }
    }

    /**
     * The search for wall starts at index 7, past a leading scheme, and the path from there is
     * rebuilt on the bare domain; a link whose path is wall-1_2 becomes that path alone. No wall
     * after index 7, including strings shorter than that, gives the fixed wall-0_0 link.
     */
    fun normalizeWallLink(wallLink: String): String {
        val pos = wallLink.indexOf("wall", 7)
        if (pos == -1) return "vk.com/wall-0_0"
        val wallPartLink = wallLink.substring(pos)
        return "vk.com/$wallPartLink"
    }

    /**
     * The outcome reaches listener through ResolveCallback instead of being returned.
     */
    fun resolveShortLink(string: String, listener: ErrorSuccessCallback<String>) {
        APIManager.checkLink(string, ResolveCallback(listener))
    }

    fun getAlbumId(string: String): Int = try {
        val matcher = albumPattern.matcher(string)
        if (matcher.find()) matcher.group(4).toInt() else 0
    } catch (e: Exception) {
        0
    }

    fun getAlbumOwnerId(string: String): Int = try {
        val matcher = albumPattern.matcher(string)
        if (matcher.find()) matcher.group(3).toInt() else 0
    } catch (e: Exception) {
        0
    }

    fun getCommunityId(string: String): Int = try {
        val matcher = communityPattern.matcher(string)
        if (matcher.find()) abs(matcher.group(3).toInt()) else 0
    } catch (e: Exception) {
        0
    }

    /**
     * Yields photo, video, audio, doc or link, or an empty string for a non-history link.
     */
    fun getHistoryMediaType(uri: String): String = try {
        val matcher = historyPattern.matcher(uri)
        if (matcher.find()) matcher.group(4) else ""
    } catch (e: Exception) {
        ""
    }

    /**
     * Parsed as Long and signed, so a w=history-7_photo fragment yields -7.
     */
    fun getHistoryOwnerId(uri: String): Long = try {
        val matcher = historyPattern.matcher(uri)
        if (matcher.find()) matcher.group(3).toLong() else 0
    } catch (e: Exception) {
        0
    }

    /**
     * A bare videos path leaves group 2 empty, which fails to parse and yields 0.
     */
    fun getVideosId(string: String): Int = try {
        val matcher = videosIdPattern.matcher(string)
        if (matcher.find()) matcher.group(2).toInt() else 0
    } catch (e: Exception) {
        0
    }

    /**
     * Returns the community id from oid and the page name from p, or (0, "") when the link does
     * not match.
     */
    fun getPageInfo(string: String): Pair<Int, String> {
        return try {
            val matcher = pagesPattern.matcher(string)
            return if (matcher.find()) {
                return Pair(matcher.group(2).toInt(), matcher.group(3))}
                else Pair(0, "")
        } catch (e: Exception) {
            Pair(0, "")
        }
    }

    fun getDialogId(string: String): Long = try {
        val matcher = imSelPattern.matcher(string)
        if (matcher.find()) matcher.group(3).toLong() else 0
    } catch (e: Exception) {
        0
    }

    /**
     * Group 7 of photoPattern; the optional ?z= lets the photo part follow a segment such as a
     * screen name.
     */
    fun getPhotoId(string: String): Int = try {
        val matcher = photoPattern.matcher(string)
        if (matcher.find()) matcher.group(7).toInt() else 0
    } catch (e: Exception) {
        0
    }

    fun getPhotoOwnerId(string: String): Int = try {
        val matcher = photoPattern.matcher(string)
        if (matcher.find()) matcher.group(6).toInt() else 0
    } catch (e: Exception) {
        0
    }

    fun getProductId(uri: String): Int = try {
        val matcher = productPattern.matcher(uri)
        if (matcher.find()) matcher.group(4).toInt() else 0
    } catch (e: Exception) {
        0
    }

    fun getProductOwnerId(uri: String): Int = try {
        val matcher = productPattern.matcher(uri)
        if (matcher.find()) matcher.group(3).toInt() else 0
    } catch (e: Exception) {
        0
    }

    fun getScreenName(string: String): String = try {
        val matcher: Matcher = screenNamePattern.matcher(string)
        if (matcher.find()) matcher.group(2) else ""
    } catch (e: Exception) {
        ""
    }

    /**
     * Owner and story id are joined by an underscore, so w=story-5_10 yields -5_10.
     */
    fun getStoryKey(uri: String): String = try {
        val matcher = storyPattern.matcher(uri)
        if (matcher.find())  matcher.group(3) + "_" + matcher.group(4)
        else ""
    } catch (e: Exception) {
        ""
    }

    fun getTopicId(string: String): Int = try {
        val matcher = topicPattern.matcher(string)
        if (matcher.find()) matcher.group(3).toInt() else 0
    } catch (e: Exception) {
        0
    }

    fun getTopicOwnerId(string: String): Int = try {
        val matcher: Matcher = topicPattern.matcher(string)
        if (matcher.find()) matcher.group(2).toInt() else 0
    } catch (e: Exception) {
        0
    }

    fun getUserId(string: String): Int = try {
        val matcher = userPattern.matcher(string)
        if (matcher.find()) matcher.group(2).toInt() else 0
    } catch (e: Exception) {
        0
    }

    /**
     * The also block reassigns matcher, so the second branch reads its groups from the z=video
     * matcher, not the failed one.
     */
    fun getVideoId(string: String): Int = try {
        var matcher = videoOwnerPattern.matcher(string)
        when {
            matcher.find() -> matcher.group(3).toInt()
            zVideoPattern.matcher(string).also { matcher = it }.find() -> matcher.group(3).toInt()
            else -> 0
        }
    } catch (e: Exception) {
        0
    }

    fun getVideoOwnerId(string: String): Int = try {
        var matcher = videoOwnerPattern.matcher(string)
        when {
            matcher.find() -> matcher.group(2).toInt()
            zVideoPattern.matcher(string).also { matcher = it }.find() -> matcher.group(2).toInt()
            else -> 0
        }
    } catch (e: Exception) {
        0
    }

    /**
     * Group 2 is signed: wall-1_2 yields -1, and anything after the post id is ignored because the
     * pattern is unanchored.
     */
    fun getWallOwnerId(string: String): Int {
        return try {
            val matcher = wallPattern.matcher(string)
            return if (matcher.find()) matcher.group(2).toInt() else 0
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Reads group 3 of the same pattern, so wall-1_2 yields 2.
     */
    fun getWallPostId(string: String): Int {
        return try {
            val matcher = wallPattern.matcher(string)
            return if (matcher.find()) matcher.group(3).toInt() else 0
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Only a bare albums path at the end of the input counts, unlike albumPattern, which also
     * takes owner and album ids.
     */
    fun isAlbumLink(string: String): Boolean {
        return try {
            albumsPattern.matcher(string).find()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Adapts the VK SDK callback to ErrorSuccessCallback. A failure with no message is reported
     * with a fixed fallback text.
     */
    class ResolveCallback(private val listener: ErrorSuccessCallback<String>) : VKApiCallback<String> {
        override fun success(result: String) {
            listener.onSuccess(result)
        }

        override fun fail(error: VKApiExecutionException) {
            listener.onError(error.message ?: "error while resolving short link")
        }
    }

}
