/*
 * Routes the app's network work. Calls to the social network's API go through the SDK's
 * VK.execute, and calls to the app's own backend go as query or form requests on one shared OkHttp
 * client. Most public methods check their inputs first; on bad input they report through the given
 * callback with a negative error code and send nothing. Backend replies arrive on OkHttp threads,
 * where the nested Callback classes parse them and post results to the main looper, some falling
 * back to Realm or CacheManager copies. onLaunch runs after sign-in, and shared state
 * (serverToken, userId, settings, currentUser) is filled lazily from preferences, Realm or backend
 * replies.
 */
package api

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.app.AlarmManagerCompat
import org.greenrobot.eventbus.EventBus
import com.alsarex.kontakt.App
import com.alsarex.kontakt.LoginActivity
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.KTemplate
import com.alsarex.kontakt.model.TemplateCategory
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.WatchingStatus
import com.alsarex.kontakt.receivers.ConstantOnlineReceiver
import com.alsarex.kontakt.services.LongPollService
import com.alsarex.kontakt.vk.api.model.KMainStartInfoResponse
import com.alsarex.kontakt.vk.api.model.KontactAppMagazinesResponse
import com.alsarex.kontakt.vk.api.model.KontactUserProfileResponse
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.alsarex.kontakt.vk.api.model.VKApiGetCommentsResponse
import com.alsarex.kontakt.vk.api.model.VKApiPageResponse
import com.alsarex.kontakt.vk.api.requests.execute.VKExecuteMainStartInfoRequest
import com.alsarex.kontakt.vk.api.requests.execute.VKExecuteUserProfileInfoRequest
import com.alsarex.kontakt.vk.api.requests.execute.VKExecuteUsersGroupsRequest
import com.alsarex.kontakt.vk.api.requests.market.VKMarketCreateCommentRequest
import com.alsarex.kontakt.vk.api.requests.market.VKMarketDeleteCommentRequest
import com.alsarex.kontakt.vk.api.requests.market.VKMarketEditCommentRequest
import com.alsarex.kontakt.vk.api.requests.market.VKMarketGetCommentsRequest
import com.alsarex.kontakt.vk.api.requests.market.VKMarketReportCommentRequest
import com.alsarex.kontakt.vk.api.requests.market.VKMarketReportRequest
import com.alsarex.kontakt.vk.api.requests.market.VKMarketRestoreCommentRequest
import com.alsarex.kontakt.vk.api.requests.pages.VKPagesGetRequest
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosCreateCommentRequest
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosDeleteCommentRequest
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosEditCommentRequest
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosGetCommentsRequest
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosReportCommentRequest
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosReportRequest
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosRestoreCommentRequest
import com.alsarex.kontakt.vk.api.requests.status.VKStatusSetRequest
import com.alsarex.kontakt.vk.api.requests.utils.VKUtilsCheckLinkRequest
import com.alsarex.kontakt.vk.api.requests.utils.VKUtilsResolveScreenNameRequest
import com.alsarex.kontakt.vk.api.requests.video.VKVideoCreateCommentRequest
import com.alsarex.kontakt.vk.api.requests.video.VKVideoDeleteCommentRequest
import com.alsarex.kontakt.vk.api.requests.video.VKVideoEditCommentRequest
import com.alsarex.kontakt.vk.api.requests.video.VKVideoReportCommentRequest
import com.alsarex.kontakt.vk.api.requests.video.VKVideoReportRequest
import com.alsarex.kontakt.vk.api.requests.video.VKVideoRestoreCommentRequest
import com.alsarex.kontakt.vk.api.requests.video.VKVideosGetCommentsRequest
import com.alsarex.kontakt.vk.api.requests.wall.VKWallCreateCommentRequest
import com.alsarex.kontakt.vk.api.requests.wall.VKWallDeleteCommentRequest
import com.alsarex.kontakt.vk.api.requests.wall.VKWallEditCommentRequest
import com.alsarex.kontakt.vk.api.requests.wall.VKWallReportCommentRequest
import com.alsarex.kontakt.vk.api.requests.wall.VKWallReportPostRequest
import com.alsarex.kontakt.vk.api.requests.wall.VKWallRestoreCommentRequest
import com.google.firebase.iid.FirebaseInstanceId
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.VKApiConfig
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.api.sdk.requests.VKRequest
import com.vk.sdk.api.model.VKApiOwner
import com.vk.sdk.api.model.VKList
import app.data.CacheManager
import app.data.LanguageManager
import app.data.StoryCache
import app.data.TokenStore
import app.kontakt.extensions.isOnlineStatusEnabled
import app.kontakt.extensions.loadAccountUser
import app.kontakt.extensions.loadMagazines
import app.kontakt.extensions.loadTemplateCategories
import app.kontakt.extensions.loadTemplates
import app.kontakt.extensions.openDefaultRealm
import java.io.IOException
import kotlin.concurrent.thread
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import app.net.search.SearchHintsRequest
import com.google.android.gms.tasks.Task
import app.util.PrefsHelper
import app.vk.api.VKUsers
import app.vk.api.VkAccountApi
import app.data.RealmDatabaseManager
import app.kontakt.extensions.awaitCommand
import app.kontakt.extensions.saveTemplateCategory
import com.alsarex.kontakt.vk.api.model.KontactGroupProfileResponse
import com.alsarex.kontakt.vk.api.model.KontactWatchingEventsResponse
import com.alsarex.kontakt.vk.api.requests.execute.VKExecuteGroupProfileInfoRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import ui.callback.Result

/**
 * The object keeps an application Context in appContext for the whole process lifetime, which is
 * what this lint suppression covers. It also implements LoginActivity's listener, so sign-in ends
 * in onLaunch.
 */
@SuppressLint("StaticFieldLeak")
object APIManager : LoginActivity.LoginListener {
    /**
     * One client is shared by every httpGet, httpPost, httpPut and httpDelete call here and handed
     * out by getHttpClient, so all backend traffic uses the same connection pool and dispatcher.
     */
    private val httpClient = OkHttpClient()

    /**
     * The app's backend and the social network's API host. The system properties kontakt.backend
     * and kontakt.api.host, read at start, point them at other servers.
     */
    val backendUrl: String get() = System.getProperty("kontakt.backend") ?: "https://api.backend.example/v1"
    /**
     * Unlike backendUrl, whose getter reads its property on every access, this value is computed
     * once on first access and then stays fixed for the process.
     */
    val apiHost: Lazy<String> = lazy { System.getProperty("kontakt.api.host") ?: VKApiConfig.DEFAULT_API_DOMAIN }
    /**
     * Set by initialize. onLaunch stops and starts LongPollService through it, and getUserId reads
     * preferences through it. While it is null, those service calls are skipped and getUserId
     * falls back to 0.
     */
    var appContext: Context? = null
        get() {
            return field
        }
    /**
     * Backend settings as a string-keyed map, written by ParseAndStoreTask after Gson parsing and
     * read by isSignEnabled; it stays null until that task has run.
     */
    var settings: Map<String, Any>? = null
    /**
     * Value sent as the auth_token parameter. When it is empty, onLaunch registers the user
     * through loadUserInfo. Several methods refill it from the scoped server_token preference
     * before each request, while fetchCurrentUser sends whatever is held.
     */
    var serverToken = ""

    @JvmField var userId = 0
    /**
     * Last user loaded by getCurrentUser; it is reloaded once its id no longer matches getUserId.
     */
    private var currentUser: User? = null


    /**
     * Callback for actions that have no result value: onSuccess when they succeed, otherwise the
     * inherited onError.
     */
    abstract class ActionCallback : ErrorCallback() {
        abstract fun onSuccess()
    }

    /**
     * Base for error-only reporting. onError does nothing unless overridden, and methods here pass
     * null when a failure has no VK error details, such as a network error or an empty body.
     */
    abstract class ErrorCallback {
        open fun onError(vk: VKApiExecutionException?) {}
    }

    /**
     * The signed-in account's id, under which the stored rows are kept.
     */
    object AccountManager {
        /**
         * All three functions return getUserId(), so they share its lazy preference read and its 0
         * fallback.
         */
        fun getMyId(): Int = getUserId()

        fun currentAccountId(): Int = getUserId()

        fun getCurrentUserId(): Int = getUserId()
    }

    /**
     * Marker event with no data. onLaunch posts it on EventBus's default bus after the services
     * and the instance id request have been started.
     */
    class UserLoggedInEvent

    /**
     * Post-login sequence, run in a fixed order. The session token is saved and LongPollService
     * restarted before the user is loaded. actionCallback fires only after user data is handled:
     * through LoadUserCallback when no serverToken is held, or right after fetchCurrentUser is
     * started when one is.
     */
    override fun onLaunch(context: Context, actionCallback: ActionCallback?) {
        if (context.applicationContext is App) {
            (context.applicationContext as App).run {
                // Removing before adding keeps the app's token-expired handler registered once,
                // even when onLaunch runs again in the same process.
                VK.removeTokenExpiredHandler(tokenExpiredHandler)
                VK.addTokenExpiredHandler(tokenExpiredHandler)
            }
        }
        TokenStore.saveToken(context)
        try {
            // Stopping before starting makes LongPollService restart with the new session. Each
            // call is wrapped on its own, so a failure to stop still lets the start happen.
            appContext?.stopService(Intent(appContext, LongPollService::class.java))
        } catch (e: Exception) {
            Log.e("APIManager", "notifyUserLoggedIn, stopService, error: $e")
        }
        try {
            appContext?.startService(Intent(appContext, LongPollService::class.java))
        } catch (e: Exception) {
            Log.e("APIManager", "notifyUserLoggedIn, startService, error: $e")
        }
        // The instance id arrives asynchronously; onInstanceIdReceived then decides whether push
        // settings must be fetched before the token step runs.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task -> onInstanceIdReceived(context, task) }
        EventBus.getDefault().post(UserLoggedInEvent())
        // Without a backend token, the user is first posted to the backend, and actionCallback is
        // only called from that chain. With a token, fetchCurrentUser runs without a callback and
        // success is reported at once, before its reply arrives.
        if (serverToken.isEmpty())
            loadUserInfo(context, LoadUserCallback(actionCallback)) else {
            fetchCurrentUser(null)
            actionCallback?.onSuccess()
        }
        if (isOnlineStatusEnabled(context)) {
            // 5 * 60 * 1000 = 300000 ms. The alarm below is set 20000 ms earlier than that, so it
            // fires 280000 ms (4 min 40 s) after now.
            val period = 5 * 60 * 1000

            (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.let { alarmManager ->
                val intent = PendingIntent.getBroadcast(
                    context, 0,
                    Intent(context, ConstantOnlineReceiver::class.java),
                    if (Build.VERSION.SDK_INT >= 23) {
                        // FLAG_IMMUTABLE exists only from API 23, hence the version check.
                        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0
                        // for ConstantOnlineReceiver.
                        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    } else {
                        PendingIntent.FLAG_CANCEL_CURRENT
                    }
                )
                // Cancelling first clears any alarm already set with an equal PendingIntent, so
                // repeated launches leave one pending alarm. The exact, allow-while-idle
                // RTC_WAKEUP alarm wakes the device even in Doze.
                alarmManager.cancel(intent)
                AlarmManagerCompat.setExactAndAllowWhileIdle(
                    alarmManager,
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + period - 20000,
                    intent
                )
            }

        }
        logEvent("APP.AUTHENTICATED", null)
    }

    /**
     * Runs when the Firebase instance id task completes. A failed task only logs a warning, so no
     * push token work follows. On success the token step is wrapped in PushTokenAction and either
     * run now or after push settings arrive.
     */
    private fun onInstanceIdReceived(context: Context, task: Task<*>) {
        if (!task.isSuccessful) {
            Log.w("APIManager", "getInstanceId failed", task.exception)
            return
        }
        val onReady: () -> Unit = PushTokenAction(task, context)
        val pushSettings = PrefsHelper.getScopedString(context, "push_settings", "")
        // Push settings are loaded first when none are stored yet
        if (pushSettings.isNullOrEmpty()) {
            VkAccountApi.getPushSettings(PushSettingsCallback(context, onReady))
        } else {
            onReady()
        }
    }

    /**
     * Loads the combined start data in one execute request. When the SDK holds no session, the
     * callback fails at once with code -1 and no request is sent.
     */
    fun getMainStartInfo(userId: Int, withUser: Boolean, callback: VKApiCallback<KMainStartInfoResponse>?) {
        if (!VK.isLoggedIn()) {
            callback?.fail(
                VKApiExecutionException(
                    -1, "getMainStartInfo", false,
                    "\u041e\u0448\u0438\u0431\u043a\u0430 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438. \u0412\u044b \u043d\u0435 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u043e\u0432\u0430\u043d\u044b.",
                    Bundle.EMPTY
                )
            )
        } else
            VK.execute(VKExecuteMainStartInfoRequest(userId, withUser), callback)
    }

    /**
     * Sends the account user to the backend's users endpoint. If no user is cached in memory or in
     * Realm, the user is first fetched from the social network with the long field list.
     * UserCallback then continues with the same URL, context and callback.
     */
    fun loadUserInfo(context: Context, actionCallback: ActionCallback?) {
        val user = getCurrentUser()
        if (user == null) {
            val userId = getUserId()
            VKUsers.getByIdAsync(userId, "sex,bdate,city,country,photo_100,photo_200,photo_200_orig,photo_max,photo_max_orig,photo_id,online,last_seen,common_count,status,counters,friend_status,is_favorite,can_write_private_message,can_post,can_see_all_posts,blacklisted_by_me,verified,blacklisted,is_hidden_from_feed,crop_photo", UserCallback(actionCallback, "$backendUrl/users", context))
        } else {
            postUserInfo("$backendUrl/users", context, actionCallback, user)
        }
    }

    /**
     * Posts id, names and sex as a form. sex is mapped only two ways: 1 becomes female and every
     * other value becomes male. For example, sex = 2 sends male and sex = 0 also sends male.
     */
    internal fun postUserInfo(url: String, context: Context, actionCallback: ActionCallback?, user: User) {
        val httpParams = mapOf(
            "id" to user.id.toString(),
            "first_name" to user.first_name,
            "last_name" to user.last_name,
            "sex" to if (user.sex == 1) "female" else "male"
        )

        try {
            // OkHttp calls these methods on its own threads, so every user-visible result is
            // posted to the main looper, where Toast and the callers' UI code must run.
            httpPost(url, httpParams, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, context.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                        actionCallback?.onError(null)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // A response body can be read only once, so it is kept in responseBody. A
                    // non-empty body is parsed by AuthParser on a new thread rather than on the
                    // OkHttp thread.
                    val responseBody = response.body?.string()
                    if (!responseBody.isNullOrEmpty()) {
                        thread(block = AuthParser(responseBody, context, actionCallback))
                    } else {
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(context, context.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                            actionCallback?.onError(null)
                        }
                    }
                }
            })
        } catch (ex: Exception) {
            // Reached when the request cannot even be built or queued, for example when url cannot
            // be parsed. The error is reported on the main looper like a network failure, but
            // without a toast.
            Handler(Looper.getMainLooper()).post { notifyPostUserInfoError(actionCallback) }
        }
    }

    private fun notifyPostUserInfoError(actionCallback: ActionCallback?) {
        actionCallback?.onError(null)
    }

    /**
     * No input checks are made here: an empty link or a null callback is handed to VK.execute as
     * it is.
     */
    fun checkLink(link: String, callback: VKApiCallback<String>?) {
        VK.execute(VKUtilsCheckLinkRequest(link), callback)
    }

    /**
     * Resolves a screen name into the String and Int pair the request returns; no login check is
     * made first.
     */
    fun resolveScreenName(screenName: String, callback: VKApiCallback<Pair<String, Int>>?) {
        VK.execute(VKUtilsResolveScreenNameRequest(screenName), callback)
    }

    fun getPages(
        groupId: Int,
        pageId: Int? = null,
        global: Boolean = false,
        needHtml: Boolean = false,
        search: String? = null,
        withSource: Boolean = false,
        withCounters: Boolean = false,
        callback: VKApiCallback<VKApiPageResponse>? = null
    ) {
        // Fails with -1 and sends nothing when no session is held; otherwise one pages request is
        // executed for the given group and page.
        if (!VK.isLoggedIn()) {
            callback?.fail(
                VKApiExecutionException(
                    -1, "pagesGet", false,
                    "\u041e\u0448\u0438\u0431\u043a\u0430 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438. \u0412\u044b \u043d\u0435 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u043e\u0432\u0430\u043d\u044b.",
                    Bundle.EMPTY
                )
            )
        } else
            VK.execute(
                VKPagesGetRequest(
                    groupId,
                    pageId,
                    global,
                    false,
                    search,
                    needHtml = needHtml
                ), callback
            )
    }

    /**
     * Fetches comments for a video, photo or market item. An ownerId of 0 fails with -3. Any other
     * type, including post, fails with -5.
     */
    fun getComments(
        type: String,
        ownerId: Int,
        itemId: Int,
        startCommentId: Int?,
        offset: Int = 0,
        count: Int,
        sort: String = "desc",
        accessKey: String? = null,
        callback: VKApiCallback<VKApiGetCommentsResponse>?
    ) {
        if (ownerId == 0) {
            callback?.fail(
                VKApiExecutionException(
                    -3, "getComments", false,
                    "\u041d\u0435 \u0437\u0430\u0434\u0430\u043d \u043e\u0434\u0438\u043d \u0438\u0437 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432",
                    Bundle.EMPTY
                )
            )
            return
        }
        // Profile fields requested for comment authors; getOwners below asks for the same list for
        // search results.
        val fields =
            "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
        // Each constructor takes its arguments in its own order (count is third for market and
        // sixth for the others), so reordering a branch silently shifts values. Only the photo
        // request receives accessKey.
        val request: VKRequest<VKApiGetCommentsResponse> = when (type) {
            "video" ->
                VKVideosGetCommentsRequest(
                    ownerId, itemId, true, startCommentId, offset, count, sort, true, fields
                )

            "photo" ->
                VKPhotosGetCommentsRequest(
                    ownerId, itemId, true, startCommentId, offset, count, sort, accessKey, true,
                    fields
                )

            "market" ->
                VKMarketGetCommentsRequest(
                    ownerId, itemId, count, true, startCommentId, offset, sort, true, fields
                )

            else -> null
        } ?: run {
            // The when yields null for unknown types. This run block reports -5 and returns from
            // getComments, so request is non-null below.
            callback?.fail(
                VKApiExecutionException(
                    -5, "getComments", false,
                    "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430",
                    Bundle.EMPTY
                )
            )
            return
        }
        VK.execute(request, callback)
    }

    /**
     * Returns template categories from Realm when a non-empty cached list exists for the current
     * account, synchronously on the caller's thread. Otherwise it fetches them from the backend,
     * and TemplateCategoriesCallback falls back to the cache again when that fails.
     */
    fun getCategories(context: Context?, callback: VKApiCallback<VKList<TemplateCategory>>?) {
        if (context == null) {
            callback?.fail(
                VKApiExecutionException(
                    -2, "getCategories", false,
                    "Context \u043d\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442",
                    Bundle.EMPTY
                )
            )
            return
        }
        // use closes the Realm instance after loading, also when loading throws.
        val cache = openDefaultRealm().use { realm ->
            realm.loadTemplateCategories(1, getUserId(), 180000L)
        }
        if (cache != null && cache.isNotEmpty()) {
            callback?.success(cache)
        } else {
            val urlString = "$backendUrl/categories"
            // The token is refilled from the scoped server_token preference only when none is held
            // in memory; a token that is still empty is sent as an empty auth_token.
            if (serverToken.isEmpty())
                serverToken = PrefsHelper.getScopedString(context, "server_token") ?: ""
            val httpParams = mapOf("auth_token" to serverToken)

            try {
                httpGet(urlString, httpParams, TemplateCategoriesCallback(callback))
            } catch (ex: Exception) {
                // A synchronous failure while building or queueing the request ends in
                // retryGetCategories on the main looper, the same path TemplateCategoriesCallback
                // takes on network errors.
                Handler(Looper.getMainLooper()).post { retryGetCategories(callback) }
            }
        }
    }

    /**
     * Second look at the Realm cache after a failed fetch. A non-empty list still succeeds;
     * otherwise the callback fails with -5. An empty cache and a missing one are treated alike.
     */
    private fun retryGetCategories(callback: VKApiCallback<VKList<TemplateCategory>>?) {
        val cache = openDefaultRealm().use { realm ->
            realm.loadTemplateCategories(1, getUserId(), 180000L)
        }
        if (cache != null && cache.isNotEmpty()) {
            callback?.success(cache)
        } else {
            callback?.fail(
                VKApiExecutionException(
                    -5, "getCategories", false,
                    "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430",
                    Bundle.EMPTY
                )
            )
        }
    }

    /**
     * Delivers cached magazines first when any exist, then still asks the backend. The callback
     * can therefore receive a cached success followed by a fresh success or a failure. The token
     * is always reread from preferences here, and an empty one fails with -5 without a request.
     */
    fun getJournals(context: Context?, userId: Int, callback: VKApiCallback<KontactAppMagazinesResponse>?) {
        if (context == null) {
            callback?.fail(
                VKApiExecutionException(
                    -2, "getJournals", false,
                    "Context \u043d\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442",
                    Bundle.EMPTY
                )
            )
            return
        }
        val realm = openDefaultRealm()
        val cache = realm.loadMagazines(userId)
        if (!realm.isClosed) {
            realm.close()
        }
        val cacheIsEmpty = cache.isEmpty()
        if (!cacheIsEmpty) {
            callback?.success(KontactAppMagazinesResponse(cache))
        }
        serverToken = PrefsHelper.getScopedString(context, "server_token") ?: ""
        if (serverToken.isEmpty()) {
            callback?.fail(
                VKApiExecutionException(
                    -5, "getJournals", false,
                    "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430",
                    Bundle.EMPTY
                )
            )
            return
        }
        val urlString = "$backendUrl/magazines"
        val httpParams = mapOf("auth_token" to serverToken)

        try {
            httpGet(urlString, httpParams, JournalsCallback(callback))
        } catch (ex: Exception) {
            // Building or queueing the request failed synchronously, so -5 is reported on the main
            // looper.
            Handler(Looper.getMainLooper()).post { notifyJournalsFailed(callback) }
        }
    }

    private fun notifyJournalsFailed(callback: VKApiCallback<KontactAppMagazinesResponse>?) {
        callback?.fail(
            VKApiExecutionException(
                -5, "getJournals", false,
                "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430",
                Bundle.EMPTY
            )
        )
    }

    /**
     * Cached templates for the category win when the list is non-empty. Otherwise they are fetched
     * from the backend, and TemplatesCallback both parses the reply and stores its raw text.
     */
    fun getTemplatesForCategory(context: Context?, category: TemplateCategory, callback: VKApiCallback<VKList<KTemplate>>?) {
        if (context == null) {
            callback?.fail(
                VKApiExecutionException(
                    -2, "getTemplatesForCategoryId", false,
                    "Context \u043d\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442",
                    Bundle.EMPTY
                )
            )
            return
        }
        val cache = openDefaultRealm().use { realm ->
            realm.loadTemplates(category.id, getUserId(), 180000L)
        }
        if (cache != null && cache.isNotEmpty()) {
            callback?.success(cache)
        } else {
            // The path is built from category.id; for example, id 7 gives categories/7/templates
            // under backendUrl.
            val urlString = "$backendUrl/categories/" + category.id + "/templates"
            if (serverToken.isEmpty())
                serverToken = PrefsHelper.getScopedString(context, "server_token") ?: ""
            val httpParams = mapOf("auth_token" to serverToken)

            try {
                httpGet(urlString, httpParams, TemplatesCallback(callback, category))
            } catch (ex: Exception) {
                // The failure message has the exception's text appended, unlike most -5 errors
                // here.
                Handler(Looper.getMainLooper()).post { notifyTemplatesFailed(callback, ex) }
            }
        }
    }

    private fun notifyTemplatesFailed(callback: VKApiCallback<VKList<KTemplate>>?, e: Exception) {
        callback?.fail(
            VKApiExecutionException(
                -5, "getTemplatesForCategoryId", false,
                "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430" + e,
                Bundle.EMPTY
            )
        )
    }

    /**
     * Asks the backend for the active watchings list and passes the reply to WatchingListCallback
     * with context and userId. When the request cannot be sent, the last cached active list for
     * userId is delivered instead.
     */
    fun getActiveWatchingUsers(context: Context?, userId: Int, callback: VKApiCallback<List<Int>>?) {

        if (context == null) {
            callback?.fail(
                VKApiExecutionException(
                    -2, "getActiveWatchingUsers", false,
                    "Context \u043d\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442",
                    Bundle.EMPTY
                )
            )
            return
        } else {
            // The token is reread from preferences on every call; the query carries auth_token and
            // type=active.
            serverToken = PrefsHelper.getScopedString(context, "server_token") ?: ""
            val httpParams = mapOf(
                "auth_token" to serverToken,
                "type" to "active"
            )

            try {
                httpGet(
                    "$backendUrl/watchings",
                    httpParams,
                    WatchingListCallback(context, userId, callback)
                )
            } catch (ex: Exception) {
                Handler(Looper.getMainLooper()).post {
                    notifyActiveWatchingFailed(context, userId, callback)
                }

            }
        }
    }

    /**
     * Cache fallback: the ids stored under watching_list_active, keyed by userId as a string. A
     * null read fails with -5, while an empty cached list still counts as success.
     */
    private fun notifyActiveWatchingFailed(context: Context, userId: Int, callback: VKApiCallback<List<Int>>?) {
        val cached = CacheManager.readCachedIds(context, "watching_list_active", userId.toString())
        if (cached != null) {
            callback?.success(cached)
        } else {
            callback?.fail(
                VKApiExecutionException(
                    -5, "getActiveWatchingUsers", false,
                    "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430",
                    Bundle.EMPTY
                )
            )
        }
    }

    /**
     * Turns watching of vkId on or off with a PUT to watchings, sending status as 1 or 0. A null
     * context or an empty vkId reports onError(null) at once. WatchingCallback also receives the
     * watching_events URL, the id and the status.
     */
    fun setWatchingStatus(context:Context?, vkId: String?, status: Boolean, actionCallback: ActionCallback?) {
        if (context != null && !vkId.isNullOrEmpty()) {
            serverToken = PrefsHelper.getScopedString(context, "server_token") ?: ""
            val urlString = "$backendUrl/watchings"
            val httpParams = mapOf(
                "auth_token" to serverToken,
                "vk_id" to vkId,
                "status" to if (status) "1" else "0"
            )

            val logUrl = "$backendUrl/watching_events"
            try {
                httpPut(
                    urlString,
                    httpParams,
                    WatchingCallback(status, logUrl, vkId, actionCallback)
                )
            } catch (ex: Exception) {
                Handler(Looper.getMainLooper()).post { notifyWatchingStatusError(actionCallback) }
            }
        } else {
            actionCallback?.onError(null)
        }
    }

    private fun notifyWatchingStatusError(actionCallback: ActionCallback?) {
        actionCallback?.onError(null)
    }

    /**
     * Reads the watching events for userId, which is sent as vk_id. WatchingEventsCallback parses
     * the array, and every failure path ends in -5.
     */
    fun getWatchingEvents(context: Context?, userId: Int, callback: VKApiCallback<List<WatchingStatus>>?) {
        if (context == null) {
            callback?.fail(
                VKApiExecutionException(
                    -2, "getWatchingEvents", false,
                    "Context \u043d\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442",
                    Bundle.EMPTY
                )
            )
            return
        }
        serverToken = PrefsHelper.getScopedString(context, "server_token") ?: ""
        val urlString = "$backendUrl/watching_events"
        val httpParams = mapOf(
            "auth_token" to serverToken,
            "vk_id" to userId.toString()
        )

        try {
            httpGet(urlString, httpParams, WatchingEventsCallback(callback))
        } catch (ex: Exception) {
            Handler(Looper.getMainLooper()).post { notifyWatchingEventsFailed(callback) }
        }
    }

    private fun notifyWatchingEventsFailed(callback: VKApiCallback<List<WatchingStatus>>?) {
        callback?.fail(
            VKApiExecutionException(
                -5, "getWatchingEvents", false,
                "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430",
                Bundle.EMPTY
            )
        )
    }

    /**
     * Records one watching event by POST: fromUserId becomes vk_id, friendVkId becomes
     * friend_vk_id, and status becomes the operation value 1 or 0. A null context reports
     * onError(null) without a request.
     */
    fun sendWatchingEvent(context: Context?, fromUserId: Int, friendVkId: Int, status: Boolean, actionCallback: ActionCallback?) {
        if (context == null) {
            actionCallback?.onError(null)
            return
        }
        serverToken = PrefsHelper.getScopedString(context, "server_token") ?: ""
        val urlString = "$backendUrl/watching_events"
        val httpParams = mapOf(
            "auth_token" to serverToken,
            "vk_id" to fromUserId.toString(),
            "friend_vk_id" to friendVkId.toString(),
            "operation" to if (status) "1" else "0"
        )

        try {
            httpPost(urlString, httpParams, NetCallback(actionCallback))
        } catch (ex: Exception) {
            Handler(Looper.getMainLooper()).post { notifyWatchingEventError(actionCallback) }
        }
    }

    private fun notifyWatchingEventError(actionCallback: ActionCallback?) {
        actionCallback?.onError(null)
    }

    /**
     * True only when settings holds sign_enabled as a Boolean true. Gson maps JSON numbers to
     * Double, so {"sign_enabled": true} gives true while {"sign_enabled": 1} gives false. A null
     * settings map also gives false.
     */
    fun isSignEnabled(): Boolean {
        var signEnabled = false
        settings?.let {
            if (it.containsKey("sign_enabled") && it["sign_enabled"] as? Boolean == true)
                signEnabled = true
        }
        return signEnabled
    }

    /**
     * Sets the cached id directly; setting 0 makes the next getUserId read preferences again.
     */
    fun setUserId(userId: Int) {
        this.userId = userId
    }

    /**
     * Lazily fills userId from the user_id preference string. For example, a stored "12345" is
     * parsed once, and later calls return 12345 without reading preferences. A missing value or a
     * null appContext yields 0, which is retried on the next call.
     */
    fun getUserId(): Int {
        if (userId == 0) {
            userId = appContext?.getSharedPreferences("com.vkontakte.android_pref_name", 0)?.getString("user_id", "0")?.toInt() ?: 0
        }
        return userId
    }

    fun getCurrentUser(): User? {
        val id = getUserId()
        // Reloads when nothing is cached or the account has changed. If Realm has no account user,
        // currentUser stays null and Realm is opened again on every call.
        if (currentUser == null || currentUser?.id != id) {
            val realm = openDefaultRealm()
            val accountUser = realm.loadAccountUser(id)
            // The User is built from the Realm row's simple JSON form rather than holding the row
            // itself, and this happens before the Realm is closed.
            currentUser = accountUser?.let { User(it.toSimpleJsonObject()) }
            if (!realm.isClosed) {
                realm.close()
            }
        }
        return currentUser
    }

    /**
     * Points the session at context again after the SDK has been set up anew, with user as the
     * current account user (null: read again from Realm when first asked for).
     */
    fun initialize(context: Context, user: User?) {
        appContext = context
        currentUser = user
    }

    /**
     * Drops the cached user and the story cache, but keeps userId, serverToken and settings. A
     * following getCurrentUser therefore reloads the user from Realm for the same id.
     */
    fun clearSession() {
        currentUser = null
        StoryCache.clear()
    }

    /**
     * Looks up user.id in the cached watching_list ids stored under userId; a missing list gives
     * false.
     */
    fun isUserInWatchingList(context: Context?, user: User, userId: String): Boolean {
        val watchingList = CacheManager.readCachedIds(context, "watching_list", userId)
        return watchingList != null && watchingList.contains(user.id)
    }

    fun logEvent(event: String, params: Map<String, String>?) {
        // Event logging is a no-op
    }

    /**
     * Suspending wrapper that moves getGroupProfileInfo onto the IO dispatcher and turns a null
     * postsFilter into an empty string.
     */
    suspend fun getGroupProfile(
        groupId: Int?,
        withStories: Boolean,
        photoOffset: Int,
        photosCount: Int,
        postsFilter: String?,
        postsOffset: Int,
        postsCount: Int
    ) = withContext(Dispatchers.IO) {
        getGroupProfileInfo(
            groupId,
            withStories,
            photoOffset,
            photosCount,
            postsFilter.orEmpty(),
            postsOffset,
            postsCount
        )
    }

    /**
     * Runs the combined profile request only when userId is non-null and a session exists; if
     * either is missing, it fails with -4.
     */
    fun getUserProfileInfo(
        userId: Int?,
        withStories: Boolean,
        photoOffset: Int,
        photosCount: Int,
        postsFilter: String,
        postsOffset: Int,
        postsCount: Int,
        callback: VKApiCallback<KontactUserProfileResponse>?
    ) {
        if (userId != null && VK.isLoggedIn())
            VK.execute(
                VKExecuteUserProfileInfoRequest(userId, withStories, photoOffset, photosCount, postsFilter, postsOffset, postsCount),
                callback
            )
        else
            callback?.fail(
                VKApiExecutionException(
                    -4, "getUserProfileInfo", false,
                    "\u041e\u0434\u0438\u043d \u0438\u0437 \u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u044b\u0445 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432 null",
                    Bundle.EMPTY
                )
            )

    }

    /**
     * Fetches users and communities in one execute request, sending the ids as strings. The call
     * is rejected with -4 only when both lists are empty, so one empty list is allowed.
     */
    fun getUsersAndGroups(
        userIds: List<Int>,
        groupIds: List<Int>,
        userFields: String = "",
        groupFields: String = "",
        nameCase: String = "",
        callback: VKApiCallback<KontactUsersGroupsResponse>?
    ) {
        if (userIds.isEmpty() && groupIds.isEmpty())
            callback?.fail(
                VKApiExecutionException(
                    -4, "getUsersAndGroups", false,
                    "\u041e\u0434\u0438\u043d \u0438\u0437 \u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u044b\u0445 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432 null",
                    Bundle.EMPTY
                )
            )
        else
            VK.execute(
                VKExecuteUsersGroupsRequest(
                    userIds.map { it.toString() }, groupIds.map { it.toString()}, userFields, groupFields, nameCase
                ), callback
            )
    }


    /**
     * Loads the given users and communities; a failed request hands on empty lists.
     */
    fun loadOwners(userIds: List<Int>, groupIds: List<Int>, callback: (List<User>, List<Group>) -> Unit) {
        // users and groups are maps in the response; only their values are handed on, in the maps'
        // iteration order.
        getUsersAndGroups(userIds, groupIds, callback = object : VKApiCallback<KontactUsersGroupsResponse> {
            override fun success(result: KontactUsersGroupsResponse) {
                callback(result.users.values.toList(), result.groups.values.toList())
            }

            override fun fail(error: VKApiExecutionException) {
                callback(emptyList(), emptyList())
            }
        })
    }

    /**
     * Shortcut that keeps the default source list by passing null fields.
     */
    fun getOwners(q: String?, offset: Int, count: Int,
                  extended: Boolean, callback: VKApiCallback<List<VKApiOwner>>?) {
        getOwners(null, q, offset, count, extended, callback)
    }

    /**
     * Search hints: fields chooses the sources, falling back to the fixed list when null or empty.
     * The fixed profile field list is requested for every user found.
     */
    fun getOwners(fields: String?, q: String?, offset: Int,
                  count: Int, extended: Boolean, callback: VKApiCallback<List<VKApiOwner>>?) {
        val fieldsList: String = if (fields.isNullOrEmpty()) {
            "friends,idols,publics,groups,correspondents,mutual_friends"
        } else {
            fields
        }
        VK.execute(
            SearchHintsRequest(
                q, offset, count, fieldsList,
                "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
                extended
            ), callback
        )
    }

    /**
     * Sends a GET to users/me with the in-memory serverToken only, and the reply goes to
     * CurrentUserCallback. onLaunch calls it only when a token is held.
     */
    fun fetchCurrentUser(actionCallback: ActionCallback?) {
        val urlString = "$backendUrl/users/me"
        val httpParams = mapOf("auth_token" to serverToken)

        try {
            httpGet(urlString, httpParams, CurrentUserCallback(actionCallback))
        } catch (ex: Exception) {
            Handler(Looper.getMainLooper()).post { notifyUsersMeError(actionCallback) }
        }
    }

    private fun notifyUsersMeError(actionCallback: ActionCallback?) {
        actionCallback?.onError(null)
    }

    /**
     * Builds a GET with each param as an encoded query parameter and queues it on the shared
     * client. The !! throws before any request when url cannot be parsed, which is why callers
     * wrap this call in try/catch.
     */
    fun httpGet(url: String, params: Map<String, String>, listener: Callback) {
        val urlBuilder = url.toHttpUrlOrNull()!!.newBuilder()
        for ((key, value) in params) urlBuilder.addQueryParameter(key, value)
        val request = Request.Builder().url(urlBuilder.build()).build()
        httpClient.newCall(request).enqueue(listener)
    }

    /**
     * Same as the plain GET, but on the given client and with a User-Agent header and the app's
     * language code as Accept-Language.
     */
    fun httpGet(httpClient: OkHttpClient, url: String,
                        params: Map<String, String>, userAgent: String,
                        listener: Callback) {
        val urlBuilder = url.toHttpUrlOrNull()!!.newBuilder()
        for ((key, value) in params)
            urlBuilder.addQueryParameter(key, value)

        val request = Request.Builder()
                .header("User-Agent", userAgent)
                .header("Accept-Language", LanguageManager.getLanguageCode())
                .url(urlBuilder.build())
                .build()

        httpClient.newCall(request).enqueue(listener)
    }

    /**
     * Variant of the header GET that builds the request step by step; the headers and query string
     * are the same.
     */
    fun httpGet(httpClient: OkHttpClient, url: String,
                        params: Map<String, String>, userAgent: String,
                        response: Response, listener: Callback) {
        val urlBuilder = url.toHttpUrlOrNull()!!.newBuilder()
        for ((key, value) in params) {
            urlBuilder.addQueryParameter(key, value)
        }
        val requestBuilder = Request.Builder()
                .header("User-Agent", userAgent)
                .header("Accept-Language", LanguageManager.getLanguageCode())

        requestBuilder.url(urlBuilder.build())
        httpClient.newCall(requestBuilder.build()).enqueue(listener)
    }

    /**
     * Sends params as a form-encoded POST body. An unparseable url makes Request.Builder.url throw
     * before anything is queued.
     */
    fun httpPost(url: String, params: Map<String, String>, listener: Callback) {
        val formBody = FormBody.Builder()
        for ((key, value) in params) formBody.add(key, value)
        val request = Request.Builder().url(url).post(formBody.build()).build()
        httpClient.newCall(request).enqueue(listener)
    }

    /**
     * Form POST on the given client, with the same User-Agent and Accept-Language headers as the
     * header GETs.
     */
    fun httpPostWithHeaders(httpClient: OkHttpClient, url: String,
                        params: Map<String, String>, userAgent: String,
                        response: Response, listener: Callback) {
        val formBuilder = FormBody.Builder()
        for ((key, value) in params) {
            formBuilder.add(key, value)
        }
        val requestBuilder = Request.Builder()
                .header("User-Agent", userAgent)
                .header("Accept-Language", LanguageManager.getLanguageCode())

        requestBuilder.url(url).post(formBuilder.build())
        httpClient.newCall(requestBuilder.build()).enqueue(listener)
    }

    /**
     * DELETE with a form-encoded body, built the same way as in httpPost.
     */
    fun httpDelete(url: String, params: Map<String, String>, listener: Callback) {
        val formBody = FormBody.Builder()
        for ((key, value) in params) formBody.add(key, value)
        val request = Request.Builder().url(url).delete(formBody.build()).build()
        httpClient.newCall(request).enqueue(listener)
    }

    /**
     * PUT with a form-encoded body; setWatchingStatus uses it.
     */
    fun httpPut(url: String, params: Map<String, String>, listener: Callback) {
        val formBody = FormBody.Builder()
        for ((key, value) in params) formBody.add(key, value)
        val request = Request.Builder().url(url).put(formBody.build()).build()
        httpClient.newCall(request).enqueue(listener)
    }

    /**
     * Hands out the shared client so other code can reuse its connections and dispatcher.
     */
    fun getHttpClient(): OkHttpClient {
        return this.httpClient
    }

    /**
     * On success, the callback gets optInt of response, which is 0 when that value is not a
     * number. Any JSON without response is parsed as a VK error.
     */
    fun handleIntResponse(json: JSONObject, callback: VKApiCallback<Int>?) {
        when {
            json.has("response") -> callback?.success(json.optInt("response"))
            else -> callback?.fail(VKApiExecutionException.parse(json))
        }
    }

    /**
     * Only a response equal to 1 counts as success. For example, {"response":1} calls onSuccess.
     * {"response":0} has no error_code, so onError gets a -5 exception whose message ends with the
     * JSON text.
     */
    fun handleSuccessOrError(json: JSONObject, callback: ActionCallback?) {
        when {
            json.has("response") && json.optInt("response") == 1 -> callback?.onSuccess()
            else -> callback?.onError(when {
                json.has("error_code") -> VKApiExecutionException.parse(json)
                else -> VKApiExecutionException(-5, "successOrError-", false,
                        "Произошла ошибка${json}", Bundle.EMPTY)
            })
        }
    }

    /**
     * Expects response to be an object with comment_id. A response given as a plain number, or no
     * response at all, goes to the error parse.
     */
    fun handleCommentIdResponse(json: JSONObject, callback: VKApiCallback<Int>?) {
        val response = json.optJSONObject("response")
        when {
            response?.has("comment_id") == true -> callback?.success(response.optInt("comment_id"))
            else -> callback?.fail(VKApiExecutionException.parse(json))
        }
    }

    /**
     * Creates a comment with text and/or attachments on a video, photo, post or market item. Empty
     * text with no attachments fails with -3; an unknown or null type fails with -5.
     */
    fun sendComment(text: String? = null, attachments: Attachments? = null, itemId: Int, ownerId: Int = 0,
                    replyToCommentId: Int? = null, type: String? = null, fromGroup: Int = 0, accessKey: String?,
                    callback: VKApiCallback<Int>? = null) {
        if ((attachments == null || attachments.isEmpty()) && text.isNullOrEmpty()) {
            callback?.fail(
                VKApiExecutionException(
                    -3, "sendComment", false,
                    "\u041d\u0435 \u0437\u0430\u0434\u0430\u043d \u043e\u0434\u0438\u043d \u0438\u0437 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432",
                    Bundle.EMPTY
                )
            )
            return
        }
        // Attachments are serialised once with toAttachmentsString; null stays null.
        val attachmentsStr = if (attachments != null) attachments.toAttachmentsString() else null
        // fromGroup is passed as an Int only to the wall request. The other three take it as a
        // flag that is true for any non-zero value. Only the photo request receives accessKey.
        val request: VKRequest<JSONObject> = when (type) {
            "video" ->
                VKVideoCreateCommentRequest(
                    ownerId, itemId, text, attachmentsStr, fromGroup != 0, replyToCommentId
                )
            "photo" ->
                VKPhotosCreateCommentRequest(
                    ownerId, itemId, text, attachmentsStr, fromGroup != 0, replyToCommentId, null, accessKey
                )
            "post" ->
                VKWallCreateCommentRequest(
                    ownerId, itemId, text, attachmentsStr, fromGroup, replyToCommentId
                )
            "market" ->
                VKMarketCreateCommentRequest(
                    ownerId, itemId, text, attachmentsStr, fromGroup != 0, replyToCommentId
                )
            else -> null
        } ?: run {
            callback?.fail(
                VKApiExecutionException(
                    -5, "sendComment", false,
                    "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430",
                    Bundle.EMPTY
                )
            )
            return
        }
        // SendCommentCallback receives the type along with the caller's callback.
        VK.execute(request, SendCommentCallback(type, callback))
    }

    /**
     * Sticker comments: text and attachments are null and stickerId goes last. Unlike sendComment,
     * an ownerId of 0 is rejected with -3.
     */
    fun sendCommentSticker(stickerId: Int, itemId: Int, replyToCommentId: Int? = null, type: String? = null,
            fromGroup: Int = 0, ownerId: Int,  callback: VKApiCallback<Int>? = null) {
        if (ownerId == 0) {
            callback?.fail(
                VKApiExecutionException(
                    -3, "sendCommentSticker", false,
                    "\u041d\u0435 \u0437\u0430\u0434\u0430\u043d \u043e\u0434\u0438\u043d \u0438\u0437 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432",
                    Bundle.EMPTY
                )
            )
            return
        }
        val request: VKRequest<JSONObject> = when (type) {
            "video" ->
                VKVideoCreateCommentRequest(
                        ownerId, itemId, null, null, fromGroup != 0, replyToCommentId, stickerId
                )
            "photo" ->
                VKPhotosCreateCommentRequest(
                        ownerId, itemId, null, null, fromGroup != 0, replyToCommentId, stickerId
                )
            "post" ->
                VKWallCreateCommentRequest(
                        ownerId, itemId, null, null, fromGroup, replyToCommentId, stickerId
                )
            "market" ->
                VKMarketCreateCommentRequest(
                        ownerId, itemId, null, null, fromGroup != 0, replyToCommentId, stickerId
                )
            else -> null
        } ?: run {
            callback?.fail(
                VKApiExecutionException(
                    -5, "sendCommentSticker", false,
                    "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430",
                    Bundle.EMPTY
                )
            )
            return
        }
        VK.execute(request, SendCommentCallback(type, callback))
    }

    /**
     * Edits a comment's text and attachments. A commentId of 0 or no content fails with -3, while
     * an unknown type reports onError(null) with no exception.
     */
    fun editComment(ownerId: Int, commentId: Int, text: String?, attachments: Attachments?, type: String?, callback: ActionCallback?) {
        if (commentId == 0 || (text.isNullOrEmpty() && (attachments == null || attachments.size == 0))) {
            callback?.onError(
                VKApiExecutionException(
                    -3, "editComment", false,
                    "\u041d\u0435 \u0437\u0430\u0434\u0430\u043d \u043e\u0434\u0438\u043d \u0438\u0437 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432",
                    Bundle.EMPTY
                )
            )
        } else {
            val attachmentsStr = if (attachments != null) attachments.toAttachmentsString() else null
            val request: VKRequest<JSONObject> = when (type) {
                "video" -> VKVideoEditCommentRequest(ownerId, commentId, text, attachmentsStr)
                "photo" -> VKPhotosEditCommentRequest(ownerId, commentId, text, attachmentsStr)
                "post" -> VKWallEditCommentRequest(ownerId, commentId, text, attachmentsStr)
                "market" -> VKMarketEditCommentRequest(ownerId, commentId, text, attachmentsStr)
                else -> null
            } ?: run {
                callback?.onError(null)
                return
            }
            // JsonCallback adapts the JSON reply to the ActionCallback.
            VK.execute(request, JsonCallback(callback))
        }
    }

    /**
     * Sets the status text; groupId, 0 by default, is passed on unchanged.
     */
    fun setStatus(text: String, groupId: Int = 0, callback: ActionCallback? = null) {
        VK.execute(VKStatusSetRequest(text, groupId), JsonCallback(callback))
    }

    /**
     * Deletes a comment and reports the request's Boolean result. A commentId of 0 fails with -3
     * and an unknown type with -5.
     */
    fun deleteComment(ownerId: Int, commentId: Int, type: String?, callback: VKApiCallback<Boolean>?) {
        if (commentId == 0) {
            callback?.fail(
                VKApiExecutionException(
                    -3, "deleteComment", false,
                    "\u041d\u0435 \u0437\u0430\u0434\u0430\u043d \u043e\u0434\u0438\u043d \u0438\u0437 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432",
                    Bundle.EMPTY
                )
            )
            return
        }
        val request: VKRequest<Boolean> = when (type) {
            "video" -> VKVideoDeleteCommentRequest(ownerId, commentId)
            "photo" -> VKPhotosDeleteCommentRequest(ownerId, commentId)
            "post" -> VKWallDeleteCommentRequest(ownerId, commentId)
            "market" -> VKMarketDeleteCommentRequest(ownerId, commentId)
            else -> null
        } ?: run {
            callback?.fail(
                VKApiExecutionException(
                    -5, "deleteComment", false,
                    "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430",
                    Bundle.EMPTY
                )
            )
            return
        }
        VK.execute(request, callback)
    }

    /**
     * Restores a deleted comment. type comes first here, unlike in the other comment methods, and
     * an unknown type reports onError(null).
     */
    fun restoreComment(type: String, ownerId: Int, commentId: Int, callback: ActionCallback?) {
        if (commentId == 0) {
            callback?.onError(
                VKApiExecutionException(
                    -3, "restoreComment", false,
                    "\u041d\u0435 \u0437\u0430\u0434\u0430\u043d \u043e\u0434\u0438\u043d \u0438\u0437 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432",
                    Bundle.EMPTY
                )
            )
            return
        }
        val request: VKRequest<JSONObject> = when (type) {
            "video" -> VKVideoRestoreCommentRequest(ownerId, commentId)
            "photo" -> VKPhotosRestoreCommentRequest(ownerId, commentId)
            "post" -> VKWallRestoreCommentRequest(ownerId, commentId)
            "market" -> VKMarketRestoreCommentRequest(ownerId, commentId)
            else -> null
        } ?: run {
            callback?.onError(null)
            return
        }
        VK.execute(request, JsonCallback(callback))
    }

    /**
     * Reports a comment with the given reason; an ownerId or commentId of 0 fails with -3.
     */
    fun reportComment(ownerId: Int, commentId: Int, type: String, reason: Int, callback: ActionCallback?) {
        if (ownerId == 0 || commentId == 0) {
            callback?.onError(
                VKApiExecutionException(
                    -3, "reportComment", false,
                    "\u041d\u0435 \u0437\u0430\u0434\u0430\u043d \u043e\u0434\u0438\u043d \u0438\u0437 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432",
                    Bundle.EMPTY
                )
            )
            return
        }
        val request: VKRequest<JSONObject> = when (type) {
            "video" -> VKVideoReportCommentRequest(ownerId, commentId, reason)
            "photo" -> VKPhotosReportCommentRequest(ownerId, commentId, reason)
            "post" -> VKWallReportCommentRequest(ownerId, commentId, reason)
            "market" -> VKMarketReportCommentRequest(ownerId, commentId, reason)
            else -> null
        } ?: run {
            callback?.onError(
                VKApiExecutionException(
                    -5, "reportComment", false,
                    "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430",
                    Bundle.EMPTY
                )
            )
            return
        }
        VK.execute(request, JsonCallback(callback))
    }

    /**
     * Reports the item itself rather than a comment; post maps to the wall post report request.
     */
    fun reportObject(ownerId: Int, itemId: Int, type: String, reason: Int, callback: ActionCallback?) {
        if (ownerId == 0 || itemId == 0) {
            callback?.onError(
                VKApiExecutionException(
                    -3, "reportObject", false,
                    "\u041d\u0435 \u0437\u0430\u0434\u0430\u043d \u043e\u0434\u0438\u043d \u0438\u0437 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432",
                    Bundle.EMPTY
                )
            )
            return
        }
        val request: VKRequest<JSONObject> = when (type) {
            "video" -> VKVideoReportRequest(ownerId, itemId, reason)
            "photo" -> VKPhotosReportRequest(ownerId, itemId, reason)
            "post" -> VKWallReportPostRequest(ownerId, itemId, reason)
            "market" -> VKMarketReportRequest(ownerId, itemId, reason)
            else -> null
        } ?: run {
            callback?.onError(
                VKApiExecutionException(
                    -5, "reportObject", false,
                    "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430",
                    Bundle.EMPTY
                )
            )
            return
        }
        VK.execute(request, JsonCallback(callback))
    }

    /**
     * Requests watching of userId through a POST to watchings, sending status as amount and a
     * fixed android platform. The id is checked before the context, so an empty id fails with -4
     * even when context is null.
     */
    fun buyUserWatching(context: Context?, userId: String?, status: Int, callback: VKApiCallback<Int>?) {
        if (userId.isNullOrEmpty()) {
            callback?.fail(
                VKApiExecutionException(
                    -4, "buyUserWatching", false,
                    "\u041e\u0434\u0438\u043d \u0438\u0437 \u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u044b\u0445 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432 null",
                    Bundle.EMPTY
                )
            )
            return
        }
        if (context == null) {
            callback?.fail(
                VKApiExecutionException(
                    -2, "buyUserWatching", false,
                    "Context \u043d\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442",
                    Bundle.EMPTY
                )
            )
            return
        }
            serverToken = PrefsHelper.getScopedString(context, "server_token") ?: ""
            val urlString = "$backendUrl/watchings"
            val httpParams = mapOf(
                "auth_token" to serverToken,
                "vk_id" to userId,
                "amount" to status.toString(),
                "platform" to "android"
            )
            try {
                httpPost(urlString, httpParams, BuyWatchingCallback(callback))
            } catch (ex: Exception) {
                Handler(Looper.getMainLooper()).post { notifyBuyFailed(callback, ex) }
            }
    }

    private fun notifyBuyFailed(callback: VKApiCallback<Int>?, e: Exception) {
        callback?.fail(
            VKApiExecutionException(
                -5, "buyUserWatching", false,
                "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430" + e,
                Bundle.EMPTY
            )
        )
    }

    /**
     * Suspending group profile load that returns a Result instead of calling back. A null or 0
     * ownerId fails with -4, and a missing session with -1; neither sends a request.
     */
    suspend fun getGroupProfileInfo(
        ownerId: Int?,
        withStories: Boolean,
        photoOffset: Int,
        photosCount: Int,
        postsFilter: String,
        postsOffset: Int,
        postsCount: Int
    ): Result<KontactGroupProfileResponse> {
        if (ownerId == null || ownerId == 0) {
            val errorMessage = "Один из обязательных параметров null"
            val exception = VKApiExecutionException(-4, "getGroupProfileInfo", false, errorMessage, Bundle.EMPTY)
            return Result.Failure(exception.toString(), exception)
        }
        if (!VK.isLoggedIn()) {
            val errorMessage = "Ошибка авторизации. Вы не авторизованы."
            val exception = VKApiExecutionException(-1, "getGroupProfileInfo", false, errorMessage, Bundle.EMPTY)
            return Result.Failure(exception.toString(), exception)
        }
        val executeGroupProfileInfoRequest = VKExecuteGroupProfileInfoRequest(
            groupId = ownerId,
            withStories = withStories,
            photoOffset = photoOffset,
            photosCount = photosCount,
            postsFilter = postsFilter,
            wallOffset = postsOffset,
            wallCount = postsCount
        )
        // awaitCommand suspends until the request ends. Any thrown Exception becomes a Failure,
        // and the exception is kept only when it is a VKApiExecutionException.
        return try {
            val result = executeGroupProfileInfoRequest.awaitCommand()
            Result.Success(result)
        } catch (e: Exception) {
            Result.Failure(e.toString(), e as? VKApiExecutionException)
        }
    }

    /**
     * Subclassing TypeToken keeps the HashMap<String, Any> type available at runtime for Gson,
     * which plain generics would erase.
     */
    internal class HashMapTypeToken : TypeToken<HashMap<String, Any>>()

    /**
     * Handles the templates reply by parsing a JSON array into KTemplate objects. It stores the
     * raw body in Realm when the list is non-empty and reports every outcome on the main thread.
     */
    internal class TemplatesCallback(
        private val callback: VKApiCallback<VKList<KTemplate>>?,
        private val category: TemplateCategory
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            val mainLoop = Handler(Looper.getMainLooper())
            // Network failures fail with -5, with the IOException text appended.
            mainLoop.post {
                deliverFailure(callback, e)
            }
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            // The body is read once here; the same string is both parsed and stored.
            val templatesString = response.body?.string()
            val mainLoop = Handler(Looper.getMainLooper())
            if (templatesString != null && templatesString.isNotEmpty()) {
                try {
                    val templateArray = JSONArray(templatesString)
                    val templates = VKList<KTemplate>()
                    val arraySize = templateArray.length()
                    for (i in 0 until arraySize) {
                        val templatesJSON = templateArray.optJSONObject(i)
                        val templateFromJSON = KTemplate(templatesJSON)
                        templates.add(templateFromJSON)
                    }
                    // For a non-empty list, the Realm save finishes on the IO dispatcher before
                    // success is called on Main. The row is keyed by category.categoryId and
                    // getUserId().
                    if (templates.isNotEmpty()) {
                        CoroutineScope(Dispatchers.Main).launch {
                            withContext(Dispatchers.IO) {
                                RealmDatabaseManager.runTransaction({ realm ->
                                    realm.saveTemplateCategory(category.categoryId, getUserId(), body = templatesString)
                                }, null, null)
                            }
                            callback?.success(templates)
                        }
                    } else {
                        // An empty array is still delivered as a success with an empty list, not
                        // as a failure.
                        mainLoop.post {
                            deliverTemplates(callback, templates)
                        }
                    }
                } catch (e: JSONException) {
                    // Malformed JSON fails with -5, with the parser message appended.
                    mainLoop.post {
                        deliverJsonError(callback, e)
                    }
                }
            } else {
                // A null or empty body fails with -5.
                mainLoop.post {
                    deliverEmptyResponse(callback)
                }
            }
        }

        private fun deliverFailure(callback: VKApiCallback<VKList<KTemplate>>?, e: IOException) {
            callback?.fail(VKApiExecutionException(-5, "getTemplatesForCategoryId", false, "Произошла ошибка" + e,
                Bundle.EMPTY))
        }

        private fun deliverTemplates(callback: VKApiCallback<VKList<KTemplate>>?, templates: VKList<KTemplate>) {
            callback?.success(templates)
        }

        private fun deliverJsonError(callback: VKApiCallback<VKList<KTemplate>>?, e: JSONException) {
            callback?.fail(VKApiExecutionException(-5, "getTemplatesForCategoryId", false, "Произошла ошибка" + e,
                Bundle.EMPTY))
        }

        private fun deliverEmptyResponse(callback: VKApiCallback<VKList<KTemplate>>?) {
            callback?.fail(VKApiExecutionException(-5, "getTemplatesForCategoryId", false, "Произошла ошибка",
                Bundle.EMPTY))
        }

    }

    /**
     * Parses the categories reply into TemplateCategory objects and delivers parsed lists on Main.
     * Every other outcome reaches retryGetCategories, which serves the Realm cache or fails with
     * -5.
     */
    internal class TemplateCategoriesCallback(
        private val callback: VKApiCallback<VKList<TemplateCategory>>?
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            val mainLoop = Handler(Looper.getMainLooper())
            mainLoop.post {
                deliverFailure(callback)
            }
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            val templateCategoryString = response.body?.string()
            val mainLoop = Handler(Looper.getMainLooper())
            if (templateCategoryString != null && templateCategoryString.isNotEmpty()) {
                try {
                    val categoryArray = JSONArray(templateCategoryString)
                    val categories = VKList<TemplateCategory>()
                    val arraysSize = categoryArray.length()
                    for (i in 0 until arraysSize) {
                        val category = categoryArray.optJSONObject(i)
                        val categoryFromJSON = TemplateCategory(category)
                        categories.add(categoryFromJSON)
                    }
                    // Unlike templates, categories are not written to Realm here. A non-empty list
                    // is handed over on Main and an empty one through the main looper, both as a
                    // success.
                    if (categories.isNotEmpty()) {
                        CoroutineScope(Dispatchers.Main).launch {
                            callback?.success(categories)
                        }
                    } else {
                        mainLoop.post {
                            deliverCategories(callback, categories)
                        }
                    }
                } catch (e: JSONException) {
                    mainLoop.post {
                        deliverJsonError(callback)
                    }
                }
            } else {
                mainLoop.post {
                    deliverEmptyResponse(callback)
                }
            }
        }

        private fun deliverFailure(callback: VKApiCallback<VKList<TemplateCategory>>?) {
            // Network errors, bad JSON and an empty body all fall back to retryGetCategories with the
            // same callback. This class never calls the callback's fail.
            retryGetCategories(callback)
        }

        private fun deliverCategories(callback: VKApiCallback<VKList<TemplateCategory>>?, categories: VKList<TemplateCategory>) {
            callback?.success(categories)
        }

        private fun deliverJsonError(callback: VKApiCallback<VKList<TemplateCategory>>?) {
            retryGetCategories(callback)
        }

        private fun deliverEmptyResponse(callback: VKApiCallback<VKList<TemplateCategory>>?) {
            retryGetCategories(callback)
        }

    }

    /**
     * Parses the watching events array into KontactWatchingEventsResponse and hands its activities
     * to the callback; every failure gives the same -5 error.
     */
    internal class WatchingEventsCallback(
        private val callback: VKApiCallback<List<WatchingStatus>>?
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            val mainLoop = Handler(Looper.getMainLooper())
            mainLoop.post {
                deliverFailure(callback)
            }
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            val watchingEventsString = response.body?.string()
            val mainLoop = Handler(Looper.getMainLooper())
            if (watchingEventsString != null && watchingEventsString.isNotEmpty()) {
                try {
                    val jsonArray = JSONArray(watchingEventsString)
                    val parsedResponse = KontactWatchingEventsResponse(jsonArray)
                    mainLoop.post {
                        deliverEvents(callback, parsedResponse)
                    }
                } catch (e: Exception) {
                    // Any Exception while parsing ends here, not only JSONException, so an error
                    // thrown by the response model also becomes -5.
                    mainLoop.post {
                        deliverJsonError(callback)
                    }
                }
            } else {
                mainLoop.post {
                    deliverEmptyResponse(callback)
                }
            }
        }

        private fun deliverFailure(callback: VKApiCallback<List<WatchingStatus>>?) {
            callback?.fail(VKApiExecutionException(-5, "getWatchingEvents", false, "Произошла ошибка",
                Bundle.EMPTY))
        }

        private fun deliverEvents(callback: VKApiCallback<List<WatchingStatus>>?, parsedResponse: KontactWatchingEventsResponse) {
            callback?.success(parsedResponse.activities)
        }

        private fun deliverJsonError(callback: VKApiCallback<List<WatchingStatus>>?) {
            callback?.fail(VKApiExecutionException(-5, "getWatchingEvents", false, "Произошла ошибка",
                Bundle.EMPTY))
        }

        private fun deliverEmptyResponse(callback: VKApiCallback<List<WatchingStatus>>?) {
            callback?.fail(VKApiExecutionException(-5, "getWatchingEvents", false, "Произошла ошибка",
                Bundle.EMPTY))
        }

    }

    /**
     * Magazines reply: a JSON array becomes KontactAppMagazinesResponse, which is handed over
     * unchanged on the main looper.
     */
    internal class JournalsCallback(
        private val callback: VKApiCallback<KontactAppMagazinesResponse>?
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            val mainLoop = Handler(Looper.getMainLooper())
            mainLoop.post {
                deliverFailure(callback)
            }
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            val journalsString = response.body?.string()
            val mainLoop = Handler(Looper.getMainLooper())
            if (journalsString != null && journalsString.isNotEmpty()) {
                try {
                    val jsonArray = JSONArray(journalsString)
                    val parsedResponse = KontactAppMagazinesResponse(jsonArray)
                    mainLoop.post {
                        deliverMagazines(callback, parsedResponse)
                    }
                } catch (e: JSONException) {
                    // Only JSONException is mapped to -5 here, unlike WatchingEventsCallback,
                    // which maps any Exception.
                    mainLoop.post {
                        deliverJsonError(callback)
                    }
                }
            } else {
                mainLoop.post {
                    deliverEmptyResponse(callback)
                }
            }
        }

        private fun deliverFailure(callback: VKApiCallback<KontactAppMagazinesResponse>?) {
            callback?.fail(VKApiExecutionException(-5, "getJournals", false, "Произошла ошибка",
                Bundle.EMPTY))
        }

        private fun deliverMagazines(callback: VKApiCallback<KontactAppMagazinesResponse>?, parsedResponse: KontactAppMagazinesResponse) {
            callback?.success(parsedResponse)
        }

        private fun deliverJsonError(callback: VKApiCallback<KontactAppMagazinesResponse>?) {
            callback?.fail(VKApiExecutionException(-5, "getJournals", false, "Произошла ошибка",
                Bundle.EMPTY))
        }

        private fun deliverEmptyResponse(callback: VKApiCallback<KontactAppMagazinesResponse>?) {
            callback?.fail(VKApiExecutionException(-5, "getJournals", false, "Произошла ошибка",
                Bundle.EMPTY))
        }

    }

    /**
     * Parses the backend's settings JSON into a map with Gson, stores it in settings for
     * isSignEnabled and reports the outcome on the main looper. It is written as a () -> Unit so
     * it can be passed to thread or called directly.
     */
    internal class ParseAndStoreTask(
        private val json: String,
        private val listener: ActionCallback?
    ) : () -> Unit {

        override operator fun invoke() {
            val mainLoop = Handler(Looper.getMainLooper())
            try {
                val gson = Gson()
                val hashMapType = HashMapTypeToken().type
                // JSON numbers arrive as Double and nested objects as maps, as Gson does for Any
                // values. Malformed JSON throws and ends in onError(null), leaving settings
                // unchanged.
                val hashMap = gson.fromJson<HashMap<String, Any>>(json, hashMapType)
                settings = hashMap
                mainLoop.post {
                    listener?.onSuccess()
                }
            } catch (e: Exception) {
                mainLoop.post {
                    listener?.onError(null)
                }
            }
        }
    }

}
