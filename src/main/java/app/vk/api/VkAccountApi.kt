/*
 * Wraps account-related VK API requests in one stateless object, where each method builds a
 * request and hands it to VK.execute with the caller's callback. Some methods check their input
 * first (null token, empty passwords, zero user id, null request id, not logged in). When a check
 * fails, they report a locally built VKApiExecutionException through the callback and send
 * nothing. Push-setting and silence-mode calls receive raw JSONObject results and adapt them for
 * ActionCallback or VKApiCallback<Int> callers. Results arrive through the callbacks, so a null
 * callback drops the outcome.
 */
package app.vk.api

import android.os.Bundle
import api.APIManager
import api.APIManager.ActionCallback
import com.alsarex.kontakt.model.AccountPushSettings
import com.alsarex.kontakt.vk.api.model.KListUsersGroupsResponse
import com.alsarex.kontakt.vk.api.model.VKApiAccountCountersResponse
import com.alsarex.kontakt.vk.api.model.VKApiProfileInfoResponse
import com.alsarex.kontakt.vk.api.model.VKApiSaveProfileInfoResponse
import com.alsarex.kontakt.vk.api.requests.account.VKAccountBanUserRequest
import com.alsarex.kontakt.vk.api.requests.account.VKAccountChangePasswordRequest
import com.alsarex.kontakt.vk.api.requests.account.VKAccountGetBannedRequest
import com.alsarex.kontakt.vk.api.requests.account.VKAccountGetCountersRequest
import com.alsarex.kontakt.vk.api.requests.account.VKAccountGetProfileInfoRequest
import com.alsarex.kontakt.vk.api.requests.account.VKAccountGetPushSettingsRequest
import com.alsarex.kontakt.vk.api.requests.account.VKAccountRegisterDeviceRequest
import com.alsarex.kontakt.vk.api.requests.account.VKAccountSaveProfileInfoRequest
import com.alsarex.kontakt.vk.api.requests.account.VKAccountSetOfflineRequest
import com.alsarex.kontakt.vk.api.requests.account.VKAccountSetOnlineRequest
import com.alsarex.kontakt.vk.api.requests.account.VKAccountSetPushSettingsRequest
import com.alsarex.kontakt.vk.api.requests.account.VKAccountSetSilenceModeRequest
import com.alsarex.kontakt.vk.api.requests.account.VKAccountUnbanUserRequest
import com.alsarex.kontakt.vk.api.requests.account.VKAccountUnregisterDevice
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import org.json.JSONObject

object VkAccountApi {

    /**
     * When token is null, no request is sent and the callback, if any, gets code -3 under
     * account.registerDevice; with a null callback the call does nothing at all.
     */
    fun registerDevice(token: String?, pushSettings: String, callback: VKApiCallback<Boolean>? = null) {
        if (token != null)
            VK.execute(VKAccountRegisterDeviceRequest(pushSettings, token), callback)
        else
            callback?.fail(VKApiExecutionException(-3, "account.registerDevice", false,
                "Не задан один из параметров", Bundle.EMPTY))
    }

    fun unregisterDevice(callback: VKApiCallback<Boolean>? = null) {
        VK.execute(VKAccountUnregisterDevice(), callback)
    }

    fun getCounters(callback: VKApiCallback<VKApiAccountCountersResponse>?) {
        // The counter names are fixed here and sent as one comma-separated string, so callers
        // cannot ask for a subset.
        val filters = "friends,friends_suggestions,messages,photos,videos,gifts,events,groups,notifications"
        VK.execute(
            VKAccountGetCountersRequest(
                filters
            ), callback
        )
    }

    /**
     * All arguments default to null, and what the request sends for nulls is up to
     * VKAccountSetPushSettingsRequest. A JSON result is passed with the callback to
     * APIManager.handleSuccessOrError, while request failures go straight to onError.
     */
    fun setPushSettings(settings: AccountPushSettings.PushNotificationsSettings? = null, soundName: String? = null, soundPath: String? = null, callback: ActionCallback? = null) {
        VK.execute(VKAccountSetPushSettingsRequest(settings, soundName, soundPath), object : VKApiCallback<JSONObject> {
            override fun success(result: JSONObject) {
                APIManager.handleSuccessOrError(result, callback)
            }

            override fun fail(error: VKApiExecutionException) {
                callback?.onError(error)
            }
        } )
    }

    /**
     * Reports through a VKApiCallback<Int> instead of an ActionCallback. The value is
     * optInt("response"), so a missing or non-numeric response field yields 0 rather than a
     * failure.
     */
    fun updatePushSettings(settings: AccountPushSettings.PushNotificationsSettings?, callback: VKApiCallback<Int>?) {
        VK.execute(VKAccountSetPushSettingsRequest(settings), object : VKApiCallback<JSONObject> {
            override fun success(result: JSONObject) {
                callback?.success(result.optInt("response"))
            }

            override fun fail(error: VKApiExecutionException) {
                callback?.fail(error)
            }
        } )
    }

    fun getPushSettings(callback: VKApiCallback<AccountPushSettings>?) {
        VK.execute(VKAccountGetPushSettingsRequest(), callback)
    }

    /**
     * time may be null; it and peerId go unchanged to VKAccountSetSilenceModeRequest, and the
     * outcome reaches the callback the same way as in setPushSettings.
     */
    fun setSilenceMode(time: Int?, peerId: Long = 0, callback: ActionCallback?) {
        // A peerId of 0 is the default sent when the caller gives none.
        VK.execute(VKAccountSetSilenceModeRequest(time, peerId), object : VKApiCallback<JSONObject> {
            override fun success(result: JSONObject) {
                APIManager.handleSuccessOrError(result, callback)
            }

            override fun fail(error: VKApiExecutionException) {
                callback?.onError(error)
            }
        } )
    }

    /**
     * Uses the same request type as setSilenceMode, but peerId has no default here and must be
     * given.
     */
    fun setSilenceSound(peerId: Long, sound: Boolean, callback: ActionCallback?) {
        // Sends the silence request with no time (time null) and the sound flag set.
        VK.execute(VKAccountSetSilenceModeRequest(null, peerId, sound), object : VKApiCallback<JSONObject> {
            override fun success(result: JSONObject) {
                APIManager.handleSuccessOrError(result, callback)
            }

            override fun fail(error: VKApiExecutionException) {
                callback?.onError(error)
            }
        } )
    }

    /**
     * Both passwords must be non-empty, or the callback gets code -3 and no request is made; no
     * other checks on the passwords happen here.
     */
    fun changePassword(oldPassword: String, newPassword: String, callback: VKApiCallback<String>?) {
        if (oldPassword.isNotEmpty() && newPassword.isNotEmpty())
            VK.execute(VKAccountChangePasswordRequest(oldPassword, newPassword), callback)
        else
            callback?.fail(VKApiExecutionException(-3, "account.changePassword", false,
                "Не задан один из параметров", Bundle.EMPTY))
    }

    /**
     * Sends the online request only when VK.isLoggedIn() is true; otherwise the callback receives
     * code -3 under account.setOnline.
     */
    fun setOnline(callback: VKApiCallback<Boolean>?) {
        if (VK.isLoggedIn())
            VK.execute(VKAccountSetOnlineRequest(true), callback)
        else
            callback?.fail(VKApiExecutionException(-3, "account.setOnline", false,
                "Не задан один из параметров", Bundle.EMPTY))
    }

    /**
     * Same login guard as setOnline, but the local failure carries code -1 and an authorization
     * message instead of -3.
     */
    fun setOffline(callback: VKApiCallback<Boolean>? = null) {
        if (VK.isLoggedIn())
            VK.execute(VKAccountSetOfflineRequest(), callback)
        else
            callback?.fail(VKApiExecutionException(-1, "account.setOffline", false,
                "Ошибка авторизации. Вы не авторизованы.", Bundle.EMPTY))
    }

    /**
     * Pages through the banned list: offset 0 with count 10 gives the first ten entries, and
     * offset 10 gives the next ten. fields is sent as one comma-separated string.
     */
    fun getBanned(
        offset: Int = 0,
        count: Int = 10,
        fields: String = "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
        callback: VKApiCallback<KListUsersGroupsResponse>? = null
    ) {
        VK.execute(VKAccountGetBannedRequest(offset, count, fields), callback)
    }

    /**
     * A userId of 0 is rejected locally with code -3; any other value, negative ids included, is
     * sent as given.
     */
    fun unbanUser(userId: Int, callback: VKApiCallback<Boolean>?) {
        if (userId != 0)
            VK.execute(VKAccountUnbanUserRequest(userId), callback)
        else
            callback?.fail(VKApiExecutionException(-3, "account.unban", false,
                "Не задан один из параметров", Bundle.EMPTY))
    }

    /**
     * Mirrors unbanUser, with the same zero check and code -3 but the method name account.ban.
     */
    fun banUser(userId: Int, callback: VKApiCallback<Boolean>?) {
        if (userId != 0)
            VK.execute(VKAccountBanUserRequest(userId), callback)
        else
            callback?.fail(VKApiExecutionException(-3, "account.ban", false,
                "Не задан один из параметров", Bundle.EMPTY))
    }

    fun getProfileInfo(callback: VKApiCallback<VKApiProfileInfoResponse>?) {
        VK.execute(VKAccountGetProfileInfoRequest(), callback)
    }

    /**
     * Arguments are passed by position to VKAccountSaveProfileInfoRequest, so their order here
     * must match that constructor.
     */
    fun saveProfileInfo(
        firstName: String?,
        lastName: String?,
        maidenName: String?,
        screenName: String?,
        sex: Int?,
        relation: Int?,
        relationPartnerId: Int?,
        bdate: String?,
        bdateVisibility: Int?,
        homeTown: String?,
        countryId: Int?,
        cityId: Int?,
        status: String?,
        callback: VKApiCallback<VKApiSaveProfileInfoResponse>?
    ) {
        // The fifth constructor argument stays null here; cancelNameChange fills that same slot
        // with its request id and leaves every other argument null.
        VK.execute(
            VKAccountSaveProfileInfoRequest(
                firstName,
                lastName,
                maidenName,
                screenName,
                null,
                sex,
                relation,
                relationPartnerId,
                bdate,
                bdateVisibility,
                homeTown,
                countryId,
                cityId,
                status
            ), callback
        )
    }

    /**
     * A null requestId fails locally with code -4 under cancelNameRequest; otherwise only the
     * request id is set and every profile field is sent as null.
     */
    fun cancelNameChange(requestId: Int?, callback: VKApiCallback<VKApiSaveProfileInfoResponse>?) {
        if (requestId != null)
            VK.execute(VKAccountSaveProfileInfoRequest(
                null,
                null,
                null,
                null,
                requestId,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
            ), callback)
        else
            callback?.fail(VKApiExecutionException(-4, "cancelNameRequest", false,
                "Один из обязательных параметров null: request_id", Bundle.EMPTY))
    }
}
