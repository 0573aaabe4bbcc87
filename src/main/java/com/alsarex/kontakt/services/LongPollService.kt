/*
 * Runs a VK long-poll loop inside an Android service. It first asks the VK SDK for a server
 * address, key and ts, then keeps sending HTTP check requests and turns each returned update into
 * an EventBus event or a call on App. Two HandlerThreads share the work: the main worker runs
 * connect, the polls and the parsing, while the background worker holds the delayed reconnect
 * attempts. Atomic flags hold the shared state: isStop is checked before and inside scheduled
 * tasks, isConnecting and isUpdating each allow one request in flight, and isDisconnected blocks
 * polling until a connect succeeds. startLongPoll must run before anything else, since it creates
 * the threads and clears isStop.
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

import app.util.PrefsHelper

import org.greenrobot.eventbus.EventBus

import com.alsarex.kontakt.App
import com.alsarex.kontakt.events.ChatTypingEvent
import com.alsarex.kontakt.events.DialogTypingEvent
import com.alsarex.kontakt.events.LPReadAllIncomingMessagesEvent
import com.alsarex.kontakt.events.LPReadAllOutcomingMessagesEvent
import com.alsarex.kontakt.events.LPUserOfflineEvent
import com.alsarex.kontakt.events.LPUserOnlineEvent
import com.alsarex.kontakt.events.MessageFlushFlagEvent
import com.alsarex.kontakt.events.MessageReplacementFlagEvent
import com.alsarex.kontakt.events.MessageSetFlagEvent
import com.alsarex.kontakt.events.RecordingAudioMessageEvent
import com.alsarex.kontakt.events.UpdateUnreadMessagesCounterEvent
import com.alsarex.kontakt.model.LongPollUpdate
import com.alsarex.kontakt.vk.api.requests.messages.VKMessagesGetLongPollServerRequest
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

import api.APIManager


import app.data.TimingConfig
import longpoll.LongPollTypes

import state.LongPollStatus

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class LongPollService : Service() {
    /**
     * Runs connect, the poll requests and the parsing of each response; its identity is also
     * captured per request to tell current responses from stale ones.
     */
    private var mWorkerThread: LongPollService.WorkerThread? = null
    /**
     * Holds only the delayed reconnect tasks, so waiting for a retry does not occupy the polling
     * thread.
     */
    private var mWorkerBackgroundThread: LongPollService.WorkerThread? = null
    private var serverUrl: String? = null
    private var key: String? = null
    /**
     * Set to Start by startLongPoll and to Cancel by disconnect; nothing in this class reads it
     * back.
     */
    private var status: AtomicReference<LongPollStatus> = AtomicReference(LongPollStatus.Free)
    private val isConnecting = AtomicBoolean(false)
    private val isDisconnected = AtomicBoolean(false)
    private val isUpdating = AtomicBoolean(false)
    /**
     * Starts true, so connect and polling do nothing until startLongPoll clears it.
     */
    private val isStop = AtomicBoolean(true)
    /**
     * The ts sent with each check request; connect sets it from the server response and
     * parseResponse replaces it after every poll.
     */
    private val tsNumber = AtomicLong(0L)
    private val ptsNumber = AtomicLong(0L)

    companion object {
        private const val LOG_TAG = "LongPollService"
    }

    /**
     * Returns to the stopped state and drops the server address and key, so only connect can make
     * polling possible again; ptsNumber and status are left as they are.
     */
    private fun clearAll() {
        isConnecting.set(false)
        isDisconnected.set(false)
        isUpdating.set(false)
        isStop.set(true)
        tsNumber.set(0L)
        serverUrl = null
        key = null
    }

    /**
     * The guards run in order: stopped, not logged in (an exception from the login check counts as
     * not logged in), a connect already in flight, then no application context.
     */
    private fun connect() {
        if (isStop.get()) {
            return
        }

        var isLoggedIn = false

        try {
            isLoggedIn = VK.isLoggedIn()
        } catch (e: Exception) {
            Log.e(LOG_TAG, e.toString())
        }

        if (!isLoggedIn) {
            return
        }
        if (isConnecting.get()) {
            return
        }
        if (applicationContext == null) {
            return
        }
        isConnecting.set(true)
        // The connect loop ends only by success or stop: on failure the callback reschedules this
        // method, which checks isStop again when it runs.
        VK.execute(
            VKMessagesGetLongPollServerRequest(true, 0, 3),
            object : VKApiCallback<VKMessagesGetLongPollServerRequest.GetLongPollServerResponse> {
                override fun success(response: VKMessagesGetLongPollServerRequest.GetLongPollServerResponse) {
                    isConnecting.set(false)
                    isDisconnected.set(false)
                    // The ts, address and key are kept in memory for the next request and also
                    // saved to scoped prefs.
                    tsNumber.set(response.tsNumber)
                    PrefsHelper.putScopedLong(applicationContext, "lp_ts", response.tsNumber)
                    serverUrl = response.serverUrl
                    PrefsHelper.putScopedString(applicationContext, "lp_serverUrl", response.serverUrl)
                    key = response.key
                    PrefsHelper.putScopedString(applicationContext, "lp_key", response.key)
                    if (!isStop.get()) {
                        // Polling starts on the worker thread, and isStop is checked again inside
                        // the task because a stop may happen while it is queued.
                        mWorkerThread?.postTask(Runnable {
                            if (!isStop.get()) {
                                getUpdatesFromServer()
                            }
                        })
                    }
                }

                override fun fail(error: VKApiExecutionException) {
                    isConnecting.set(false)
                    // isDisconnected stays true until the next successful connect, so
                    // getUpdatesFromServer returns early until then.
                    isDisconnected.set(true)
                    if (!isStop.get()) {
                        mWorkerBackgroundThread?.postTask(Runnable {
                            if (!isStop.get()) {
                                connect()
                            }
                        }, TimingConfig.pollIntervalMs)
                    }
                }
            }
        )
    }

    /**
     * The fields are nulled before the threads quit, so any later postTask through the
     * ?. fields is skipped.
     */
    private fun disconnect() {
        if (mWorkerThread != null) {
            val wt = mWorkerThread
            mWorkerThread = null
            wt?.quit()
        }
        if (mWorkerBackgroundThread != null) {
            val wt = mWorkerBackgroundThread
            mWorkerBackgroundThread = null
            wt?.quit()
        }
        status.set(LongPollStatus.Cancel)
        isConnecting.set(false)
        isDisconnected.set(true)
        isStop.set(true)
        isUpdating.set(false)
        // clearAll resets ts to 0 and clears the address and key, so after a restart the first
        // poll can only follow a fresh connect.
        clearAll()
    }

    /**
     * Each guard returns without scheduling anything; the loop restarts only through a later
     * connect or startLongPoll.
     */
    private fun getUpdatesFromServer() {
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
        if (this.serverUrl == null || serverUrl.isNullOrEmpty()) {
            return
        }
        if (this.key == null || key.isNullOrEmpty()) {
            return
        }
        // Set before the request and cleared in the callbacks, so the parse task posted later can
        // start the next poll.
        isUpdating.set(true)
        val isHTTP = "https://"
        var url = isHTTP + this.serverUrl + "?act=a_check&key=" + this.key + "&ts=" + this.tsNumber + "&wait=25&mode=234&version=3"
        // disconnect nulls mWorkerThread and startLongPoll makes a new one, so a callback whose
        // captured session differs belongs to an earlier run and is ignored.
        val session = mWorkerThread
        try {
            APIManager.httpGet(url, emptyMap(), object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (session == null || session !== mWorkerThread) {
                        return
                    }
                    isUpdating.set(false)
                    // A network failure leads to a full reconnect after syncTimeoutMs, not a plain
                    // retry of the poll.
                    mWorkerBackgroundThread?.postTask(Runnable {
                        if (!isStop.get()) {
                            connect()
                        }
                    }, TimingConfig.syncTimeoutMs)
                }

                override fun onResponse(call: Call, response: Response) {
                    // A stale response is closed so its connection is released before the callback
                    // returns.
                    if (session == null || session !== mWorkerThread) {
                        response.close()
                        return
                    }
                    isUpdating.set(false)
                    val responseData = response.body?.string()
                    if (responseData == null || responseData.isEmpty()) {
                        if (!isStop.get()) {
                            mWorkerBackgroundThread?.postTask(Runnable {
                                if (!isStop.get()) {
                                    connect()
                                }
                            }, TimingConfig.syncTimeoutMs)
                        }
                        return
                    }
                    try {
                        val json = JSONObject(responseData)
                        // A body with "failed" is an error reply: failed 1 with a ts keeps the key
                        // and moves on, and any other value forces a reconnect for a new key.
                        if (json.has("failed")) {
                            // For example, {"failed":1,"ts":42} sets tsNumber to 42, carries no
                            // updates, and the next poll sends ts=42.
                            if (json.optInt("failed") == 1 && json.has("ts")) {
                                if (!isStop.get()) {
                                    mWorkerThread?.postTask(Runnable {
                                        parseResponse(applicationContext, json)
                                        if (!isStop.get()) {
                                            getUpdatesFromServer()
                                        }
                                    })
                                }
                            } else if (!isStop.get()) {
                                mWorkerBackgroundThread?.postTask(Runnable {
                                    if (!isStop.get()) {
                                        connect()
                                    }
                                }, TimingConfig.syncTimeoutMs)
                            }
                        } else {
                            if (!isStop.get()) {
                                // The loop continues here: each parse task starts the next
                                // request, so only one poll runs at a time on the worker thread.
                                mWorkerThread?.postTask(Runnable {
                                    parseResponse(applicationContext, json)
                                    if (!isStop.get()) {
                                        getUpdatesFromServer()
                                    }
                                })
                            }
                        }
                    } catch (e: JSONException) {
                        // An unparsable body is handled like an empty one, with a delayed
                        // reconnect.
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
            // Catches exceptions thrown while the request is being sent, as opposed to failures
            // reported through the callback.
            isUpdating.set(false)
            mWorkerBackgroundThread?.postTask(Runnable {
                if (!isStop.get()) {
                    connect()
                }
            }, TimingConfig.syncTimeoutMs)
        }
    }

    /**
     * The ts is stored before the updates are dispatched, so the next request continues from this
     * reply even if no update matches a known type.
     */
    private fun parseResponse(context: Context, json: JSONObject) {
        if (json.has("ts")) {
            // optLong gives 0 when the value is not a number, and that 0 would then be sent as the
            // next ts.
            val parsedTS = json.optLong("ts")
            this.tsNumber.set(parsedTS)
            PrefsHelper.putScopedLong(applicationContext, "lp_ts", parsedTS)
        }
        if (json.has("pts")) {
            val parsedTS = json.optLong("pts")
            this.ptsNumber.set(parsedTS)
            PrefsHelper.putScopedLong(applicationContext, "lp_pts", parsedTS)
        }
        val updatesArray = json.optJSONArray("updates")
        if (updatesArray != null) {
            parseUpdates(updatesArray)
        }
    }

    /**
     * Updates are handled in array order; each element is read as a JSON array and wrapped in a
     * LongPollUpdate whose type picks the branch.
     */
    private fun parseUpdates(updatesArray: JSONArray) {
        for (index in 0 until updatesArray.length()) {
            val updateArray = updatesArray.optJSONArray(index)
            val update = LongPollUpdate(updateArray)
            when (update.type) {
                // MESSAGE FLAGS
                LongPollTypes.EventType.REPLACEMENT_FLAG_FOR_MESSAGE -> EventBus.getDefault().post(
                    MessageReplacementFlagEvent(update)
                )
                LongPollTypes.EventType.SET_FLAG_FOR_MESSAGE -> EventBus.getDefault().post(
                    MessageSetFlagEvent(update)
                )
                LongPollTypes.EventType.FLUSH_FLAG_FOR_MESSAGE -> EventBus.getDefault().post(
                    MessageFlushFlagEvent(update)
                )

                // MESSAGE ACTIONS
                LongPollTypes.EventType.ADD_NEW_MESSAGE -> {
                    // New and edited messages go to the App instance only when the application
                    // context is App; otherwise they are dropped.
                    val app = applicationContext
                    if (app is App) {
                        app.processNewMessage(update)
                    }
                }
                LongPollTypes.EventType.EDIT_MESSAGE -> {
                    val app = applicationContext
                    if (app is App) {
                        app.fetchMessage(update)
                    }
                }
                LongPollTypes.EventType.USER_TYPING_IN_DIALOG -> EventBus.getDefault()
                    .post(DialogTypingEvent(update))
                LongPollTypes.EventType.USER_TYPING_IN_CHAT -> EventBus.getDefault()
                    .post(ChatTypingEvent(update))
                LongPollTypes.EventType.USER_RECORDING_AUDIO_MESSAGE -> EventBus.getDefault()
                    .post(RecordingAudioMessageEvent(update))

                // DIALOG ACTIONS
                LongPollTypes.EventType.NEW_COUNTER_FOR_UNREAD -> EventBus.getDefault()
                    .post(UpdateUnreadMessagesCounterEvent(update.count))
                LongPollTypes.EventType.READ_ALL_INCOMING_MESSAGES -> EventBus.getDefault()
                    .post(LPReadAllIncomingMessagesEvent(update))
                LongPollTypes.EventType.READ_ALL_OUTCOMING_MESSAGES -> EventBus.getDefault()
                    .post(LPReadAllOutcomingMessagesEvent(update))
                LongPollTypes.EventType.USER_ONLINE -> EventBus.getDefault()
                    .post(LPUserOnlineEvent(update))
                LongPollTypes.EventType.USER_OFFLINE -> EventBus.getDefault()
                    .post(LPUserOfflineEvent(update))
                else -> {
                }
            }
        }
    }

    private fun startLongPoll() {
        // Calling disconnect first means a repeated start replaces the threads instead of adding
        // to them, and it marks responses from the old run as stale.
        disconnect()
        mWorkerThread = WorkerThread("KLongPollThread")
        mWorkerThread?.start()
        // prepareHandler must follow start, because the thread has a looper only after it is
        // started.
        mWorkerThread?.prepareHandler()
        mWorkerBackgroundThread = WorkerThread("KLongPollBgThread")
        mWorkerBackgroundThread?.start()
        mWorkerBackgroundThread?.prepareHandler()
        status.set(LongPollStatus.Start)
        // isStop is cleared before connect is posted, since connect returns at once while it is
        // set.
        isStop.set(false)
        mWorkerThread?.postTask(Runnable {
            connect()
        })
    }

    // Bound clients get a binder that exposes this service.
    override fun onBind(intent: Intent?): IBinder? {
        return m_binder
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(LOG_TAG, "onDestroy")
        disconnect()
        // disconnect already runs clearAll, so this second call leaves the same stopped state.
        clearAll()
    }

    // Called when the service is started; two types of service: started and bound, this is the started part.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start command restarts the whole loop from a new connect, with ts reset to 0.
        startLongPoll()
        // the system recreates the service if it gets killed
        return Service.START_STICKY
    }

    // Called when all clients have unbound from the service.
    override fun onUnbind(intent: Intent?): Boolean {
        Log.i(LOG_TAG, "Someone unbound from Service")
        // Returning true asks the system to call onRebind when clients bind again later.
        return true
    }

    /**
     * postTask does nothing until prepareHandler has created the handler, and it also does nothing
     * after the thread has quit.
     */
    class WorkerThread(name: String) : HandlerThread(name) {
        private var mWorkerHandler: Handler? = null

        fun postTask(task: Runnable) {
            mWorkerHandler?.post(task)
        }

        fun prepareHandler() {
            // The looper is null if the thread was never started, so this line throws when
            // prepareHandler is called before start.
            mWorkerHandler = Handler(looper!!)
        }

        fun postTask(task: Runnable, delay: Long) {
            mWorkerHandler?.postDelayed(task, delay)
        }
    }

    /**
     * Binder class which returns the Service Type on trying to bind to a running service.
     */
    inner class LongPollServiceBinder : Binder() {
        // getService is a public function in LongPollService which returns the running LongPollService Type.
        fun getService(): LongPollService = this@LongPollService
    }

    /**
     * A single binder instance is created with the service, and onBind returns it to every client.
     */
    private val m_binder: LongPollServiceBinder = LongPollServiceBinder()
}
