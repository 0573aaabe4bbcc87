/*
 * Wraps the VK users API in suspend calls and callback calls. The suspend getById goes through
 * getByIds, which awaits a VKUsersRequest and turns both exceptions and empty answers into
 * Result.Failure. The callback methods pass their requests to VK.execute. SingleUserCallback
 * narrows a list answer to one user, and ReportCallback adapts the JSON answer of a report to
 * APIManager.ActionCallback. Most calls ask for the same built-in list of profile fields.
 * searchUsers maps its filters onto VKUsersSearchRequest and adds the ones that request cannot
 * hold as raw parameters.
 */
package app.vk.api

import android.os.Bundle
import api.APIManager
import app.kontakt.extensions.awaitCommand
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.alsarex.kontakt.vk.api.model.VKApiSubscriptionsResponse
import com.alsarex.kontakt.vk.api.requests.users.VKUsersGetFollowersRequest
import com.alsarex.kontakt.vk.api.requests.users.VKUsersGetSubscriptionsRequest
import com.alsarex.kontakt.vk.api.requests.users.VKUsersReportRequest
import com.alsarex.kontakt.vk.api.requests.users.VKUsersRequest
import com.alsarex.kontakt.vk.api.requests.users.VKUsersSearchRequest
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import org.json.JSONObject
import ui.callback.Result

object VKUsers {

    /**
     * getByIds returns Success only with a non-empty list, so first() cannot fail here. A failure
     * is rewrapped so that only its error text carries over.
     */
    @Suppress("LABELS_WILL_BE_FORBIDDEN")
    suspend fun getById(id: Int, @UserField fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"): Result<User> {
        return when (val result = getByIds(listOf(id), fields)) {
            is Result.Success<List<User>> -> Result.Success(result.result.first())
            is Result.Failure -> Result.Failure(result.error)
        }
    }

    /**
     * fields has no default here, so a null passed in goes on to VKUsersRequest as null. The
     * single id becomes a one-element list, and the callback is wrapped so that an empty answer
     * arrives as fail rather than success.
     */
    fun getByIdAsync(id: Int, @UserField fields: String?, callback: VKApiCallback<User>?) {
        return getByIdsAsync(mutableListOf(id), fields, SingleUserCallback(callback));
    }

    /**
     * A null ids becomes an empty list before the request is built. Any exception thrown while
     * awaiting becomes Failure carrying e.toString().
     */
    suspend fun getByIds(ids: List<Int>?, @UserField fields: String?): Result<List<User>> {
        return try {
            val users: List<User> = VKUsersRequest(ids ?: emptyList(), fields).awaitCommand()
            // An empty answer counts as a failure, so callers never see Success with an empty
            // list.
            if (users.isEmpty()) {
                Result.Failure("Empty answer from vk")
            } else {
                Result.Success(users)
            }
        } catch (e: Exception) {
            Result.Failure(e.toString())
        }
    }

    /**
     * Unlike getByIds, no emptiness check happens here, so an empty answer reaches
     * callback.success as an empty list. Only SingleUserCallback adds that check. With a null
     * callback, the request is still executed but its result goes nowhere.
     */
    fun getByIdsAsync(ids: List<Int> = emptyList(), @UserField fields: String? = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified", callback: VKApiCallback<List<User>>? = null) {
        VK.execute(VKUsersRequest(ids, fields), callback)
    }

    fun getFollowers(userId: Int, offset: Int, count: Int, callback: VKApiCallback<VKApiGetListUsersResponse>?) {
        // offset and count are passed through unchecked, and the field list is fixed, so callers
        // cannot narrow it.
        VK.execute(VKUsersGetFollowersRequest(userId, offset, count, fields = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"), callback)
    }

    fun getSubscriptions(userId: Int, offset: Int, count: Int, callback: VKApiCallback<VKApiSubscriptionsResponse>?) {
        // extended = true is always sent, and it uses the same fixed field list as getFollowers.
        VK.execute(VKUsersGetSubscriptionsRequest(userId, extended = true, offset, count, fields = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"), callback)
    }

    fun reportUser(userId: Int, @ReportUser type: String, comment: String? = null, callback: APIManager.ActionCallback? = null) {
        // If userId is 0 or type is empty, no request is sent and error code -3 goes straight to
        // the callback. If the callback is null, the call does nothing at all.
        if (userId == 0 || type.isEmpty()) {
            callback?.onError(VKApiExecutionException(-3, "users.reportUser", false, "Не задан один из параметров", Bundle.EMPTY))
        } else {
            VK.execute(VKUsersReportRequest(userId, type, comment), ReportCallback(callback))
        }
    }

    fun searchUsers(query: String?, @UsersSort sort: Int, offset: Int, count: Int, @UserField fields: String = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
                    city: Int? = null, country: Int? = null, hometown: String? = null, university_country: Int? = null,
                    university: Int? = null, universityYear: Int? = null, universityFaculty: Int? = null, universityChair: Int? = null,
                    sex: Int? = null, status: Int? = null, ageFrom: Int? = null, ageTo: Int? = null,
                    birthDay: Int? = null, birthMonth: Int? = null, birthYear: Int? = null,
                    online: Int? = null, hasPhoto: Int? = null,
                    schoolCountry: Int? = null, schoolCity: Int? = null, schoolClass: Int? = null, school: Int? = null, schoolYear: Int? = null,
                    politicalViews: Int? = null, lifeMain: Int? = null,
                    company: String? = null, position: String? = null,
                    interests: String? = null, religion: String? = null,
                    relation: Int? = null, fromList: String? = null,
                    callback: VKApiCallback<VKApiGetListUsersResponse>?) {
        // status takes relation only when status is null. For example, status = null with relation
        // = 2 sends status 2, while status = 1 with relation = 2 sends 1 and drops relation.
        VK.execute(VKUsersSearchRequest(
                query = query, sort = sort, offset = offset, count = count, fields = fields,
                city = city, country = country, hometown = hometown, university_country = university_country,
                university = university, university_year = universityYear, university_faculty = universityFaculty, university_chair = universityChair,
                sex = sex, status = status ?: relation, age_from = ageFrom, age_to = ageTo,
                birth_day = birthDay, birth_month = birthMonth, birth_year = birthYear,
                online = online,
                school_country = schoolCountry, school_city = schoolCity, school_class = schoolClass, school = school, school_year = schoolYear,
                company = company, position = position,
                religion = religion,
                from_list = fromList
        ).apply {
            // The request has no slots for these filters, so they are added to it here.
            if (hasPhoto != null) addParam("has_photo", hasPhoto)
            // Like has_photo, this filter is sent whenever it is non-null, so a 0 is sent too.
            if (politicalViews != null) addParam("political", politicalViews)
            if (lifeMain != null) addParam("life_main", lifeMain)
            // interests is skipped when null or empty, whereas the Int filters above are skipped
            // only when null.
            if (!interests.isNullOrEmpty()) addParam("interests", interests)
        }, callback)
    }

    /**
     * A success passes the raw JSON and the callback to APIManager.handleSuccessOrError, which
     * decides between the success and error paths. A failure is forwarded unchanged, and with a
     * null callback both paths do nothing.
     */
    class ReportCallback(private val callback: APIManager.ActionCallback?) : VKApiCallback<JSONObject> {
        override fun success(result: JSONObject) = APIManager.handleSuccessOrError(result, callback)
        override fun fail(error: VKApiExecutionException) {
            callback?.onError(error)
        }
    }

    /** Hands the first user of a list result on to a single-user callback. */
    class SingleUserCallback(private val callback: VKApiCallback<User>?) : VKApiCallback<List<User>> {
        override fun success(result: List<User>) {
            val user = result.firstOrNull()
            if (user == null) {
                // An empty list becomes a fail with code -3 under users.get, reusing the same
                // "Empty answer from vk" text as getByIds.
                callback?.fail(VKApiExecutionException(-3, "users.get", false, "Empty answer from vk", Bundle.EMPTY))
            } else {
                callback?.success(user)
            }
        }

        override fun fail(error: VKApiExecutionException) {
            // Errors pass through unchanged. If the wrapped callback is null, they are dropped.
            callback?.fail(error)
        }
    }
}

/** A comma-separated list of user profile fields to return. */
@Retention(AnnotationRetention.SOURCE)
annotation class UserField

/** Complaint type of users.report: porn, spam, insult or advertisment. */
@Retention(AnnotationRetention.SOURCE)
annotation class ReportUser

/** Sort order of users.search: 0 by popularity, 1 by registration date. */
@Retention(AnnotationRetention.SOURCE)
annotation class UsersSort
