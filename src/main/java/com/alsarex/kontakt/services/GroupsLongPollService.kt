/*
 * Runs an Android service, both bound and started, that keeps a VK long-poll connection open. It
 * asks the VK API for a server, key and ts, sends one HTTP long-poll request at a time, and hands
 * each returned update to EventBus or to a message loader. Two HandlerThreads share the work. The
 * main worker runs connects, polls and parsing, while the background worker runs delayed
 * reconnects after failures. Atomic flags gate every step: startLongPoll must run first, because
 * it creates the threads and clears isStop. New and edited messages are fetched by id and saved to
 * Realm, after their conversation is made sure of, and only then are they announced.
 */
package com.alsarex.kontakt.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import api.APIManager

import app.data.NotificationHelper
import app.data.RealmDatabaseManager
import app.data.TimingConfig
import longpoll.LongPollTypes
import app.kontakt.extensions.findConversation
import app.kontakt.extensions.findMessageById
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.saveConversation
import app.kontakt.extensions.saveGroup
import app.kontakt.extensions.saveMessage
import app.kontakt.extensions.saveUser
import app.kontakt.extensions.updateLastMessage
import app.kontakt.extensions.updateLastMessageIfNewer
import state.LongPollStatus
import app.util.PrefsHelper
import app.vk.api.MessagesApi

import com.alsarex.kontakt.events.ChatTypingEvent
import com.alsarex.kontakt.events.DialogTypingEvent
import com.alsarex.kontakt.events.LPReadAllIncomingMessagesEvent
import com.alsarex.kontakt.events.LPReadAllOutcomingMessagesEvent
import com.alsarex.kontakt.events.LPUserOfflineEvent
import com.alsarex.kontakt.events.LPUserOnlineEvent
import com.alsarex.kontakt.events.MessageCreatedByMeEvent
import com.alsarex.kontakt.events.MessageCreatedByOthersEvent
import com.alsarex.kontakt.events.MessageEditedEvent
import com.alsarex.kontakt.events.MessageFlushFlagEvent
import com.alsarex.kontakt.events.MessageNotifyEvent
import com.alsarex.kontakt.events.MessageReplacementFlagEvent
import com.alsarex.kontakt.events.MessageSetFlagEvent
import com.alsarex.kontakt.events.UpdateUnreadMessagesCounterEvent
import com.alsarex.kontakt.model.LongPollUpdate
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.vk.api.model.VKApiConversationsResponse
import com.alsarex.kontakt.vk.api.model.VKApiMessagesResponse
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesGetLongPollServerRequest
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

import io.realm.Realm

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.greenrobot.eventbus.EventBus

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Clients reach it through the binder or start it with an intent. Work only happens while the two
 * WorkerThreads created by startLongPoll exist.
 */
class GroupsLongPollService : Service() {
    companion object {
        const val LOG_TAG = "GroupsLongPollService"
        private const val TAG = "GroupsLongPollManager"
    }

    private val binder: IBinder = GroupsLongPollServiceBinder()
    /**
     * Set to Start by startLongPoll and to Cancel by disconnect. No other shown method reads or
     * writes it.
     */
    var status = AtomicReference<LongPollStatus>(LongPollStatus.Free)
    private val mUiHandler = Handler()
    /**
     * Filled by a successful connect and nulled by clearAll. getUpdatesFromServer does not poll
     * while this or key is null or empty.
     */
    var serverUrl: String? = null
    var key: String? = null
    /**
     * Besides running connects, polls and parsing, this field's identity marks the current
     * session. Poll callbacks compare the thread they started with against it.
     */
    private var mWorkerThread: WorkerThread? = null
    /**
     * Only receives delayed reconnect tasks after failures, so a pending retry never blocks the
     * poll loop thread.
     */
    private var mWorkerBackgroundThread: WorkerThread? = null
    var builder: NotificationCompat.Builder? = null

    /**
     * True only while a server request from connect is in flight. It stops a second connect from
     * sending a duplicate request.
     */
    val isConnecting: AtomicBoolean = AtomicBoolean(false)
    /**
     * Set when getting the server fails. It stops getUpdatesFromServer until a later connect
     * succeeds.
     */
    val isDisconnected: AtomicBoolean = AtomicBoolean(false)
    /**
     * True while one long-poll HTTP request is outstanding. At most one request runs at a time.
     */
    val isUpdating: AtomicBoolean = AtomicBoolean(false)
    /**
     * Starts true, so connect and getUpdatesFromServer do nothing until startLongPoll clears it.
     */
    val isStop: AtomicBoolean = AtomicBoolean(true)
    /**
     * Sent as ts in each poll. Every response carrying ts replaces it, so the next poll asks only
     * for events after that point.
     */
    val tsNumber: AtomicLong = AtomicLong(0)
    /**
     * Updated from pts in responses and stored in prefs. clearAll does not reset it.
     */
    val ptsNumber: AtomicLong = AtomicLong(0)

    /**
     * disconnect already ends with clearAll, so the second clearAll leaves the same stopped state.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d("GroupsLongPollService", "onDestroy")
        disconnect()
        clearAll()
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onRebind(intent: Intent) {
        super.onRebind(intent)
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    override fun onUnbind(intent: Intent): Boolean {
        Log.i("GroupsLongPollService", "Someone unbound from Service")
        return true
    }

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * Every start request restarts polling from scratch, because startLongPoll first tears down
     * any running session. START_STICKY lets the system recreate the service with a null intent,
     * and that intent is not read here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startLongPoll()
        return Service.START_STICKY
    }

    // Makes sure the conversation is stored locally (loading it from VK if needed), then runs the callback.
    private fun getConversationById(peerId: Long, myId: Int, callback: () -> Unit) {
        // The Realm is closed right after the lookup. Afterwards only the null check on the result
        // is used.
        val realm = openDefaultRealm()
        val conversation = realm.findConversation(peerId, myId)
        if (!realm.isClosed) { realm.close() }

        if (conversation == null) {
            // The VK callback runs on the SDK's thread, so saving is reposted to the worker. If
            // the worker has already been quit and nulled, the task and the callback never run.
            MessagesApi.getConversationsById(myId, listOf(peerId), object : VKApiCallback<VKApiConversationsResponse> {
                override fun success(result: VKApiConversationsResponse) {
                    mWorkerThread?.postTask(Runnable {
                        // If the response holds no conversation, the callback runs without saving.
                        val conv = result.items.firstOrNull() ?: run {
                            callback()
                            return@Runnable
                        }

                        // The transaction runs on IO while the coroutine waits. The callback then
                        // runs on the main thread, after the save has finished.
                        CoroutineScope(Dispatchers.Main).launch {
                            withContext(Dispatchers.IO) {
                                RealmDatabaseManager.runTransaction(Realm.Transaction { realm ->
                                    realm.saveConversation(true, conversation = conv, peerId = peerId, currentUserId = myId)
                                    // Profiles and groups from the same response are saved in one
                                    // transaction with the conversation.
                                    for ((_, profile) in result.profiles) {
                                        realm.saveUser(profile, myId)
                                    }
                                    for ((_, group) in result.groups) {
                                        realm.saveGroup(group, myId)
                                    }
                                }, {
                                    Log.e(TAG, "ACTION_REPLY_MESSAGE Success")
                                }, { error ->
                                    Log.e(TAG, "ACTION_REPLY_MESSAGE Error")
                                })
                            }
                            callback()
                        }
                    })
                }

                // The caller's callback still runs on failure, so the message load goes ahead
                // without a stored conversation.
                override fun fail(error: VKApiExecutionException) {
                    callback()
                }
            })
        } else {
            callback()
        }
    }

    /**
     * Puts the flags into the stopped state, with isStop true and isDisconnected false. It also
     * drops the server and key. ptsNumber and the values written to prefs keep their values.
     */
    fun clearAll() {
        isConnecting.set(false)
        isDisconnected.set(false)
        isUpdating.set(false)
        isStop.set(true)
        tsNumber.set(0)
        serverUrl = null
        key = null
    }

    /**
     * The guards allow a request only while running, logged in and not already connecting.
     */
    fun connect() {
        if (isStop.get()) {
            return
        }

        if (!VK.isLoggedIn()) {
            return
        }

        if (isConnecting.get()) {
            return
        }

        if (applicationContext == null) {
            return
        }

        // Set before the async request is sent, so a connect call made while the request is
        // waiting returns at the isConnecting check.
        isConnecting.set(true)

        val request = VKMessagesGetLongPollServerRequest(true, 0, 3)
        VK.execute(request, object : VKApiCallback<VKMessagesGetLongPollServerRequest.GetLongPollServerResponse> {
            override fun success(result: VKMessagesGetLongPollServerRequest.GetLongPollServerResponse) {
                isConnecting.set(false)
                isDisconnected.set(false)

                // ts, server and key are kept in memory for polling and also written to scoped
                // prefs. The shown code only writes these prefs.
                tsNumber.set(result.tsNumber)
                PrefsHelper.putScopedLong(applicationContext, "lp_ts", result.tsNumber)

                serverUrl = result.serverUrl
                PrefsHelper.putScopedString(applicationContext, "lp_serverUrl", result.serverUrl)

                key = result.key
                PrefsHelper.putScopedString(applicationContext, "lp_key", result.key)

                // The first poll is reposted to the worker thread instead of running on the SDK
                // callback thread. isStop is checked again when the task runs, in case a stop came
                // in between.
                if (!isStop.get()) {
                    mWorkerThread?.postTask( Runnable {
                        if (!isStop.get()) {
                            getUpdatesFromServer()
                        }
                    })
                }
            }

            // Marking the service disconnected blocks polling. The retry repeats every
            // pollIntervalMs on the background thread until a connect succeeds or isStop is set.
            override fun fail(error: VKApiExecutionException) {
                isConnecting.set(false)
                isDisconnected.set(true)

                if (!isStop.get()) {
                    mWorkerBackgroundThread?.postTask(Runnable {
                        if (!isStop.get()) {
                            connect()
                        }
                    }, TimingConfig.pollIntervalMs)
                }
            }
        })
    }

    /**
     * The fields are nulled before quit, so callbacks still in flight see a different
     * mWorkerThread and drop their results. The closing clearAll sets isDisconnected back to
     * false, so the service ends stopped rather than disconnected.
     */
    fun disconnect() {
        mWorkerThread?.let {
            // The fields are nulled before the thread quits. Callbacks still in flight then find no
            // thread, and their postTask calls do nothing.
            mWorkerThread = null
            it.quit()
        }
        mWorkerBackgroundThread?.let {
            mWorkerBackgroundThread = null
            it.quit()
        }

        status.set(LongPollStatus.Cancel)

        isConnecting.set(false)
        isDisconnected.set(true)
        isStop.set(true)
        isUpdating.set(false)

        clearAll()
    }

    /**
     * Calling disconnect first means a restart never leaves an older pair of threads running.
     */
    fun startLongPoll() {
        disconnect()

        mWorkerThread = WorkerThread("KLongPollThread")
        mWorkerThread?.start()
        // prepareHandler must come after start, because it builds the Handler on the thread's
        // looper. Until it runs, postTask drops every task.
        mWorkerThread?.prepareHandler()

        mWorkerBackgroundThread = WorkerThread("KLongPollBgThread")
        mWorkerBackgroundThread?.start()
        mWorkerBackgroundThread?.prepareHandler()


        status.set(LongPollStatus.Start)
        // isStop is cleared only once both threads have handlers. The first connect is then queued
        // on the worker thread.
        isStop.set(false)

        mWorkerThread?.postTask(Runnable {
            connect()
        })
    }

    fun stopService() {
        stopSelf()
    }

    /**
     * The guards make sure a poll is sent only with a live session, a server and a key, and no
     * other request in flight.
     */
    fun getUpdatesFromServer() {
        if (!VK.isLoggedIn()) {
            return
        }

        if (isStop.get()) {
            return
        }

        if (isDisconnected.get()) {
            return
        }

        if (isUpdating.get()) {
            return
        }

        if (serverUrl.isNullOrEmpty()) {
            return
        }

        if (key.isNullOrEmpty()) {
            return
        }

        isUpdating.set(true)

        // Long-poll request: the server holds it for up to 25 seconds until new events arrive
        val requestURL = "https://" + serverUrl.toString() +
                "?act=a_check&key=" + key.toString() + "&ts=" + tsNumber
                .toString() + "&wait=25&mode=234&version=3"
        // Captures the current worker as a session token. If disconnect or startLongPoll runs
        // during the 25-second wait, mWorkerThread becomes null or a new thread. The late callback
        // then fails the identity check and drops its result.
        val session = mWorkerThread
        try {
            APIManager.httpGet(requestURL, emptyMap(),
                    object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            // A failed request does not retry the same poll. It runs a full
                            // connect after syncTimeoutMs, which gets a fresh server, key and ts.
                            if (session !== mWorkerThread) {
                                return
                            }
                            isUpdating.set(false)

                            mWorkerBackgroundThread?.postTask(Runnable {
                                if (!isStop.get()) {
                                    connect()
                                }
                            }, TimingConfig.syncTimeoutMs)
                        }

                        override fun onResponse(call: Call, response: Response) {
                            if (session !== mWorkerThread) {
                                response.close()
                                return
                            }
                            isUpdating.set(false)

                            // Reading the body with string() consumes the whole body and closes
                            // it.
                            val body = response.body?.string()

                            if (!body.isNullOrEmpty()) {
                                try {
                                    val responseJSON = JSONObject(body)

                                    // failed equal to 1 together with ts is handled like an
                                    // ordinary reply. parseResponse takes the new ts, finds no
                                    // updates array, and polls again right away. Any other failed
                                    // value, or failed without ts, leads to a delayed full
                                    // reconnect.
                                    if (responseJSON.has("failed")) {
                                        val failedNumber: Int = responseJSON.optInt("failed")
                                        if (failedNumber == 1 && responseJSON.has("ts")) {
                                            if (!isStop.get()) {
                                                mWorkerThread?.postTask(Runnable {
                                                    parseResponse(applicationContext, responseJSON)
                                                    if (!isStop.get()) {
                                                        getUpdatesFromServer()
                                                    }
                                                })
                                            }
                                        } else {
                                            if (!isStop.get()) {
                                                mWorkerBackgroundThread?.postTask(Runnable {
                                                    if (!isStop.get()) {
                                                        connect()
                                                    }
                                                }, TimingConfig.syncTimeoutMs)
                                            }
                                        }
                                    } else {
                                        if (!isStop.get()) {
                                            // The loop is sequential: the next poll is sent only
                                            // after this response's updates have been dispatched
                                            // on the same worker thread.
                                            mWorkerThread?.postTask(Runnable {
                                                parseResponse(applicationContext, responseJSON)
                                                if (!isStop.get()) {
                                                    getUpdatesFromServer()
                                                }
                                            })
                                        }
                                    }
                                } catch (e: JSONException) {
                                    // A body that is not valid JSON is treated like a network
                                    // failure and leads to a delayed reconnect.
                                    if (!isStop.get()) {
                                        mWorkerBackgroundThread?.postTask(Runnable {
                                            if (!isStop.get()) {
                                                connect()
                                            }
                                        }, TimingConfig.syncTimeoutMs)
                                    }
                                }
                            } else {
                                // An empty or missing body also leads to a delayed reconnect
                                // rather than a repeated poll.
                                if (!isStop.get()) {
                                    mWorkerBackgroundThread?.postTask(Runnable {
                                        if (!isStop.get()) {
                                            connect()
                                        }
                                    }, TimingConfig.syncTimeoutMs)
                                }
                            }
                        }
                    })
        } catch (e: Exception) {
            // Catches errors thrown while the request is being set up. isUpdating is reset so that
            // the reconnect can poll again.
            isUpdating.set(false)

            mWorkerBackgroundThread?.postTask(Runnable {
                if (!isStop.get()) {
                    connect()
                }
            }, TimingConfig.syncTimeoutMs)
        }

    }


    /**
     * ts and pts are stored in memory and prefs before any update is handled. A response without
     * an updates array returns once these are saved.
     */
    fun parseResponse(context: Context?, jsonObject: JSONObject) {
        if (jsonObject.has("ts")) {
            val tsValue = jsonObject.optLong("ts")
            tsNumber.set(tsValue)

            PrefsHelper.putScopedLong(applicationContext, "lp_ts", tsValue)
        }
        if (jsonObject.has("pts")) {
            val ptsValue = jsonObject.optLong("pts")
            ptsNumber.set(ptsValue)

            PrefsHelper.putScopedLong(applicationContext, "lp_pts", ptsValue)
        }
        val updates: JSONArray = jsonObject.optJSONArray("updates") ?: return
        parseUpdates(context, updates)
    }

    /**
     * Elements are handled in array order, and update types not matched below are skipped. New and
     * edited messages load asynchronously, so their events can be posted after events that come
     * later in the same batch.
     */
    fun parseUpdates(context: Context?, updates: JSONArray) {
        val length = updates.length()
        var i = 0
        while (i < length) {
            val update = updates.optJSONArray(i)
            val longPollUpdate = LongPollUpdate(update)
            when (longPollUpdate.type) {
                LongPollTypes.EventType.REPLACEMENT_FLAG_FOR_MESSAGE -> EventBus.getDefault().post(MessageReplacementFlagEvent(longPollUpdate))
                LongPollTypes.EventType.SET_FLAG_FOR_MESSAGE -> EventBus.getDefault().post(MessageSetFlagEvent(longPollUpdate))
                LongPollTypes.EventType.FLUSH_FLAG_FOR_MESSAGE -> EventBus.getDefault().post(MessageFlushFlagEvent(longPollUpdate))

                LongPollTypes.EventType.ADD_NEW_MESSAGE -> handleNewMessageWithUpdate(context, longPollUpdate)
                LongPollTypes.EventType.EDIT_MESSAGE -> handleEditedMessageWithUpdate(context, longPollUpdate)

                LongPollTypes.EventType.USER_TYPING_IN_DIALOG -> EventBus.getDefault().post(DialogTypingEvent(longPollUpdate))
                LongPollTypes.EventType.USER_TYPING_IN_CHAT -> EventBus.getDefault().post(ChatTypingEvent(longPollUpdate))

                // Only the count is passed on, not the whole update.
                LongPollTypes.EventType.NEW_COUNTER_FOR_UNREAD -> EventBus.getDefault().post(UpdateUnreadMessagesCounterEvent(longPollUpdate.count))
                LongPollTypes.EventType.READ_ALL_INCOMING_MESSAGES -> EventBus.getDefault().post(LPReadAllIncomingMessagesEvent(longPollUpdate))
                LongPollTypes.EventType.READ_ALL_OUTCOMING_MESSAGES -> EventBus.getDefault().post(LPReadAllOutcomingMessagesEvent(longPollUpdate))
                LongPollTypes.EventType.USER_ONLINE -> EventBus.getDefault().post(LPUserOnlineEvent(longPollUpdate))
                LongPollTypes.EventType.USER_OFFLINE -> EventBus.getDefault().post(LPUserOfflineEvent(longPollUpdate))
                else -> {}
            }
            i++
        }
    }

    /**
     * Updates with message id 0 are ignored, and so are updates arriving before a user id is
     * known, which reads as 0. An edited message is always fetched again from VK, even when it is
     * already stored.
     */
    fun handleEditedMessageWithUpdate(context: Context?, update: LongPollUpdate) {
        if (update.messageId == 0) return
        val myId = APIManager.getUserId()
        if (myId == 0) return

        getConversationById(update.peerId, myId, {
            mWorkerThread?.postTask(Runnable {
                if (context == null) return@Runnable

                MessagesApi.getById(context, update.messageId, object : VKApiCallback<VKApiMessagesResponse> {
                    override fun success(result: VKApiMessagesResponse) {
                        mWorkerThread?.postTask(Runnable {
                            val message: Message = result.items.firstOrNull() ?: return@Runnable
                            // Unlike new messages, this calls updateLastMessage instead of
                            // updateLastMessageIfNewer. notifyEditedMessage then posts its events
                            // from an IO thread, after the transaction.
                            CoroutineScope(Dispatchers.IO).launch {
                                withContext(Dispatchers.IO) {
                                    RealmDatabaseManager.runTransaction(Realm.Transaction { realm ->
                                        realm.saveMessage(message, myId)
                                        realm.updateLastMessage(message, myId)
                                    }, {
                                        Log.i(TAG, "Success handleEditedMessageWithUpdate")
                                    }, { error ->
                                        Log.e(TAG, "Error handleEditedMessageWithUpdate: " + error.message)
                                    })
                                }

                                notifyEditedMessage(message)
                            }
                        })
                    }

                    override fun fail(error: VKApiExecutionException) {
                    }
                })
            })
        })

    }

    /**
     * Does nothing when the message is already in Realm. Duplicate long-poll deliveries of a
     * stored message therefore produce no second notification.
     */
    fun handleNewMessageWithUpdate(context: Context?, update: LongPollUpdate) {
        if (update.messageId == 0) return
        val myId = APIManager.getUserId()
        if (myId == 0) return

        val realm = openDefaultRealm()
        val message = realm.findMessageById(update.messageId, myId)
        if (!realm.isClosed) { realm.close() }

        if (message == null) {
            // Skip updates for messages that are already being loaded
            if (NotificationHelper.getObjectCache().get(update.messageId) == null) {
                // The cache entry is removed on each exit path shown: no context, empty result,
                // after the save, or a failed request. A later update for the same id is then
                // accepted again, unless the message is by then stored.
                NotificationHelper.getObjectCache().put(update.messageId, update)

                getConversationById(update.peerId, myId, {
                    mWorkerThread?.postTask(Runnable {
                        if (context == null) {
                            NotificationHelper.getObjectCache().remove(update.messageId)
                            return@Runnable
                        }

                        MessagesApi.getById(context, update.messageId, object : VKApiCallback<VKApiMessagesResponse> {
                            override fun success(result: VKApiMessagesResponse) {
                                mWorkerThread?.postTask(Runnable {
                                    val message: Message = result.items.firstOrNull() ?: run {
                                        NotificationHelper.getObjectCache().remove(update.messageId)
                                        return@Runnable
                                    }
                                    // The transaction runs on IO. The cache entry is then removed
                                    // and the events are posted on the main thread once the save
                                    // has finished.
                                    CoroutineScope(Dispatchers.Main).launch {
                                        withContext(Dispatchers.IO) {
                                            RealmDatabaseManager.runTransaction(Realm.Transaction { realm ->
                                                realm.saveMessage(message, myId)
                                                realm.updateLastMessageIfNewer(message, myId)
                                            }, {
                                                Log.i(TAG, "Success handleNewMessageWithUpdate")
                                            }, { error ->
                                                Log.e(TAG, "Error handleNewMessageWithUpdate: " + error.message)
                                            })
                                        }
                                        NotificationHelper.getObjectCache().remove(update.messageId)
                                        notifyNewMessage(message)
                                    }
                                })
                            }

                            override fun fail(error: VKApiExecutionException) {
                                NotificationHelper.getObjectCache().remove(update.messageId)
                            }
                        })
                    })
                })
            }
        }
    }

    /**
     * An outgoing message posts only MessageCreatedByMeEvent. An incoming one posts
     * MessageNotifyEvent first and then MessageCreatedByOthersEvent.
     */
    private fun notifyNewMessage(message: Message) {
        if (message.isOut) {
            EventBus.getDefault().post(MessageCreatedByMeEvent(message))
        } else {
            EventBus.getDefault().post(MessageNotifyEvent(message))
            EventBus.getDefault().post(MessageCreatedByOthersEvent(message))
        }
    }

    /**
     * MessageNotifyEvent is posted only for incoming edits. MessageEditedEvent is posted for every
     * edit.
     */
    private fun notifyEditedMessage(message: Message) {
        if (!message.isOut) {
            EventBus.getDefault().post(MessageNotifyEvent(message))
        }
        EventBus.getDefault().post(MessageEditedEvent(message))
    }

    // Running only while both worker threads exist
    fun isRunning(): Boolean {
        return mWorkerThread != null && mWorkerBackgroundThread != null
    }

    /**
     * Hands bound clients the service instance itself, so they can call its methods and read its
     * flags directly.
     */
    inner class GroupsLongPollServiceBinder : Binder() {
        val service: GroupsLongPollService
            get() = this@GroupsLongPollService
    }

    /**
     * A HandlerThread with a Handler that exists only after prepareHandler. Until then, every
     * postTask call silently drops its task.
     */
    class WorkerThread(name: String) : HandlerThread(name) {
        private var mWorkerHandler: Handler? = null
        fun postTask(task: Runnable) {
            mWorkerHandler?.post(task)
        }

        fun postTask(task: Runnable, startAfter: Long) {
            // startAfter is a delay in milliseconds. It is used with TimingConfig values for
            // reconnect retries.
            mWorkerHandler?.postDelayed(task, startAfter)
        }

        fun prepareHandler() {
            mWorkerHandler = Handler(looper)
        }
    }

}
