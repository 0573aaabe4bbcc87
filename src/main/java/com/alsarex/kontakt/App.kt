/*
 * Application-level class that sets up the process at start and then receives the long-poll and
 * push events posted on EventBus. onCreate configures the VK SDK, Realm, emoji, billing, lifecycle
 * tracking and two long-poll worker threads, and retries loading suggestions on a growing
 * schedule. The long-poll handlers write read state, deletions and online status into Realm from
 * ioScope coroutines, then refresh the notification for the affected peer. New or edited messages
 * missing from Realm are fetched through MessagesApi once ensureConversationLoaded has run.
 * dispatchNotification picks notifyConversations, notifyChats or notifyGroupChats by peer id
 * range. Two inner listeners turn acknowledged or consumed purchases into feature flags and
 * PurchasesUpdateEvent posts.
 */
package com.alsarex.kontakt

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Process
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import app.activity.RewardActivity
import app.base.BaseApplication
import com.alsarex.kontakt.BitmapMemoryCacheFactory
import app.cache.MemoryCache
import app.data.ColorSettings
import app.data.LanguageManager
import longpoll.LongPollTypes.MessageFlag
import app.data.NotificationHelper
import app.data.PinLockManager
import app.data.RealmDatabaseManager
import app.dialogs.PurchaseDialogs
import app.emoji.DefaultEmojiProvider
import app.kontakt.extensions.showMessagesNotification
import app.kontakt.extensions.getUnreadMessages
import app.kontakt.extensions.findConversationWithLastMessage
import app.kontakt.extensions.findMessageById
import app.kontakt.extensions.findConversation
import app.kontakt.extensions.loadGroup
import app.kontakt.extensions.loadUser
import app.kontakt.extensions.markInReadByLastMessage
import app.kontakt.extensions.markOutReadByLastMessage
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.collectMessageSenders
import app.kontakt.extensions.saveConversation
import app.lifecycle.ForegroundListener
import app.lock.AppLockManager
import billing.FeatureFlags
import app.products.FirstDonationProduct
import app.products.FirstFeatureProduct
import app.products.ProductIds
import app.products.SecondDonationProduct
import app.products.SecondFeatureProduct
import app.products.ThirdDonationProduct
import app.products.ThirdFeatureProduct
import app.data.ProfileCache
import api.APIManager
import app.stickers.menu.StickerMenuItem
import app.suggestions.SuggestionsHelper
import app.util.AppLifecycleObserver
import app.util.AppUtils
import app.util.PrefsHelper
import app.vk.api.MessagesApi
import app.vk.api.GroupsApi
import app.vk.api.VKUsers
import app.vk.api.VkAccountApi
import billing.BillingManager
import billing.BillingUpdatesListener
import billing.PurchaseAcknowledgeListener
import billing.PurchaseResultListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.alsarex.kontakt.activity.KPinActivity
import com.alsarex.kontakt.events.FriendRequestEvent
import com.alsarex.kontakt.events.LPReadAllIncomingMessagesEvent
import com.alsarex.kontakt.events.LPReadAllOutcomingMessagesEvent
import com.alsarex.kontakt.events.LPUserOfflineEvent
import com.alsarex.kontakt.events.LPUserOnlineEvent
import com.alsarex.kontakt.events.MessageFlushFlagEvent
import com.alsarex.kontakt.events.MessageNotifyEvent
import com.alsarex.kontakt.events.MessageReplacementFlagEvent
import com.alsarex.kontakt.events.MessageSetFlagEvent
import com.alsarex.kontakt.events.PurchasesUpdateEvent
import com.alsarex.kontakt.events.PushChatMessageEvent
import com.alsarex.kontakt.events.PushEraseMessageEvent
import com.alsarex.kontakt.events.PushGroupInviteEvent
import com.alsarex.kontakt.events.PushLikeEvent
import com.alsarex.kontakt.events.PushMentionEvent
import com.alsarex.kontakt.events.PushMessageEvent
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.KStickersPack
import com.alsarex.kontakt.model.LongPollUpdate
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.push.PushEditedChatMessageEvent
import com.alsarex.kontakt.push.PushEditedMessageEvent
import com.alsarex.kontakt.services.LongPollService
import com.alsarex.kontakt.vk.api.model.VKApiConversationsResponse
import com.alsarex.kontakt.vk.api.model.VKApiGroupsResponse
import com.alsarex.rlottie.RLottieNative
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.firebase.iid.FirebaseInstanceId
import com.vanniktech.emoji.EmojiManager
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.VKApiConfig
import com.vk.api.sdk.VKDefaultValidationHandler
import com.vk.api.sdk.VKTokenExpiredHandler
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import app.kontakt.extensions.withOnlineStatus
import app.kontakt.extensions.deleteMessage
import app.kontakt.extensions.findMessages
import app.kontakt.extensions.findUserStorage
import app.kontakt.extensions.markInRead
import app.kontakt.extensions.markOutRead
import app.kontakt.extensions.updateLastMessage
import io.realm.Realm

@Suppress("DEPRECATION")
class App : BaseApplication(), ForegroundListener {

    /**
     * Holds the running App as a Context once onCreate has assigned it; before that every accessor
     * returns null.
     */
    companion object {
        private var instance: Context? = null

        /**
         * getInstance, context and getAppContext all return the same instance field.
         */
        fun getInstance(): Context? {
            return instance
        }

        val context: Context?
            get() = instance

        fun getAppContext(): Context? = instance
    }

    /**
     * Assigned in initBilling during onCreate; because it is lateinit, reading it before that
     * throws. BillingUpdatesHandler.onBillingReady reads it to query prices.
     */
    internal lateinit var billingManager: BillingManager
    /**
     * Both listeners are kept as fields and handed to BillingManager's constructor in initBilling.
     */
    private lateinit var billingUpdatesListener: BillingUpdatesHandler
    private lateinit var acknowledgeListener: AcknowledgeListener

    /**
     * The only writer of the flag behind isInForeground in this class.
     */
    fun setInForeground(value: Boolean) {
        inForeground = value
    }

    /**
     * Two worker threads, created and started in onCreate and quit in onTerminate; null before
     * onCreate and after onTerminate.
     */
    private var longPollThread: LongPollService.WorkerThread? = null
    private var longPollBgThread: LongPollService.WorkerThread? = null

    /**
     * Each media cache has its own directory under filesDir and evicts least-recently-used content
     * once it holds more than 20971520 bytes. ExoPlayer's SimpleCache locks its folder, so only
     * one instance may exist per directory; the lazy delegate builds each cache on first access
     * and reuses it after that.
     */
    val gifCache: SimpleCache by lazy {
        SimpleCache(
            File(applicationContext.filesDir, "gifCache"),
            LeastRecentlyUsedCacheEvictor(20971520),
            StandaloneDatabaseProvider(this)
        )
    }
    /**
     * Same size limit and construction as gifCache, in the storyCache directory.
     */
    val storyCache: SimpleCache by lazy {
        SimpleCache(
            File(applicationContext.filesDir, "storyCache"),
            LeastRecentlyUsedCacheEvictor(20971520),
            StandaloneDatabaseProvider(this)
        )
    }
    /**
     * Same size limit and construction as gifCache, in the videoCache directory.
     */
    val videoCache: SimpleCache by lazy {
        SimpleCache(
            File(applicationContext.filesDir, "videoCache"),
            LeastRecentlyUsedCacheEvictor(20971520),
            StandaloneDatabaseProvider(this)
        )
    }

    /**
     * In-memory bitmap store behind getCachedBitmap and cacheBitmap, built on first use.
     */
    private val bitmapCache: MemoryCache<String, Bitmap> by lazy { BitmapMemoryCacheFactory() }

    /**
     * LoginActivity registers this handler with the VK SDK; when the SDK reports the token as
     * expired, redirectToLogin opens LoginActivity as a fresh task.
     */
    val tokenExpiredHandler = object : VKTokenExpiredHandler { override fun onTokenExpired() = redirectToLogin(this@App) }

    /**
     * Changed only through setInForeground; isInForeground exposes it read-only.
     */
    private var inForeground: Boolean = false
    val isInForeground: Boolean
        get() = inForeground

    /**
     * For a logged-in session with pin lock enabled, the lock state is saved in an IO coroutine,
     * while setLocked(true) runs at once on the calling thread. Setting the lock flag therefore
     * does not wait for the save.
     */
    override fun onAppBackground() {
        onAppBackgrounded()
        // Any throwable from VK.isLoggedIn counts as logged out, so the lock step is skipped
        // instead of failing the background callback.
        if (try {
                VK.isLoggedIn()
            } catch (e: Throwable) {
                false
            } && RealmDatabaseManager.isPinLockEnabled()
        ) {
            CoroutineScope(Dispatchers.IO).launch {
                PinLockManager.saveLockState()
            }

            PinLockManager.setLocked(true)
        }
    }

    /**
     * Runs only for a logged-in session: it unlocks, restarts LongPollService and, with pin lock
     * enabled, restores the saved lock state in an IO coroutine. That coroutine can finish after
     * setLocked(false) has already run.
     */
    override fun onAppForeground() {
        if (VK.isLoggedIn()) {
            onAppForegrounded()
            PinLockManager.setLocked(false)
            // The service is stopped and then started again. Each step catches its own exception,
            // logs it and shows it as a toast, so a failed stop still lets the start run.
            try {
                applicationContext?.stopService(Intent(applicationContext, LongPollService::class.java))
            } catch (e: java.lang.Exception) {
                Log.e("Application", e.toString())
                Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_SHORT).show()
            }
            try {
                applicationContext?.startService(Intent(applicationContext, LongPollService::class.java))
            } catch (e: java.lang.Exception) {
                Log.e("Application", e.toString())
                Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_SHORT).show()
            }

            if (RealmDatabaseManager.isPinLockEnabled()) {
                CoroutineScope(Dispatchers.IO).launch {
                    PinLockManager.restoreLockState()
                }
            }
        }
    }

    /**
     * Reads without taking the bitmapCache lock that cacheBitmap holds.
     */
    fun getCachedBitmap(key: String): Bitmap? {
        return bitmapCache.get(key)
    }

    /**
     * The check and the put happen under one lock, so the first bitmap stored for a key wins. A
     * later call with the same key is ignored and the stored bitmap stays.
     */
    fun cacheBitmap(key: String, value: Bitmap) {
        synchronized(bitmapCache) {
            if (getCachedBitmap(key) == null) {
                bitmapCache.put(key, value)
            }
        }
    }

    /**
     * The activity is passed as both the first and second argument of showPurchaseDialog, with the
     * pack wrapped in StickerMenuItem.PackItem; a null activity is passed on as null.
     */
    fun showStickersPack(kStickersPack: KStickersPack, pinLockActivity: RewardActivity?) {
        PurchaseDialogs.showPurchaseDialog(
            pinLockActivity,
            pinLockActivity,
            StickerMenuItem.PackItem(kStickersPack)
        )
    }

    /**
     * The listeners are built first because BillingManager takes both in its constructor; only
     * onCreate calls this.
     */
    private fun initBilling() {
        billingUpdatesListener = BillingUpdatesHandler()
        acknowledgeListener = AcknowledgeListener()
        billingManager = BillingManager(this, billingUpdatesListener, acknowledgeListener)
    }

    /**
     * Order matters here. APIManager and instance get the context first, and LanguageManager is
     * initialised before VK.setConfig reads LanguageManager.language. Realm is initialised before
     * the EventBus registration, so no handler in this class can receive an event before that.
     */
    override fun onCreate() {
        super.onCreate()
        APIManager.appContext = applicationContext

        instance = this

        AppUtils.setScale(applicationContext.resources.displayMetrics.density)

        // A failure to load the native RLottie library is only logged, and startup continues.
        RLottieNative.setLoadErrorHandler { error ->
            Log.d("Application", "error while loading RLottie, $error")
        }

        LanguageManager.init(applicationContext)

        val deviceId: Lazy<String> = lazy { "" }
        // The VK SDK gets the app id from resources, the default validation handler, the language
        // resolved by LanguageManager and APIManager.apiHost as its HTTP host.
        VK.setConfig(
            VKApiConfig(
                applicationContext,
                applicationContext.resources.getInteger(R.integer.com_vk_sdk_AppId),
                VKDefaultValidationHandler(applicationContext),
                deviceId,
                "5.92",
                lang = LanguageManager.language,
                httpApiHost = APIManager.apiHost
            )
        )
        EmojiManager.install(DefaultEmojiProvider())
        RealmDatabaseManager.initialize(applicationContext)

        // Suggestions load only while the need_suggestions preference is true, which is the
        // default when it is unset. clearAccountsCache is true when the stored version_code is
        // below 118, and also when none is stored and the default 0 applies.
        if (PrefsHelper.getBoolean(this, "need_suggestions", true)) {
            val clearAccountsCache =
                PrefsHelper.getInt(this, "version_code", 0) < 118

            // The loop runs in uiScopeWithJob, so cancelling scopeJob in onTerminate stops it.
            // SuggestionsHelper is given the IO dispatcher.
            uiScopeWithJob.launch {
                val suggestionsHelper = SuggestionsHelper(Dispatchers.IO)

                // Retry with growing pauses until the suggestions are loaded
                for (seconds in delays) {
                    // With delays 0, 5, 10, 30, 60 and 120, the six attempts start about 0, 5, 15,
                    // 45, 105 and 225 seconds after launch. If none succeeds, the loop ends and
                    // there are no further tries.
                    delay(seconds * 1000L)
                    if (suggestionsHelper.load(clearAccountsCache)) {
                        break
                    }
                }
            }
        }
        // Subscribes every @Subscribe method below; onTerminate unregisters them.
        EventBus.getDefault().register(this)

        // From Android P on, WebView data directories cannot be shared between processes. Every
        // process whose name differs from packageName (the main process) therefore gets its own
        // suffix, which has to be set before that process creates a WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = getProcessName(applicationContext)
            if (processName != null && packageName != processName) {
                WebView.setDataDirectorySuffix(processName)
            }
        }

        // Lets AppCompat inflate vector drawables from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        initBilling()

        // One observer serves as both the activity lifecycle callbacks and the component
        // callbacks, registered under both interfaces.
        val lifecycleTracker = AppLifecycleObserver(this)
        registerActivityLifecycleCallbacks(lifecycleTracker)
        registerComponentCallbacks(lifecycleTracker)

        // Loading the profile cache and resetting the vk_blocked_accounts preference run off the
        // main thread; the preference is overwritten on every process start.
        ioScope.launch {
            ProfileCache.load(applicationContext)
            PrefsHelper.putString(applicationContext, "vk_blocked_accounts", "")
        }

        // Each worker is created once per process here, and start is called on it before
        // prepareHandler.
        longPollThread = LongPollService.WorkerThread("KLongPollThread")
        longPollThread?.start()
        longPollThread?.prepareHandler()

        longPollBgThread = LongPollService.WorkerThread("KLongPollBgThread")
        longPollBgThread?.start()
        longPollBgThread?.prepareHandler()

        // KPinActivity is passed as the activity class for the app lock.
        AppLockManager.getInstance().enableAppLock(applicationContext, KPinActivity::class.java)

        // Bubble transparency is read from the scoped preferences and defaults to 100 when unset.
        ColorSettings.setBubbleAlphaPercent(PrefsHelper.getScopedInt(applicationContext, "bubble_alpha", 100))
    }

    /**
     * Returns this process's name. On P and later it comes from Application.getProcessName;
     * otherwise the current pid is matched against the running processes, and the result is null
     * when no entry matches.
     */
    private fun getProcessName(context: Context): String? {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        }
        for (info in manager.runningAppProcesses) {
            if (info.pid == Process.myPid()) {
                return info.processName
            }
        }
        return null
    }

    /**
     * Handles a long-poll new-message update. A message id of 0, a current user id of 0, or an id
     * already in NotificationHelper's object cache stops it at once. A message already in Realm
     * goes straight to dispatchNotification. An unknown one is cached, its conversation is
     * ensured, and it is then fetched with NewMessageCallback.
     */
    fun processNewMessage(event: LongPollUpdate) {
        if (event.messageId == 0) return

        val currentUserId: Int = APIManager.getUserId()

        if (currentUserId == 0) return

        if (NotificationHelper.getObjectCache()[event.messageId] != null) return

        val standaloneRealm = openDefaultRealm()
        val messageStorage = standaloneRealm.findMessageById(event.messageId, currentUserId)

        if (messageStorage == null) {
            if (!standaloneRealm.isClosed) {
                standaloneRealm.close()
            }
            // The event is cached before the network request. Any later event for the same id
            // reaching this method or the push handlers returns early, since each checks this
            // cache first.
            NotificationHelper.getObjectCache()[event.messageId] = event

            ensureConversationLoaded(event.peerId, currentUserId) {
                MessagesApi.getById(applicationContext, event.messageId, NewMessageCallback(this, event, currentUserId))
            }
        } else {
            if (!standaloneRealm.isClosed) {
                standaloneRealm.close()
            }
            try {
                // A stored message with null or blank JSON gives no notification, and malformed
                // JSON is caught and logged below.
                val jsonData = messageStorage.jsonData
                if (!(jsonData == null || jsonData.isBlank())) {
                    val msg = Message(JSONObject(messageStorage.jsonData!!))
                    // fromApi is false here, so the duplicate check and the read-marker check in
                    // the notify paths both apply.
                    dispatchNotification(
                        currentUserId,
                        event.peerId,
                        msg.fromId,
                        event.timeStamp,
                        false
                    )
                }
            } catch (e: Exception) {
                Log.e("Application", e.toString())
            } finally {
                if (!standaloneRealm.isClosed) {
                    standaloneRealm.close()
                }
            }
        }
    }

    /**
     * Like processNewMessage but without the object-cache and Realm lookups. Every non-zero
     * message id is fetched again through EditedMessageCallback once the conversation is ensured.
     */
    fun fetchMessage(event: LongPollUpdate) {
        if (event.messageId == 0) return

        val currentUserId: Int = APIManager.getUserId()

        if (currentUserId == 0) return

        ensureConversationLoaded(event.peerId, currentUserId) {
            MessagesApi.getById(applicationContext, event.messageId, EditedMessageCallback(this, currentUserId, event))
        }
    }

    /**
     * The activity is started from a non-activity context, so NEW_TASK is required. CLEAR_TASK
     * drops the existing activities, so going back does not return to them.
     */
    private fun redirectToLogin(context: Context) {
        val intent = Intent(context, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(intent)
    }

    /**
     * Teardown order: stop receiving events, stop the service, set the account offline, delete the
     * Firebase instance id, quit both worker threads, then cancel scopeJob. Only uiScopeWithJob is
     * tied to scopeJob, so work in uiScope and ioScope is not cancelled here.
     */
    override fun onTerminate() {
        EventBus.getDefault().unregister(this)

        applicationContext?.stopService(Intent(applicationContext, LongPollService::class.java))

        VkAccountApi.setOffline()
        FirebaseInstanceId.getInstance().deleteInstanceId()

        val currentThread = longPollThread
        if (currentThread != null) {
            // The field is cleared before the quit, so nothing read through the field
            // afterwards sees the dying thread.
            longPollThread = null
            currentThread.quit()
        }

        val currentBgThread = longPollBgThread
        if (currentBgThread != null) {
            // Same clear-then-quit order as for longPollThread.
            longPollBgThread = null
            currentBgThread.quit()
        }

        scopeJob.cancel()

        super.onTerminate()
    }

    // ==========================================
    // Notification
    // ==========================================

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onNewMessageNotify(event: MessageNotifyEvent) {
        // Like every MAIN_ORDERED handler here, this runs on the main thread in posting order,
        // queued even when the event is posted from the main thread. The message is treated as
        // local, so fromApi is false.
        val message = event.message

        dispatchNotification(APIManager.getUserId(), message.peerId, message.fromId, message.date, false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onFriendRequestEvent(event: FriendRequestEvent) {
        // Friend, group invite, like and mention pushes go straight to NotificationHelper, with no
        // cache or Realm checks.
        NotificationHelper.showFriendNotification(this@App, event.pushVkFriend)
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onGroupInviteEvent(event: PushGroupInviteEvent) {
        NotificationHelper.showGroupInviteNotification(this@App, event.pushGroupInviteEvent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onLikeEvent(event: PushLikeEvent) {
        NotificationHelper.showLikeNotification(this, event.pushLikeEvent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMentionEvent(event: PushMentionEvent) {
        NotificationHelper.showMentionNotification(this, event.pushMentionEvent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onLPUserOffline(event: LPUserOfflineEvent) {
        // An offline update clears both online flags and sets last_seen and platform in
        // ProfileCache, only for users already cached there. The same change is then written to
        // the stored user JSON in an IO coroutine.
        val currentUserId: Int = APIManager.getUserId()
        val userId = event.update.userId
        // platform is the flag modulo 256: a flag of 263 gives platform 7.
        val platform = event.update.flag % 256
        val timeStamp = event.update.timeStamp

        ProfileCache.users[userId]?.online = false
        ProfileCache.users[userId]?.online_mobile = false
        ProfileCache.users[userId]?.last_seen = timeStamp
        ProfileCache.users[userId]?.platform = platform

        ioScope.launch {
            val standaloneRealm = openDefaultRealm()
            // The current user id goes into UserOnlineUpdate's type slot, which becomes the second
            // key passed to findUserStorage.
            UserOnlineUpdate(event.update.userId, currentUserId, timeStamp, platform, false).run()
            if (!standaloneRealm.isClosed) standaloneRealm.close()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onLPUserOnline(event: LPUserOnlineEvent) {
        // Mirror of onLPUserOffline with online set to true, and online_mobile derived from the
        // platform.
        val currentUserId: Int = APIManager.getUserId()
        val userId = event.update.userId
        // Example: a flag of 258 gives platform 2, so online_mobile is true; a flag of 263 gives
        // 7, so it is false.
        val platform = event.update.flag % 256
        val timeStamp = event.update.timeStamp

        ProfileCache.users[userId]?.online = true
        // Platforms 1..6 are the mobile clients
        ProfileCache.users[userId]?.online_mobile = platform in 1..6
        ProfileCache.users[userId]?.last_seen = timeStamp
        ProfileCache.users[userId]?.platform = platform

        ioScope.launch {
            val standaloneRealm = openDefaultRealm()
            UserOnlineUpdate(userId, currentUserId, timeStamp, platform, true).run()
            if (!standaloneRealm.isClosed) standaloneRealm.close()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onReadAllIncomingMessages(event: LPReadAllIncomingMessagesEvent) {
        // The update's message id goes to markInReadByLastMessage, and then the peer's
        // notification is refreshed. withContext makes the refresh wait until the marking has
        // finished.
        val update = event.update

        // A message id of 0 is ignored, so neither Realm nor the notification is touched.
        if (update.messageId == 0) {
            return
        }

        ioScope.launch {
            withContext(ioDispatcher) {
                val standaloneRealm = openDefaultRealm()
                standaloneRealm.markInReadByLastMessage(update.messageId, APIManager.getUserId())
                if (!standaloneRealm.isClosed) standaloneRealm.close()
            }

            openDefaultRealm().showMessagesNotification(applicationContext, update.peerId, true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onReadAllOutcomingMessages(event: LPReadAllOutcomingMessagesEvent) {
        // Outgoing read state changes only Realm and no notification is refreshed. The message id
        // is passed on without the zero check that the other handlers use.
        val currentUserId: Int = APIManager.getUserId()

        ioScope.launch {
            val standaloneRealm = openDefaultRealm()
            standaloneRealm.markOutReadByLastMessage(event.update.messageId, currentUserId)
            if (!standaloneRealm.isClosed) standaloneRealm.close()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageSetFlagEvent(event: MessageSetFlagEvent) {
        // flushFlag is tested as a bit mask here: either the DELETED or the DELETED_FOR_ALL bit
        // triggers deleteMessage, and every other bit is ignored.
        val update = event.update

        if (update.messageId == 0) {
            return
        }

        val isDeleted = (update.flushFlag and MessageFlag.DELETED.code) != 0
        val isDeletedForAll = (update.flushFlag and MessageFlag.DELETED_FOR_ALL.code) != 0

        if (isDeleted || isDeletedForAll) {
            deleteMessage(update.peerId, update.messageId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageFlushFlagEvent(event: MessageFlushFlagEvent) {
        // Only an update whose flushFlag contains the UNREAD bit leads to any work. The OUTBOX bit
        // decides between markOutRead and markInRead, and afterwards the peer's notification is
        // refreshed.
        val update = event.update

        if (update.messageId == 0) {
            return
        }

        val isUnread = (update.flushFlag and MessageFlag.UNREAD.code) != 0
        val isOut = (update.flushFlag and MessageFlag.OUTBOX.code) != 0

        if (isUnread) {
            ioScope.launch {
                withContext(ioDispatcher) {
                    val standaloneRealm = openDefaultRealm()
                    // !isOut becomes FlagUpdateCoroutine's isInbound, which selects markInRead
                    // over markOutRead.
                    FlagUpdateCoroutine(!isOut, update).run()
                    if (!standaloneRealm.isClosed) standaloneRealm.close()
                }

                openDefaultRealm().showMessagesNotification(applicationContext, update.peerId, true)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageReplacementFlagEvent(event: MessageReplacementFlagEvent) {
        // The deletion bits are checked before the unread bit, so a deleted message is removed and
        // never marked read. Otherwise a value without the UNREAD bit marks the message read,
        // inbound or outbound by the OUTBOX bit, and refreshes the peer's notification. A value
        // with UNREAD set does nothing.
        val update = event.update

        if (update.messageId == 0) {
            return
        }

        val isUnread = (update.flushFlag and MessageFlag.UNREAD.code) != 0
        val isOut = (update.flushFlag and MessageFlag.OUTBOX.code) != 0
        val isDeleted = (update.flushFlag and MessageFlag.DELETED.code) != 0
        val isDeletedForAll = (update.flushFlag and MessageFlag.DELETED_FOR_ALL.code) != 0

        if (isDeleted || isDeletedForAll) {
            deleteMessage(update.peerId, update.messageId)
        } else if (!isUnread) {
            ioScope.launch {
                withContext(ioDispatcher) {
                    val standaloneRealm = openDefaultRealm()
                    FlagUpdateCoroutine(!isOut, update).run()
                    if (!standaloneRealm.isClosed) standaloneRealm.close()
                }

                openDefaultRealm().showMessagesNotification(applicationContext, update.peerId, true)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEraseEvent(event: PushEraseMessageEvent) {
        // With BACKGROUND thread mode, a post from the main thread is delivered on EventBus's
        // background thread instead. An empty messageIds list stops early; peerIds is not checked,
        // and an empty list just means no peer is refreshed.
        val peerIds = event.event.peerIds
        val messageIds = event.event.messageIds

        if (messageIds.isEmpty()) {
            return
        }

        ioScope.launch {
            withContext(ioDispatcher) {
                val standaloneRealm = openDefaultRealm()
                // Erasing finishes before the notifications are refreshed, because withContext
                // suspends the launched coroutine until it returns.
                MessageEraseCoroutine(messageIds, peerIds).run()
                if (!standaloneRealm.isClosed) standaloneRealm.close()
            }

            val standaloneRealm = openDefaultRealm()

            // One Realm serves every peer's refresh and is closed once, after the loop.
            for (peerId in peerIds) {
                standaloneRealm.showMessagesNotification(applicationContext, peerId, false)
            }

            if (!standaloneRealm.isClosed) {
                standaloneRealm.close()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onPushMessageEvent(event: PushMessageEvent) {
        // Direct-message push: the sender id doubles as the peer id. If the id is already in the
        // object cache, the push is dropped.
        val eventId = event.pushVkMessage.msg_id

        if (NotificationHelper.getObjectCache()[eventId] != null) return

        // The Realm lookup runs on IO, and its result goes to notifyChatMessage back on the main
        // thread.
        uiScope.launch {
            val currentUserId: Int = APIManager.getUserId()
            val eventData = event.pushVkMessage
            var isStored = false

            withContext(ioDispatcher) {
                val standaloneRealm = openDefaultRealm()
                isStored = standaloneRealm.findMessageById(eventId, currentUserId) != null
                if (!standaloneRealm.isClosed) standaloneRealm.close()
            }

            notifyChatMessage(
                eventId,
                eventData.from_id.toLong(),
                eventData.from_id,
                currentUserId,
                isStored,
                eventData,
                eventData.time.toLong()
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onPushChatMessageEvent(event: PushChatMessageEvent) {
        // Chat push: chat_id is used as the peer id and from_id as the sender; otherwise it works
        // like onPushMessageEvent.
        val eventId = event.pushVkChat.msg_id

        if (NotificationHelper.getObjectCache()[eventId] != null) return

        val currentUserId: Int = APIManager.getUserId()
        val chatId: Long = event.pushVkChat.chat_id.toLong()
        val fromId = event.pushVkChat.from_id

        uiScope.launch {
            var isStored = false

            withContext(ioDispatcher) {
                val standaloneRealm = openDefaultRealm()
                isStored = standaloneRealm.findMessageById(eventId, currentUserId) != null
                if (!standaloneRealm.isClosed) standaloneRealm.close()
            }

            notifyChatMessage(
                eventId,
                chatId,
                fromId,
                currentUserId,
                isStored,
                event.pushVkChat,
                event.pushVkChat.time.toLong()
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onPushEditedMessageEvent(event: PushEditedMessageEvent) {
        // Edited direct message: the conversation is ensured, then getMessageById runs on ioScope.
        // A current user id of 0 stops it. There is no object-cache check, so every edit push
        // triggers the load.
        val currentUserId = APIManager.getUserId()
        val peerId = event.pushVkMessage.from_id.toLong()
        val messageId = event.pushVkMessage.msg_id

        if (currentUserId == 0) return

        ensureConversationLoaded(peerId, currentUserId) {
            ioScope.launch {
                getMessageById(this@App, messageId, currentUserId)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onPushEditedChatMessageEvent(event: PushEditedChatMessageEvent) {
        // Same as onPushEditedMessageEvent, with chat_id as the peer id.
        val currentUserId = APIManager.getUserId()
        val chatId = event.pushVkChat.chat_id.toLong()
        val messageId = event.pushVkChat.msg_id

        if (currentUserId == 0) return

        ensureConversationLoaded(chatId, currentUserId) {
            ioScope.launch {
                getMessageById(this@App, messageId, currentUserId)
            }
        }
    }

    /**
     * Notification path for peer ids from 1 up to below 2000000000. The sender comes from Realm
     * when it is stored there, otherwise from VKUsers. When that load fails, the notification is
     * still shown, without users.
     */
    private fun notifyChats(
        currentUserId: Int,
        peerId: Long,
        fromId: Int,
        messageTimestamp: Long,
        fromApi: Boolean
    ) {
        val standaloneRealm = openDefaultRealm()
        // Loaded before the unread check, but only used when a notification is shown.
        val user = standaloneRealm.loadUser(fromId, currentUserId)

        // The first element of the returned pair is the message list, and its first entry m drives
        // every check below; the whole pair is passed to the notification.
        val paged = standaloneRealm.getUnreadMessages(peerId, APIManager.getUserId(), 6)
        val m = paged.first.firstOrNull()
        // If no unread message is left, any notification for this peer is cancelled instead of
        // shown.
        if (m == null) {
            if (!standaloneRealm.isClosed) standaloneRealm.close()
            NotificationHelper.cancelConversationNotification(applicationContext, peerId)
            return
        }
        // Calls with fromApi true skip the duplicate check.
        if (!fromApi && NotificationHelper.isDuplicateNotification(peerId, m.messageId)) {
            if (!standaloneRealm.isClosed) standaloneRealm.close()
            return
        }

        val conversationData = standaloneRealm.findConversation(peerId, APIManager.getUserId())
        val lastReadId: Int? = conversationData?.getLastViewedMessageId()

        // The Realm is closed here, before any asynchronous branch, so the callbacks below use
        // only values that were already read.
        if (!standaloneRealm.isClosed) standaloneRealm.close()

        // Example: with lastReadId 100 and m.messageId 105 the notification is shown; with
        // lastReadId 105 it is not, unless fromApi is true.
        if (fromApi || lastReadId == null || lastReadId < m.messageId) {
            if (user != null) {
                val users = hashMapOf(user.id to user)

                ioScope.launch {
                    withContext(ioDispatcher) {
                        NotificationHelper.isDuplicateNotification(peerId, m.messageId)
                    }

                    NotificationHelper.showMessageNotification(
                        this@App,
                        peerId,
                        lastMessagesPair = paged,
                        timestamp = messageTimestamp,
                        users = users,
                        groups = null
                    )
                }
            } else {
                // The callback can run after this method has returned; the captured paged, m and
                // timestamp are used then.
                VKUsers.getByIdAsync(
                    fromId,
                    "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified",
                    object : VKApiCallback<User> {
                        override fun success(result: User) {
                            if (result != null) {
                                val users = hashMapOf(result.id to result)

                                ioScope.launch {
                                    withContext(ioDispatcher) {
                                        NotificationHelper.isDuplicateNotification(peerId, m.messageId)
                                    }

                                    NotificationHelper.showMessageNotification(
                                        this@App,
                                        peerId,
                                        lastMessagesPair = paged,
                                        timestamp = messageTimestamp,
                                        users = users,
                                        groups = null
                                    )
                                }
                            } else {
                                ioScope.launch {
                                    withContext(ioDispatcher) {
                                        NotificationHelper.isDuplicateNotification(peerId, m.messageId)
                                    }

                                    NotificationHelper.showMessageNotification(
                                        this@App,
                                        peerId,
                                        lastMessagesPair = paged,
                                        timestamp = messageTimestamp,
                                        users = null,
                                        groups = null
                                    )
                                }
                            }
                        }

                        // A failed user load still shows the notification, only without user data.
                        override fun fail(error: VKApiExecutionException) {
                            ioScope.launch {
                                withContext(ioDispatcher) {
                                    NotificationHelper.isDuplicateNotification(peerId, m.messageId)
                                }

                                NotificationHelper.showMessageNotification(
                                    this@App,
                                    peerId,
                                    lastMessagesPair = paged,
                                    timestamp = messageTimestamp,
                                    users = null,
                                    groups = null
                                )
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * Notification path for peer ids from 2000000000 up. The conversation with its last message is
     * read first. If it is stored, notifyConversation starts at once; otherwise it starts after
     * ensureConversationLoaded has run.
     */
    private fun notifyConversations(
        currentUserId: Int,
        peerId: Long,
        messageTimestamp: Long,
        fromApi: Boolean
    ) {
        // use closes this Realm when the block returns, also on an exception.
        val conversation = openDefaultRealm().use {
            it.findConversationWithLastMessage(peerId, currentUserId)
        }

        // Everything below runs in its own IO coroutine that is not tied to scopeJob, and the
        // returned Job is not kept.
        fun notifyConversation(): Job = CoroutineScope(Dispatchers.IO).launch {
            val standaloneRealm = openDefaultRealm()

            val paged = standaloneRealm.getUnreadMessages(peerId, APIManager.getUserId(), 6)
            val messages = paged.first
            val m = messages.firstOrNull()

            if (m == null) {
                if (!standaloneRealm.isClosed) standaloneRealm.close()
                NotificationHelper.cancelConversationNotification(applicationContext, peerId)
                return@launch
            }
            if (!fromApi && NotificationHelper.isDuplicateNotification(peerId, m.messageId)) {
                if (!standaloneRealm.isClosed) standaloneRealm.close()
                return@launch
            }

            val conversationData = standaloneRealm.findConversation(peerId, APIManager.getUserId())
            val lastReadId: Int? = conversationData?.getLastViewedMessageId()

            // Same read-marker rule as in notifyChats, written as an early return: with fromApi
            // false and lastReadId at or above m's id, nothing is shown.
            if (!fromApi && lastReadId != null && lastReadId >= m.messageId) {
                if (!standaloneRealm.isClosed) standaloneRealm.close()
                return@launch
            }

            // Owners found in Realm go to the maps, the missing ids get loaded afterwards
            val users = HashMap<Int, User>()
            val groups = HashMap<Int, Group>()
            val needUserIds = ArrayList<Int>()
            val needGroupIds = ArrayList<Int>()

            standaloneRealm.collectMessageSenders(
                messages,
                users,
                groups,
                needUserIds,
                needGroupIds
            )
            if (!standaloneRealm.isClosed) standaloneRealm.close()

            // showDone reads users and groups when it is called, so owners added by loadOwners are
            // included.
            val showDone = {
                NotificationHelper.showMessageNotification(
                    this@App,
                    peerId,
                    conversation?.conversation,
                    paged,
                    messageTimestamp,
                    users,
                    groups
                )
            }

            // When every sender was found in Realm, no request is made and the notification is
            // shown at once.
            if (needUserIds.isEmpty() && needGroupIds.isEmpty()) {
                showDone()
                return@launch
            }

            // In this path the notification is shown only from the callback, after the loaded
            // owners have been merged into the same maps.
            APIManager.loadOwners(needUserIds, needGroupIds, callback = { loadedUsers, loadedGroups ->
                loadedUsers.forEach { users[it.id] = it }
                loadedGroups.forEach { groups[it.id] = it }
                showDone()
            })
        }

        if (conversation != null) {
            notifyConversation()
            return
        }

        ensureConversationLoaded(peerId, currentUserId) {
            notifyConversation()
        }
    }

    /**
     * Shared by both push handlers. A stored message is dispatched right away as local. Otherwise
     * the push data is cached under its message id, the conversation is ensured, and the message
     * is fetched through MessageFetchCallback with the peer, sender and timestamp.
     */
    private fun notifyChatMessage(
        messageId: Int,
        peerId: Long,
        fromId: Int,
        currentUserId: Int,
        isStored: Boolean,
        eventData: Any,
        messageTimestamp: Long
    ) {
        if (isStored) {
            dispatchNotification(currentUserId, peerId, fromId, messageTimestamp, false)
            return
        }

        // Any value stored here makes processNewMessage and both push handlers return early for
        // this id.
        NotificationHelper.getObjectCache()[messageId] = eventData

        ensureConversationLoaded(peerId, currentUserId) {
            MessagesApi.getById(applicationContext, messageId, MessageFetchCallback(this, messageId, currentUserId, peerId, fromId, messageTimestamp))
        }
    }

    /**
     * Setting fromApi to true makes the chosen path skip the duplicate check and show regardless
     * of the read marker. Worked cases: 2000000005 goes to notifyConversations, 12345 to
     * notifyChats and -42 to notifyGroupChats. 0 matches no branch, so nothing happens.
     */
    fun dispatchNotification(
        currentUserId: Int,
        peerId: Long,
        fromId: Int,
        messageTimestamp: Long,
        fromApi: Boolean
    ) {
        // Peer ids from 2000000000 are group conversations, other positive ones are users, negative ones are communities
        if (peerId >= 2000000000L) {
            notifyConversations(
                currentUserId,
                peerId,
                messageTimestamp,
                fromApi
            )
        } else if (1L <= peerId && peerId < 2000000000L) {
            notifyChats(
                currentUserId,
                peerId,
                fromId,
                messageTimestamp,
                fromApi
            )
        } else if (peerId < 0L) {
            notifyGroupChats(
                currentUserId,
                peerId,
                fromId,
                messageTimestamp,
                fromApi
            )
        }
    }

    /**
     * Runs [cb] at once when the conversation is stored, otherwise loads and saves it first.
     * When the request fails the callback runs anyway, when the response is empty it does not.
     */
    private fun ensureConversationLoaded(peerId: Long, currentUserId: Int, cb: () -> Unit) {
        // The Realm check runs synchronously on the calling thread, before any network request.
        val r = openDefaultRealm()
        val needsLoad = r.findConversation(peerId, currentUserId) == null
        if (!r.isClosed) r.close()

        if (!needsLoad) {
            cb()
            return
        }

        MessagesApi.getConversationsById(
            currentUserId,
            listOf(peerId),
            object : VKApiCallback<VKApiConversationsResponse> {
                override fun success(result: VKApiConversationsResponse) {
                    // An empty response runs the callback without saving.
                    val conversation = result.items.firstOrNull() ?: run {
                        cb()
                        return
                    }

                    // After a successful load, the conversation is saved in a transaction and cb
                    // runs on an IO thread. On the stored, empty and failure paths, cb runs on the
                    // thread that called this method or delivered the callback.
                    ioScope.launch {
                        val rw = openDefaultRealm()
                        rw.executeTransaction { it.saveConversation(true, conversation, peerId, currentUserId) }
                        if (!rw.isClosed) rw.close()
                        cb()
                    }
                }

                override fun fail(error: VKApiExecutionException) {
                    cb()
                }
            }
        )
    }

    /**
     * Notification path for negative peer ids. The group id is the negated sender id, so fromId
     * -123 gives group 123. The structure follows notifyChats, with groups in place of users and
     * GroupsApi for a group that is not stored.
     */
    private fun notifyGroupChats(
        currentUserId: Int,
        peerId: Long,
        fromId: Int,
        messageTimestamp: Long,
        fromApi: Boolean
    ) {
        val standaloneRealm = openDefaultRealm()
        val groupId = -fromId
        val group = standaloneRealm.loadGroup(groupId, currentUserId)

        val paged = standaloneRealm.getUnreadMessages(peerId, APIManager.getUserId(), 6)
        val m = paged.first.firstOrNull()

        if (m == null) {
            if (!standaloneRealm.isClosed) standaloneRealm.close()
            NotificationHelper.cancelConversationNotification(applicationContext, peerId)
            return
        }

        if (!fromApi && NotificationHelper.isDuplicateNotification(peerId, m.messageId)) {
            if (!standaloneRealm.isClosed) standaloneRealm.close()
            return
        }

        val conversationData = standaloneRealm.findConversation(peerId, APIManager.getUserId())

        val lastReadId: Int? = conversationData?.getLastViewedMessageId()

        if (!standaloneRealm.isClosed) standaloneRealm.close()

        if (fromApi || lastReadId == null || lastReadId < m.messageId) {
            if (group != null) {
                val groups = HashMap<Int, Group>()
                groups[group.id] = group

                ioScope.launch {
                    withContext(ioDispatcher) {
                        NotificationHelper.isDuplicateNotification(peerId, m.messageId)
                    }

                    NotificationHelper.showMessageNotification(
                        this@App,
                        peerId,
                        lastMessagesPair = paged,
                        timestamp = messageTimestamp,
                        users = null,
                        groups = groups
                    )
                }
            } else {
                // The group id is sent as a decimal string. Only the first returned group is used,
                // and an empty result shows the notification without groups.
                GroupsApi.getById(
                    groupId.toString(),
                    callback = object : VKApiCallback<VKApiGroupsResponse> {

                        override fun success(result: VKApiGroupsResponse) {
                            val loadedGroup = result.items.firstOrNull()

                            if (loadedGroup != null) {
                                val groups = HashMap<Int, Group>()
                                groups[loadedGroup.id] = loadedGroup

                                ioScope.launch {
                                    withContext(ioDispatcher) {
                                        NotificationHelper.isDuplicateNotification(peerId, m.messageId)
                                    }

                                    NotificationHelper.showMessageNotification(
                                        this@App,
                                        peerId,
                                        lastMessagesPair = paged,
                                        timestamp = messageTimestamp,
                                        users = null,
                                        groups = groups
                                    )
                                }
                            } else {
                                ioScope.launch {
                                    withContext(ioDispatcher) {
                                        NotificationHelper.isDuplicateNotification(peerId, m.messageId)
                                    }

                                    NotificationHelper.showMessageNotification(
                                        this@App,
                                        peerId,
                                        lastMessagesPair = paged,
                                        timestamp = messageTimestamp,
                                        users = null,
                                        groups = null
                                    )
                                }
                            }
                        }

                        // The failure is logged and the notification is still shown, without group
                        // data.
                        override fun fail(error: VKApiExecutionException) {
                            Log.e("Application", error.toString())

                            ioScope.launch {
                                withContext(ioDispatcher) {
                                    NotificationHelper.isDuplicateNotification(peerId, m.messageId)
                                }

                                NotificationHelper.showMessageNotification(
                                    this@App,
                                    peerId,
                                    lastMessagesPair = paged,
                                    timestamp = messageTimestamp,
                                    users = null,
                                    groups = null
                                )
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * Deletes one message through deleteMessageCoroutine on IO. It hands over onDeleted, which
     * refreshes the peer's notification with its own Realm, and onError, which only logs.
     */
    private fun deleteMessage(peerId: Long, messageId: Int) {
        val onDeleted: () -> Unit = {
            openDefaultRealm().use { it.showMessagesNotification(applicationContext, peerId, false) }
        }
        val onError: (Throwable) -> Unit = { error ->
            Log.e("Application", error.toString())
        }

        ioScope.launch {
            withContext(ioDispatcher) {
                deleteMessageCoroutine(messageId, onDeleted, onError)
            }
        }
    }

    /**
     * Parent of uiScopeWithJob only; as a SupervisorJob, one failed child does not cancel its
     * siblings. It is declared before uiScopeWithJob, which reads it when constructed.
     */
    private val scopeJob = SupervisorJob()
    /**
     * uiScope and ioScope have no parent job, so their coroutines outlive onTerminate's
     * scopeJob.cancel().
     */
    private val uiScope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    val ioDispatcher = Dispatchers.IO
    private val uiScopeWithJob: CoroutineScope = CoroutineScope(Dispatchers.Main + scopeJob)

    /**
     * Seconds to wait before each suggestions attempt in onCreate; with six entries there are at
     * most six attempts. The array is set at construction, before onCreate runs.
     */
    private val delays = arrayOf<Long>(0, 5, 10, 30, 60, 120)

    /**
     * Turns purchases reported by BillingManager into feature flags, events or a thank-you toast.
     */
    private inner class AcknowledgeListener : PurchaseAcknowledgeListener {

        // Each sku is compared with the known product ids. Feature products set their flag and
        // post PurchasesUpdateEvent with 1, 2 or 3, and donation products show a toast. The
        // processed and unprocessed sku lists are passed to l when it is not null.
        private fun handlePurchase(purchase: Purchase, l: PurchaseResultListener?) {
            val processedProducts = ArrayList<String>()
            val unprocessedProducts = ArrayList<String>()
            var unknownProductId = false

            purchase.skus.forEach {
                if (it == FirstFeatureProduct.id) {
                    FeatureFlags.setFirstFeaturePurchased(true)
                    EventBus.getDefault().post(PurchasesUpdateEvent(1))
                } else if (it == ThirdFeatureProduct.id) {
                    FeatureFlags.setThirdFeaturePurchased(true)
                    EventBus.getDefault().post(PurchasesUpdateEvent(3))
                } else if (it == SecondFeatureProduct.id) {
                    FeatureFlags.setSecondFeaturePurchased(true)
                    EventBus.getDefault().post(PurchasesUpdateEvent(2))
                } else if (it == FirstDonationProduct.id || it == SecondDonationProduct.id ||
                    it == ThirdDonationProduct.id) {
                    Toast.makeText(this@App, "Thank you for your support!", Toast.LENGTH_LONG).show()
                } else {
                    unknownProductId = true
                }

                if (unknownProductId) {
                    Log.d("Acknowledge listener", "Unknown product id $it received")
                    unprocessedProducts.add(it)
                } else {
                    processedProducts.add(it)
                    Log.d("Acknowledge listener", "purchase $it is handled")
                }
            }

            l?.onResult(processedProducts, unprocessedProducts)
        }

        // Nothing is granted unless the billing result is OK and the purchase reports itself as
        // acknowledged; both other cases only log.
        override fun onPurchaseAcknowledged(purchase: Purchase, billingResult: BillingResult, l: PurchaseResultListener?) {
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.d("Acknowledge listener",
                    "restored purchase with sku (${purchase.skus}) is NOT successfully acknowledged, isAcknowledged (${purchase.isAcknowledged}), code: ${billingResult.responseCode}, errorInfo: ${billingResult.debugMessage}")
                return
            }

            if (purchase.isAcknowledged) {
                Log.d("Acknowledge listener", "restored purchase ${purchase.skus} is acknowledged")
                handlePurchase(purchase, l)
            } else {
                Log.d("Acknowledge listener", "restored purchase ${purchase.skus} is not acknowledged")
            }
        }

        // A consumed purchase needs only an OK result; isAcknowledged is not checked before
        // granting.
        override fun onPurchaseConsumed(purchase: Purchase, billingResult: BillingResult, l: PurchaseResultListener?) {
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.d("Acknowledge listener",
                    "purchase with products (${purchase.skus}) is not successfully acknowledged, isAcknowledged (${purchase.isAcknowledged}), code: ${billingResult.responseCode}, errorInfo: ${billingResult.debugMessage}")
                return
            }

            Log.d("Acknowledge listener", "purchase ${purchase.skus} is acknowledged")
            handlePurchase(purchase, l)
        }
    }

    /**
     * Reacts to BillingManager updates; purchase results are only logged here, and granting
     * happens in AcknowledgeListener.
     */
    private inner class BillingUpdatesHandler : BillingUpdatesListener {

        override fun onBillingReady() {
            // Details for every known product are queried as in-app items; the listener keeps each
            // product's price.
            billingManager.queryProductPrices(ProductIds.all().map { it.id }, "inapp", BillingPriceListener())
        }

        /**
         * Null entries are allowed in the list and log as null state and skus.
         */
        override fun onPurchasesResult(purchases: List<Purchase?>) {
            Log.d("Billing Updater", "purchase updated")
            purchases.forEach {
                Log.d("Billing Updater", "purchase state: ${it?.purchaseState} for purchase sku: ${it?.skus}")
            }
        }
    }

    /**
     * Writes a user's online status into the stored user JSON inside a Realm transaction run by
     * RealmDatabaseManager; success and failure are only logged.
     */
    class UserOnlineUpdate(private val id: Int, private val type: Int, private val timestamp: Long, private val platform: Int, private val online: Boolean) {
        private val onSuccess: () -> Unit = { Log.i("Application", "Success saveUserOnlineUpdate") }
        private val onError: (Throwable) -> Unit = { it: Throwable -> Log.e("Application", "Error saveUserOnlineUpdate: ${it.message}") }

        fun run() {
            RealmDatabaseManager
                    .runTransaction({ realm -> updateJsonData(id, type, timestamp, platform, realm) }, onSuccess, onError)
        }

        /**
         * A missing record, or null or blank JSON, leaves the store unchanged. Otherwise the JSON
         * is parsed, updated by withOnlineStatus and written back as a string.
         */
        private fun updateJsonData(id: Int, type: Int, timestamp: Long, platform: Int, realm: Realm) {
            val userStorage = realm.findUserStorage(id, type)
            if (userStorage != null && userStorage.jsonData != null && userStorage.jsonData!!.isNotBlank()) {
                val dataObject = JSONObject(userStorage.jsonData!!)
                dataObject.withOnlineStatus(online, timestamp, platform)
                userStorage.jsonData = dataObject.toString()
            }
        }
    }

    /**
     * Erases the given messages and resets each given peer's last message, all in one transaction.
     */
    class MessageEraseCoroutine(private val messageIds: ArrayList<Int>, private val peerIds: ArrayList<Long>) {
        private val onSuccess: () -> Unit = { Log.i("Application", "Success deleteDialogFromRealm") }
        private val onError: (Throwable) -> Unit = { it: Throwable -> Log.i("Application", "Failure deleteDialogFromRealm, ${it.message}") }

        fun run() {
            RealmDatabaseManager
                    .runTransaction({ realm -> eraseMessages(messageIds, peerIds, realm) }, onSuccess, onError)
        }

        private fun eraseMessages(messageIds: ArrayList<Int>, peerIds: ArrayList<Long>, realm: Realm) {
            // Deletion runs before the peer loop, so the first entry findMessages gives for a peer
            // is read after the erase.
            messageIds.forEach { realm.deleteMessage(it, APIManager.getUserId()) }

            peerIds.forEach {
                realm.findMessages(it, APIManager.getUserId()).firstOrNull()?.let { messageStorage ->
                    try {
                        if (messageStorage.jsonData?.isNotBlank() == true) {
                            val message = Message(JSONObject(messageStorage.jsonData!!))
                            realm.updateLastMessage(message, APIManager.getUserId())
                        }
                    } catch (e: Exception) {
                        Log.e("Application", e.message ?: "$e")
                    }
                }
            }
        }
    }

    /**
     * Marks one message read inside a transaction: markInRead when isInbound is true, markOutRead
     * otherwise, both keyed by message id, peer id and current user id.
     */
    class FlagUpdateCoroutine(private val isInbound: Boolean, private val update: LongPollUpdate) {
        private val onSuccess: () -> Unit = { Log.i("Application", "Success saveChangesReadStateToRealm") }
        private val onError: (Throwable) -> Unit = { it: Throwable -> Log.e("Application", "Error saveChangesReadStateToRealm: ${it.message}") }

        fun run() {
            RealmDatabaseManager
                    .runTransaction({ realm -> applyReadFlag(isInbound, update, realm) }, onSuccess, onError)
        }

        private fun applyReadFlag(inbound: Boolean, update: LongPollUpdate, realm: Realm) {
            if (inbound) {
                realm.markInRead(update.messageId, update.peerId, APIManager.getUserId())
            } else {
                realm.markOutRead(update.messageId, update.peerId, APIManager.getUserId())
            }
        }
    }
}
