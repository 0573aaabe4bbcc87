/*
 * Wraps the VK video methods for adding, deleting, fetching, saving and searching in one object.
 * Each callback-style method first checks its required IDs or query. If a check fails, it calls
 * the callback's failure path with an exception it builds itself (code -3) and sends nothing.
 * Otherwise it passes a request to VK.execute. Add and delete replies come back as raw JSON and go
 * through private wrapper callbacks to APIManager helpers. The suspend methods turn every
 * exception into a Result.Failure instead of throwing it.
 */
package app.vk.api

import android.os.Bundle
import api.APIManager
import app.kontakt.extensions.awaitCommand
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.VKApiExtendedVideosResponse
import com.alsarex.kontakt.vk.api.model.video.VKApiVideoSaveResponse
import com.alsarex.kontakt.vk.api.requests.video.VKVideoAddRequest
import com.alsarex.kontakt.vk.api.requests.video.VKVideoDeleteRequest
import com.alsarex.kontakt.vk.api.requests.video.VKVideoGetRequest
import com.alsarex.kontakt.vk.api.requests.video.VKVideoSaveRequest
import com.alsarex.kontakt.vk.api.requests.video.VKVideoSearchRequest
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import org.json.JSONObject
import ui.callback.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object VideoApi {

    /**
     * Allows to add a video to a user or community page.
     * @param[ownerId] Video owner ID.
     * @param[videoId] Video ID.
     * @param[targetId] ID of the user or community on whose page movie should be added
     */
    fun addVideo(ownerId: Int, videoId: Int, targetId: Int, callback: VKApiCallback<Int>?) {
        // A zero in any of the three IDs fails early; with a null callback the call just returns
        // and the caller hears nothing.
        if (ownerId == 0 || videoId == 0 || targetId == 0) {
            callback?.fail(VKApiExecutionException(-3, "video.add", false, "Не задан один из параметров", Bundle.EMPTY))
            return
        }
        // The wrapper hands the JSON reply to APIManager.handleIntResponse, which reports to the
        // caller's Int callback.
        VK.execute(VKVideoAddRequest(ownerId, videoId, targetId), AddVideoCallback(callback))
    }


    fun deleteVideo(videoId: Int, ownerId: Int, targetId: Int, callback: APIManager.ActionCallback?) {
        // Only the video ID is checked here; the owner and target IDs are sent as given, even when
        // zero.
        if (videoId == 0) {
            callback?.onError(VKApiExecutionException(-3, "video.delete", false, "Не задан один из параметров", Bundle.EMPTY))
            return
        }
        VK.execute(VKVideoDeleteRequest(videoId, ownerId, targetId), DeleteVideoCallback(callback))
    }

    /**
     * Returns information about one video.
     * @param[video] Video, use [Video.toGetByIdString]
     */
    suspend fun getVideo(video: Video): Result<VKApiExtendedVideosResponse> {
        return try {
            val videos = listOf(video.toGetByIdString())
            // Only this one video's ID string goes in the list, and extended is false here, unlike
            // in getVideoById's default.
            val response = withContext(Dispatchers.IO) { VKVideoGetRequest(video.owner_id, videos, extended = false).awaitCommand() }
            Result.Success(response)
        } catch (e: Exception) {
            // API errors keep the exception but get an empty message; any other exception keeps
            // only its text, and the exception object itself is dropped.
            if (e is VKApiExecutionException) Result.Failure("", e)
            else Result.Failure(e.toString())
        }
    }

    /**
     * Returns videos of the given owner.
     */
    fun getVideos(ownerId: Int, offset: Int, count: Int, callback: VKApiCallback<VKApiExtendedVideosResponse>?) {
        if (ownerId == 0) {
            callback?.fail(VKApiExecutionException(-3, "video.get", false, "Не задан один из параметров: owner_id", Bundle.EMPTY))
            return
        }
        // Extended is always true for this listing, and offset and count are passed on as given.
        VK.execute(VKVideoGetRequest(ownerId, offset = offset, count = count, extended = true), callback)
    }

    /**
     * Callback-based counterpart of getVideo. It does no ID check, so a zero owner_id is sent to
     * the server.
     */
    fun getVideoById(video: Video, count: Int? = null, extended: Boolean = true, callback: VKApiCallback<VKApiExtendedVideosResponse>?) {
        val videos = ArrayList<String>()
        videos.add(video.toGetByIdString())
        VK.execute(VKVideoGetRequest(video.owner_id, videos, extended = extended), callback)
    }

    suspend fun saveVideo(
        name: String,
        description: String = "",
        isPrivate: Boolean = true,
        noComments: Boolean = true
    ): Result<VKApiVideoSaveResponse> = withContext(Dispatchers.IO) {
        // The whole body, including building the request, runs on Dispatchers.IO.
        val request = VKVideoSaveRequest(
            name,
            description,
            isPrivate,
            noComments
        )
        try {
            val response = request.awaitCommand()
            Result.Success(response)
        } catch (e: Exception) {
            // Every exception gives its string as the message; the exception is attached only when
            // it is a VKApiExecutionException, and null otherwise.
            Result.Failure(e.toString(), e as? VKApiExecutionException)
        }
    }

    /**
     * Returns a list of videos under the set search criterion.
     * @param[query] Search query string.
     * @param[offset] Offset needed to return a specific subset of results.
     * @param[count] Number of results to return.
     */
    fun searchVideos(
        query: String? = null,
        sort: Int? = null,
        hd: Int = 0,
        adult: Int = 0,
        filters: String? = null,
        searchOwn: Int = 0,
        minDuration: Long? = null,
        maxDuration: Long? = null,
        offset: Int = 0,
        count: Int = 10,
        callback: VKApiCallback<VKApiExtendedVideosResponse>? = null
    ) {
        // Null and empty queries are rejected, but a query of only spaces still goes through.
        if (query == null || query.isEmpty()) {
            callback?.fail(VKApiExecutionException(-3, "video.search", false, "Не задан один из параметров: q", Bundle.EMPTY))
            return
        }
        // The request constructor takes offset and count before the two durations, which is not
        // this method's parameter order, and the final flag is always true.
        VK.execute(VKVideoSearchRequest(query, sort, hd, adult, filters, searchOwn, offset, count, minDuration, maxDuration, true), callback)
    }

    /**
     * A successful JSON reply goes to APIManager.handleSuccessOrError together with the caller's
     * callback, while execution failures go straight to onError.
     */
    private class DeleteVideoCallback(private val callback: APIManager.ActionCallback?) : VKApiCallback<JSONObject> {
        override fun success(result: JSONObject) {
            APIManager.handleSuccessOrError(result, callback)
        }

        override fun fail(error: VKApiExecutionException) {
            callback?.onError(error)
        }
    }

    /**
     * Adapts the JSON reply of video.add to the caller's VKApiCallback<Int>, and passes failures
     * through unchanged.
     */
    private class AddVideoCallback(private val callback: VKApiCallback<Int>?) : VKApiCallback<JSONObject> {
        override fun success(result: JSONObject) {
            APIManager.handleIntResponse(result, callback)
        }

        override fun fail(error: VKApiExecutionException) {
            callback?.fail(error)
        }
    }

}
