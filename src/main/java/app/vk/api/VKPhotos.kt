/*
 * Wraps the VK photo API calls behind one object that offers two calling styles. The callback
 * methods pass a request to VK.execute, and the result or error goes to an optional callback.
 * Several of them first check required arguments and, when one is missing, fail the callback
 * locally with code -3 without sending anything. The suspend methods run the request on
 * Dispatchers.IO, wait for it with awaitCommand, and turn any exception into Result.Failure, so
 * callers branch on the Result instead of catching. The object holds no fields, so calls share no
 * state and need no set-up order.
 */
package app.vk.api

import android.os.Bundle
import app.kontakt.extensions.awaitCommand
import api.APIManager
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.vk.api.model.VKApiAllAlbumsGroupResponse
import com.alsarex.kontakt.vk.api.model.VKApiAllAlbumsUserResponse
import com.alsarex.kontakt.vk.api.model.VKApiGetAlbumResponse
import com.alsarex.kontakt.vk.api.model.VKApiListPhotosResponse
import com.alsarex.kontakt.vk.api.model.VKApiPhotoArrayResponse
import com.alsarex.kontakt.vk.api.model.photos.VKApiPhotosCreateAlbumResponse
import com.alsarex.kontakt.vk.api.requests.execute.VKExecutePhotosAllGroupsAlbumsRequest
import com.alsarex.kontakt.vk.api.requests.execute.VKExecutePhotosAllUsersAlbumsRequest
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosCopyRequest
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosCreateAlbum
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosDeleteAlbum
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosDeleteRequest
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosEditAlbumRequest
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosGetAlbumByIdRequest
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosGetAllRequest
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosGetByIdRequest
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosGetRequest
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosMakeCoverRequest
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosMoveRequest
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosSearchRequest
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ui.callback.Result

/**
 * Every method builds a new request object per call, and nothing is cached between calls.
 */
internal object VKPhotos {

    /**
     * A null callback is allowed, but then both the local validation failure and the server result
     * are discarded.
     */
    fun allAlbumsForGroup(groupId: Int,
                          callback: VKApiCallback<VKApiAllAlbumsGroupResponse>?) {
        // Only zero counts as missing, and any other value, negative included, goes to the request
        // unchanged.
        if (groupId == 0) {
            callback?.fail(
                    VKApiExecutionException(-3,
                            "allAlbumsForGroup",
                            false,
                            "Не задан один из параметров: group_id",
                            Bundle.EMPTY
                    ))
            return
        }
        VK.execute(
                VKExecutePhotosAllGroupsAlbumsRequest(
                        groupId
                ),
                callback
        )
    }

    /**
     * This coroutine variant passes all three flags through, while allAlbumsForUser below passes
     * only the user id and leaves the flags to the request class.
     */
    suspend fun allAlbumsForUserSuspend(
            userId: Int,
            needSystem: Boolean,
            needCovers: Boolean,
            photoSizes: Boolean
    ): Result<VKApiAllAlbumsUserResponse> {
        // The request runs on the IO dispatcher, and the caller resumes with the Result in its own
        // context.
        return withContext(Dispatchers.IO) {
            val request = VKExecutePhotosAllUsersAlbumsRequest(
                    userId,
                    needSystem,
                    needCovers,
                    photoSizes
            )
            // Any Exception, not only API errors, ends up here, so the caller never sees a thrown
            // error from the request itself.
            try {
                return@withContext Result.Success(request.awaitCommand())
            } catch (ex: Exception) {
                // The safe cast leaves the second field null for failures that are not
                // VKApiExecutionException, such as parse errors, so consumers must handle a
                // Failure with only the message text.
                return@withContext Result.Failure(
                        ex.toString(), ex as? VKApiExecutionException
                )
            }
        }
    }

    fun allAlbumsForUser(userId: Int,
                         callback: VKApiCallback<VKApiAllAlbumsUserResponse>?) {
        VK.execute(
                VKExecutePhotosAllUsersAlbumsRequest(
                        userId
                ),
                callback
        )
    }

    /**
     * The server answer arrives as a raw JSONObject, and APIManager.handleIntResponse turns it
     * into the Int delivered to the caller's callback.
     */
    fun copyPhoto(
            ownerId: Int,
            photoId: Int,
            accessKey: String,
            callback: VKApiCallback<Int>?
    ) {
        VK.execute(
                VKPhotosCopyRequest(
                        ownerId,
                        photoId,
                        accessKey
                ),
                object : VKApiCallback<JSONObject> {
                    override fun success(result: JSONObject) {
                        // The caller's callback, even if null, is passed on as is, so
                        // handleIntResponse decides how success or a malformed body is reported.
                        APIManager.handleIntResponse(result, callback)
                    }

                    // API errors are forwarded unchanged, with no local code or message added.
                    override fun fail(error: VKApiExecutionException) {
                        callback?.fail(error)
                    }
                }
        )
    }

    /**
     * Unlike the request failures, a bad title is not turned into a Result.Failure.
     */
    suspend fun createAlbum(title: String,
                            groupId: Int? = null,
                            description: String = "",
                            privacyView: String,
                            privacyComment: String,
                            uploadByAdminsOnly: Boolean? = null,
                            commentsDisabled: Boolean? = null
    ): Result<VKApiPhotosCreateAlbumResponse> {
        return withContext(Dispatchers.IO) {
            // require sits outside the try, so a title of 0 or 1 characters (e.g. "A", length 1)
            // throws IllegalArgumentException out of this suspend call.
            require(title.length > 1)
            val request = VKPhotosCreateAlbum(
                    title,
                    groupId,
                    description,
                    privacyView,
                    privacyComment,
                    uploadByAdminsOnly,
                    commentsDisabled
            )
            try {
                return@withContext Result.Success(request.awaitCommand())
            } catch (ex: Exception) {
                return@withContext Result.Failure(
                        ex.toString(), ex as? VKApiExecutionException
                )
            }
        }
    }

    /**
     * Only photoId is checked, so ownerId 0 is still sent to the server.
     */
    fun deletePhoto(
            ownerId: Int,
            photoId: Int,
            callback: VKApiCallback<Boolean>?
    ) {
        if (photoId == 0) {
            callback?.fail(
                    VKApiExecutionException(-3,
                            "photos.delete",
                            false,
                            "Не задан один из параметров: photoId",
                            Bundle.EMPTY
                    ))
            return
        }
        VK.execute(
                VKPhotosDeleteRequest(
                        ownerId,
                        photoId
                ),
                callback
        )
    }

    /**
     * No argument is checked here, so albumId 0 is sent as is and any rejection comes back as
     * Result.Failure.
     */
    suspend fun deleteAlbum(albumId: Int, groupId: Int?): Result<Boolean> {
        return withContext(Dispatchers.IO) {
            val request = VKPhotosDeleteAlbum(
                    albumId,
                    groupId
            )
            try {
                return@withContext Result.Success(request.awaitCommand())
            } catch (ex: Exception) {
                return@withContext Result.Failure(
                        ex.toString(), ex as? VKApiExecutionException
                )
            }
        }
    }

    /**
     * Text arguments default to empty strings and the two flags to null, so the request class gets
     * those values when the caller omits them.
     */
    suspend fun editAlbum(
            ownerId: Int,
            albumId: Int,
            title: String,
            description: String = "",
            privacyView: String = "",
            privacyComment: String = "",
            uploadByAdminOnly: Boolean? = null,
            commentsDisabled: Boolean? = null
    ): Result<Boolean> {
        return withContext(Dispatchers.IO) {
            // As in createAlbum, this check throws to the caller rather than producing a Failure.
            require(title.length > 1)
            val request = VKPhotosEditAlbumRequest(
                    ownerId,
                    albumId,
                    title,
                    description,
                    privacyView,
                    privacyComment,
                    uploadByAdminOnly,
                    commentsDisabled
            )
            try {
                return@withContext Result.Success(request.awaitCommand())
            } catch (ex: Exception) {
                return@withContext Result.Failure(
                        ex.toString(), ex as? VKApiExecutionException
                )
            }
        }
    }

    /**
     * albumId is a String here, unlike the Int album ids used elsewhere in this object.
     */
    fun getPhotos(ownerId: Int,
                  albumId: String?,
                  offset: Int,
                  count: Int,
                  callback: VKApiCallback<VKApiListPhotosResponse>?) {
        // Either a zero owner or a null album fails locally, and the message does not say which
        // one was missing.
        if (ownerId == 0 || albumId == null) {
            callback?.fail(
                    VKApiExecutionException(-3,
                            "photos.get",
                            false,
                            "Не задан один из параметров",
                            Bundle.EMPTY
                    ))
            return
        }
        // The six positional arguments between albumId and offset are the same on every call, so
        // only owner, album and the offset/count page vary.
        VK.execute(
                VKPhotosGetRequest(
                        ownerId,
                        albumId,
                        listOf(),
                        true,
                        true,
                        null,
                        null,
                        false,
                        offset,
                        count
                ),
                callback
        )
    }

    suspend fun getAlbumById(ownerId: Int,
                             albumId: Int
    ): Result<VKApiGetAlbumResponse> {
        return withContext(Dispatchers.IO) {
            val request = VKPhotosGetAlbumByIdRequest(
                    ownerId,
                    albumId
            )
            try {
                return@withContext Result.Success(request.awaitCommand())
            } catch (ex: Exception) {
                return@withContext Result.Failure(
                        ex.toString(), ex as? VKApiExecutionException
                )
            }
        }
    }


    /**
     * No argument is validated, and the fourth request argument is always true.
     */
    fun getAllPhotos(ownerId: Int,
                     offset: Int,
                     count: Int,
                     callback: VKApiCallback<VKApiListPhotosResponse>?) {
        VK.execute(
                VKPhotosGetAllRequest(
                        ownerId,
                        offset,
                        count,
                        true
                ),
                callback
        )
    }

    /**
     * Each Photo becomes its toGetByIdString form, and the list goes to getPhotosByIds with
     * photoSizes left false.
     */
    fun getPhotosById(photos: VKList<Photo>,
                      callback: VKApiCallback<VKApiPhotoArrayResponse>?) {

        // also returns the filled list, and apply then runs with that list as this, so the build
        // and the delegation form one expression.
        ArrayList<String>().also { list ->
            photos.forEach {
                // An empty VKList gives an empty list, which getPhotosByIds rejects with code -3.
                list.add(it.toGetByIdString())
            }
        }.apply {
            getPhotosByIds(this, callback = callback)
        }
    }

    fun getPhotosByIds(
            ids: List<String?>,
            photoSizes: Boolean = false,
            callback: VKApiCallback<com.alsarex.kontakt.vk.api.model.VKApiPhotoArrayResponse>? = null
    ) {
        // ids is a non-null List, so only the empty case fails here, and null entries inside the
        // list are passed to the request unchanged.
        if (ids.isNullOrEmpty()) {
            callback?.fail(
                    com.vk.api.sdk.exceptions.VKApiExecutionException(-3,
                            "photos.getByIds",
                            false,
                            "Не задан один из параметров: ids",
                            Bundle.EMPTY
                    ))
            return
        }
        // The second request argument is always true, and photoSizes is the only flag the caller
        // controls.
        VK.execute(
                VKPhotosGetByIdRequest(
                        ids,
                        true,
                        photoSizes
                ),
                callback
        )
    }

    /**
     * The parameter order is owner, photo, album, while movePhoto takes owner, album, photo. All
     * three are Int, so swapped arguments still compile.
     */
    suspend fun makeCover(ownerId: Int,
                          photoId: Int,
                          albumId: Int
    ): Result<Boolean> {
        return withContext(Dispatchers.IO) {
            val request = VKPhotosMakeCoverRequest(
                    ownerId,
                    photoId,
                    albumId
            )
            try {
                return@withContext Result.Success(request.awaitCommand())
            } catch (ex: Exception) {
                return@withContext Result.Failure(
                        ex.toString(), ex as? VKApiExecutionException
                )
            }
        }
    }

    /**
     * albumId comes before photoId here, the opposite of makeCover.
     */
    suspend fun movePhoto(ownerId: Int, albumId: Int, photoId: Int): Result<Boolean> {
        return withContext(Dispatchers.IO) {
            val request = VKPhotosMoveRequest(
                    ownerId,
                    albumId,
                    photoId
            )
            try {
                return@withContext Result.Success(request.awaitCommand())
            } catch (ex: Exception) {
                return@withContext Result.Failure(
                        ex.toString(), ex as? VKApiExecutionException
                )
            }
        }
    }

    /**
     * sort is the only argument without a default, and offset 0 with count 10 gives the first ten
     * results when paging is not set.
     */
    fun searchPhotos(
            query: String? = null,
            lat: Double? = null,
            long: Double? = null,
            startTime: Long? = null,
            endTime: Long? = null,
            sort: Int,
            offset: Int = 0,
            count: Int = 10,
            radius: Int? = null,
            callback: VKApiCallback<VKApiListPhotosResponse>? = null
    ) {
        // Nothing is validated before sending, so a call with every optional argument null still
        // goes to the server. The default null callback drops the result.
        VK.execute(
                VKPhotosSearchRequest(
                        query,
                        lat,
                        long,
                        startTime,
                        endTime,
                        sort,
                        offset,
                        count,
                        radius
                ),
                callback
        )
    }
}
