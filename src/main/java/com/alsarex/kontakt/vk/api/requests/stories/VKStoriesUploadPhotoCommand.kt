/*
 * Publishes a photo as a story through three VK API calls chained in onExecute.
 * stories.getPhotoUploadServer returns an upload URL, and the photo is copied to a cache file and
 * POSTed there to get an upload_result token. stories.save then turns that token into a Story.
 * Each step consumes the previous step's output, so the order is fixed, and the constructor flags
 * only shape the first request. The first two parsers throw on an empty response, while the save
 * parser reports an empty response or a missing current user as VkResult.Failure.
 */
package com.alsarex.kontakt.vk.api.requests.stories

import android.content.ContentResolver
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
import java.io.FileOutputStream
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Sent on both method calls; the upload POST to the returned URL carries no version.
 */
private const val VK_API_VERSION = "5.120"

/**
 * cacheDir must name an existing, writable directory, since the temporary copy is created there;
 * userIds are only sent when addToNews is false.
 */
class VKStoriesUploadPhotoCommand(private val photoUri: Uri,
                                  private val contentResolver: ContentResolver,
                                  private val cacheDir: String,
                                  private val addToNews: Boolean,
                                  private val userIds: List<Int> = emptyList(),
                                  private val replyStoryId: String = "",
                                  private val linkUrl: String = "",
                                  private val progressListener: VKApiProgressListener? = null)
    : ApiCommand<VkResult<Story>>() {

    private data class StoryServerUploadInfo(val uploadUrl: String, val userIds: List<Int>)

    /**
     * Builds the server request from the constructor flags, leaving out a blank replyStoryId or
     * linkUrl, including whitespace-only ones. Example: addToNews=true with linkUrl="" sends only
     * add_to_news=1, while addToNews=false also sends user_ids.
     */
    private fun getStoryServerUploadInfo(manager: VKApiManager): StoryServerUploadInfo {
        val call = VKMethodCall.Builder()
                .method("stories.getPhotoUploadServer")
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
            // Throwing here aborts onExecute before any file is copied or uploaded.
            if (responseString.isNullOrEmpty()) throw VKApiExecutionException(1, "StoryServerUploadInfoParser()", false,
                    "StoryServerUploadInfoParser() for photo returns null or empty response")
            // getJSONObject and getString throw JSONException when the response or upload_url key
            // is absent.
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

    private fun uploadPhoto(info: StoryServerUploadInfo, manager: VKApiManager): String {
        // Copy the photo into a temporary file so it can be uploaded as a file
        val stream = contentResolver.openInputStream(photoUri)
        // Each run writes to its own uniquely named file in cacheDir.
        val tempImg = File.createTempFile("tempimg", ".png", File(cacheDir))
        // Both streams are closed before the POST is built, so the file is complete on disk when
        // it is sent.
        stream.use { input ->
            FileOutputStream(tempImg).use { output -> input?.copyTo(output) }
        }
        // The 5-minute timeout (300000 ms) and RETRY_COUNT retries apply to this upload call only.
        val call = VKHttpPostCall.Builder()
                .url(info.uploadUrl)
                // The upload server still sees the file as tempimg.png.
                .args("file", Uri.fromFile(tempImg), "tempimg.png")
                .timeout(TimeUnit.MINUTES.toMillis(5))
                .retryCount(RETRY_COUNT)
                .build()
        // The name is new on every run, so the copy is removed once the upload is done.
        try {
            return manager.execute(call, progressListener, UploadResultParser())
        } finally {
            // Runs on failure too, so a thrown upload error still removes the copy; the result of
            // delete is ignored.
            tempImg.delete()
        }
    }

    private class UploadResultParser : VKApiResponseParser<String> {
        override fun parse(responseString: String?): String {
            if (responseString.isNullOrEmpty()) throw VKApiExecutionException(1, "UploadResultParser()", false,
                    "UploadResultParser() for photo returns null or empty response")
            // This upload_result string is passed to stories.save unchanged.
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
            // Unlike the other two parsers, this one returns a Failure instead of throwing.
            if (responseString.isNullOrEmpty()) return VkResult.Failure(VKApiExecutionException(1, "StoriesSaveParser()", false,
                    "StoriesSaveParser() for photo returns null or empty response"))
            // The current user is the only owner the Story can resolve, keyed by
            // APIManager.userId; the groups map stays empty.
            val user = APIManager.getCurrentUser() ?: return VkResult.Failure(VKApiExecutionException(1, "APIManager.user()", false,
                    "APIManager.user() returns null"))
            val usersMap = HashMap<Int, User>()
            usersMap[APIManager.userId] = user
            val groupsMap = HashMap<Int, Group>()
            // Only the first item is read; an empty items array makes getJSONObject(0) throw
            // JSONException.
            val story = Story(JSONObject(responseString)
                    .getJSONObject("response")
                    .getJSONArray("items")
                    .getJSONObject(0),
                    usersMap, groupsMap)
            return VkResult.Success(story)
        }
    }

    override fun onExecute(manager: VKApiManager): VkResult<Story> {
        // The innermost call runs first: server info, then upload, then save.
        return saveStory(uploadPhoto(getStoryServerUploadInfo(manager), manager), manager)
    }

    companion object {
        private const val RETRY_COUNT = 3
    }

}
