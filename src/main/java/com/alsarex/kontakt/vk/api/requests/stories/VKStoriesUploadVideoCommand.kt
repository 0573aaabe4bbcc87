/*
 * Publishes an existing video file as a story with the same three chained VK API calls as the
 * photo command. stories.getVideoUploadServer gives an upload URL, and a POST of the file under
 * video_file returns an upload_result token. stories.save then uses that token to build the Story.
 * The file is sent directly from its path, with no copy and no deletion, so the caller keeps
 * ownership of it. Each step needs the previous result, and only the first request depends on the
 * constructor flags.
 */
package com.alsarex.kontakt.vk.api.requests.stories

import android.net.Uri
import api.APIManager
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.model.User
import com.vk.api.sdk.VKApiManager
import com.vk.api.sdk.VKApiProgressListener
import com.vk.api.sdk.VKApiResponseParser
import com.vk.api.sdk.VKHttpPostCall
import com.vk.api.sdk.VKMethodCall
import com.vk.api.sdk.VkResult
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.api.sdk.internal.ApiCommand
import org.json.JSONObject
import java.io.File
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Used for the two method calls; the upload POST is not versioned.
 */
private const val VK_API_VERSION = "5.120"

/**
 * videoFile must exist and stay readable until the upload finishes; userIds matter only when
 * addToNews is false.
 */
class VKStoriesUploadVideoCommand(private val videoFile: File,
                                  private val addToNews: Boolean,
                                  private val userIds: List<Int> = emptyList(),
                                  private val replyStoryId: String = "",
                                  private val linkUrl: String = "",
                                  private val progressListener: VKApiProgressListener? = null)
    : ApiCommand<VkResult<Story>>() {

    private data class StoryServerUploadInfo(val uploadUrl: String, val userIds: List<Int>)

    /**
     * Blank replyStoryId and linkUrl are omitted; for example, addToNews=false with
     * replyStoryId="" sends add_to_news=0 and user_ids only.
     */
    private fun getStoryServerUploadInfo(manager: VKApiManager): StoryServerUploadInfo {
        val call = VKMethodCall.Builder()
                .method("stories.getVideoUploadServer")
                .args("add_to_news", if (addToNews) 1 else 0)
                .apply {
                    if (!addToNews) {
                        args("user_ids", userIds)
                    }
                    if (!replyStoryId.isBlank()) {
                        args("reply_story_id", replyStoryId)
                    }
                    if (!linkUrl.isBlank()) {
                        args("link_url", linkUrl)
                    }
                }
                .version(VK_API_VERSION).build()
        return manager.execute(call, StoryServerUploadInfoParser())
    }

    private class StoryServerUploadInfoParser : VKApiResponseParser<StoryServerUploadInfo> {
        override fun parse(responseString: String?): StoryServerUploadInfo {
            // getJSONObject and getString throw JSONException if response or upload_url is
            // missing.
            val response = JSONObject(responseString).getJSONObject("response")
            val uploadUrl = response.getString("upload_url")
            // The returned user ids are not parsed; an empty list is used instead
            val userIds = response.optJSONArray("user_ids").let {
                val list = emptyList<Int>()
                list
            }
            return StoryServerUploadInfo(uploadUrl, userIds)
        }
    }

    private fun uploadVideo(info: StoryServerUploadInfo, manager: VKApiManager): String {
        // Waits up to 5 minutes (300000 ms) and retries up to RETRY_COUNT times; no file name is
        // passed with the Uri.
        val call = VKHttpPostCall.Builder()
                .url(info.uploadUrl)
                .args("video_file", Uri.fromFile(videoFile))
                .timeout(TimeUnit.MINUTES.toMillis(5))
                .retryCount(RETRY_COUNT)
                .build()
        // progressListener, if set, gets upload progress; the parsed upload_result is the return
        // value.
        return manager.execute(call, progressListener, UploadResultParser())
    }

    private class UploadResultParser : VKApiResponseParser<String> {
        override fun parse(responseString: String?): String {
            if (responseString.isNullOrEmpty()) throw VKApiExecutionException(1, "UploadResultParser()", false,
                    "UploadResultParser() for photo returns null or empty response")
            // Missing response or upload_result keys throw JSONException rather than returning a
            // Failure.
            return JSONObject(responseString).getJSONObject("response").getString("upload_result")
        }
    }

    private fun saveStory(uploadResult: String, manager: VKApiManager): VkResult<Story> {
        val call = VKMethodCall.Builder()
                .method("stories.save")
                .args("upload_results", uploadResult)
                .version(VK_API_VERSION).build()
        return manager.execute(call, StoriesSaveParser())
    }

    private class StoriesSaveParser : VKApiResponseParser<VkResult<Story>> {
        override fun parse(responseString: String?): VkResult<Story> {
            // Empty responses become a Failure here, while the earlier steps throw.
            if (responseString.isNullOrEmpty()) return VkResult.Failure(VKApiExecutionException(1, "StoriesSaveParser()", false,
                    "StoriesSaveParser() for photo returns null or empty response"))
            // The Story can only resolve the current user as owner, keyed by APIManager.userId;
            // groups stay empty.
            val user = APIManager.getCurrentUser() ?: return VkResult.Failure(VKApiExecutionException(1, "APIManager.user()", false,
                    "APIManager.user() returns null"))
            val usersMap = HashMap<Int, User>()
            usersMap[APIManager.userId] = user
            val groupsMap = HashMap<Int, Group>()
            // Reads only items[0]; an empty array throws JSONException.
            val story = Story(JSONObject(responseString)
                    .getJSONObject("response")
                    .getJSONArray("items")
                    .getJSONObject(0),
                    usersMap, groupsMap)
            return VkResult.Success(story)
        }
    }

    override fun onExecute(manager: VKApiManager): VkResult<Story> {
        // Nesting fixes the order: server info, upload, save.
        return saveStory(uploadVideo(getStoryServerUploadInfo(manager), manager), manager)
    }

    companion object {
        private const val RETRY_COUNT = 3
    }

}
