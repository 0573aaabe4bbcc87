/*
 * Checks the notifications the app posts by reading them back through Robolectric's shadow
 * NotificationManager. Message notifications come either from the long-poll service, started after
 * sign-in, or from pushes. The push helpers deliver those straight to VkFirebaseMessagingService
 * with the same intent Firebase would send. The tests then act on a notification as the system
 * would, by sending its reply or mark-as-read PendingIntent or its content intent. They then check
 * the stub API server's messages and read marks and the app's Realm data. The texts helper
 * flattens a notification's extras into strings, so any text it shows can be searched, including
 * messaging-style messages.
 */
package com.alsarex.kontakt.longpoll

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import app.kontakt.extensions.findMessageById
import app.kontakt.extensions.openDefaultRealm
import com.alsarex.kontakt.R
import com.google.gson.JsonObject
import com.alsarex.kontakt.services.LongPollService
import com.alsarex.kontakt.services.VkFirebaseMessagingService
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.open
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.openSettings
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.row
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.SettingsMethods
import kontakt.stubs.server.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.ConscryptMode

/** Message notifications: raised by a new message from the long poll or by a push, and their reply and mark-as-read actions;
 *  the notifications of the other pushes, filled in from the server, and where they lead. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class NotificationsTest {

    private lateinit var servers: StubServers
    private var longPoll: ServiceController<LongPollService>? = null

    companion object {
        @BeforeClass @JvmStatic
        fun trustStubServers() { StubServers.trustStubCertificate() }
    }

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @After
    fun stopLongPoll() { longPoll?.destroy() }

    @Test
    fun aNewMessageRaisesANotificationWhoseReplyGoesToTheSender() {
        // The long poll must be polling before the message is created on the server, or the change
        // could happen before it starts.
        longPoll = LongPollTest.startLongPoll(AppStart.launchAndSignIn(servers))
        servers.apiData().receiveMessage(102, "Are you coming tonight?")
        assertTrue(AppDriver.waitUntil(15_000) { notificationFor("Are you coming tonight?") != null })

        // The reply action is the one that carries remote inputs.
        val reply = action(notificationFor("Are you coming tonight?")!!) { it.remoteInputs?.isNotEmpty() == true }
        val typed = Intent()
        // Fills the intent the way the system does after the user types a reply: the text goes
        // under the first remote input's result key.
        RemoteInput.addResultsToIntent(reply.remoteInputs, typed, Bundle().apply { putString(reply.remoteInputs!![0].resultKey, "On my way") })
        // The typed intent is passed as the fill-in, so whatever receives the reply PendingIntent
        // finds the text in its extras.
        reply.actionIntent!!.send(RuntimeEnvironment.getApplication(), 0, typed)

        assertTrue(AppDriver.waitUntil { servers.apiData().messages.last().get("text").asString == "On my way" })
        // The reply goes to the conversation the notification came from, 102.
        assertEquals(102L, servers.apiData().messages.last().get("peer_id").asLong)
        // Sending the reply also removes the notification.
        assertTrue(AppDriver.waitUntil { notificationFor("Are you coming tonight?") == null })
    }

    @Test
    fun markAsReadFromTheNotificationReadsTheConversationOnTheServer() {
        longPoll = LongPollTest.startLongPoll(AppStart.launchAndSignIn(servers))
        val id = servers.apiData().receiveMessage(102, "Did you see the score?").get("id").asLong
        assertTrue(AppDriver.waitUntil(15_000) { notificationFor("Did you see the score?") != null })

        // Mark-as-read is told apart from reply because it has no remote inputs and a broadcast
        // PendingIntent. It is sent with no fill-in because it needs no input.
        action(notificationFor("Did you see the score?")!!) { it.remoteInputs.isNullOrEmpty() && it.actionIntent?.let { p -> shadowOf(p).isBroadcast } == true }
            .actionIntent!!.send()

        // The server's read mark for the conversation must reach exactly the notified message's
        // id.
        assertTrue(AppDriver.waitUntil { servers.apiData().conversations[102L]!!.get("in_read").asLong == id })
        assertTrue(AppDriver.waitUntil { notificationFor("Did you see the score?") == null })
    }

    @Test
    fun withNewMessagesTurnedOffInTheSettingsAMessageRaisesNoNotification() {
        val screen = AppStart.launchAndSignIn(servers)
        longPoll = LongPollTest.startLongPoll(screen)
        val page = open(openSettings(screen), "Notifications")
        assertTrue(AppDriver.waitUntil { "New messages" in AppDriver.visibleTexts(page) })
        row(page, "New messages").performClick()
        // The toggle must reach the server's push settings. They are copied under the lock of the
        // shared api data, so the check never reads them while a server thread is changing them.
        assertTrue(AppDriver.waitUntil { synchronized(servers.apiData()) { SettingsMethods.pushSettings(servers.apiData()).deepCopy() }.getAsJsonObject("settings").getAsJsonArray("msg").toString() == "[\"off\"]" })

        val id = servers.apiData().receiveMessage(102, "Quiet please").get("id").asInt
        // the app takes the message in, and shows it nowhere outside
        assertTrue(AppDriver.waitUntil(15_000) { openDefaultRealm().use { it.findMessageById(id, servers.userId()) } != null })
        // Gives the app time to finish any requests the message set off before the notification
        // list is checked.
        servers.awaitQuiet(500, 5000)
        AppDriver.waitUntil { true }
        // Compares the whole list, so no notification of any kind may be posted, not even a
        // summary.
        assertEquals(emptyList<Notification>(), notifications())
    }

    @Test
    fun aPushOfANewMessageRaisesItsNotification() {
        // No long poll runs in this test, so any notification can only come from the push.
        AppStart.launchAndSignIn(servers)
        // The message must exist on the server first, since the push carries only its id, sender,
        // text and date, and the app fetches the message itself.
        val message = servers.apiData().receiveMessage(101, "Pushed hello")
        push(message)

        assertTrue(AppDriver.waitUntil(15_000) { notificationFor("Pushed hello") != null })
        // and the app keeps the message it fetched
        assertTrue(AppDriver.waitUntil { openDefaultRealm().use { it.findMessageById(message.get("id").asInt, servers.userId()) } != null })
    }

    @Test
    fun aPushOfAMessageDeletedBeforeTheAppFetchesItIsNeitherNotifiedNorKept() {
        AppStart.launchAndSignIn(servers)
        val kept = servers.apiData().receiveMessage(101, "Hi again")
        val deleted = servers.apiData().receiveMessage(101, "Oops, wrong chat")
        // Deleted on the server before its push arrives, so the app's fetch no longer finds it.
        servers.apiData().deleteForAll(deleted.get("id").asLong)
        push(deleted)
        // pushes come one after another: the app is done with the first before the second
        AppDriver.waitUntil { servers.quietFor(500) }
        push(kept)

        // the notification comes for the second message only; the deleted one is not kept either
        assertTrue(AppDriver.waitUntil(15_000) { notificationFor("Hi again") != null })
        // Gathers every text of every notification and keeps only the two message texts. distinct
        // leaves one entry per text, so the deleted message's text must appear in no notification
        // at all.
        assertEquals(listOf("Hi again"), notifications().flatMap { texts(it.extras) }.filter { it == "Hi again" || it == "Oops, wrong chat" }.distinct())
        // Checked after the second push has been handled, since pushes are handled one after
        // another.
        assertEquals(null, openDefaultRealm().use { it.findMessageById(deleted.get("id").asInt, servers.userId()) })
    }

    @Test
    fun aBirthdayPushAndAFriendAcceptedPushNameTheFriend() {
        AppStart.launchAndSignIn(servers)
        // The push carries only the friend's user id, yet the expected notification text names
        // that user, so the name is fetched from the server. time is the current moment in Unix
        // seconds.
        push("birthday", "time" to (System.currentTimeMillis() / 1000).toString(), "context" to "{\"user_id\":103}")
        push("friend_accepted", "context" to "{\"user_id\":102}")

        assertTrue(AppDriver.waitUntil(15_000) { notificationFor("Chloe Martin has a birthday today") != null })
        assertTrue(AppDriver.waitUntil(15_000) { notificationFor("Boris Ivanov accepted your friend request") != null })
    }

    @Test
    fun aFriendAcceptedPushWhoseLinkIsAShortNameNamesTheFriend() {
        AppStart.launchAndSignIn(servers)
        // Here the url names the friend by a short name instead of an id, and the notification
        // must still name the friend.
        push("friend_accepted", "url" to "https://vk.com/boris.ivanov", "context" to "{\"user_id\":102}")

        assertTrue(AppDriver.waitUntil(15_000) { notificationFor("Boris Ivanov accepted your friend request") != null })
    }

    @Test
    fun aPostPushAndAMentionPushShowThePostsAuthorAndText() {
        AppStart.launchAndSignIn(servers)
        // The post and the mention are named only by their wall urls, so their author and text
        // come from the server.
        push("post", "subtype" to "new_post", "url" to "https://vk.com/wall-2_200")
        push("mention", "url" to "https://vk.com/wall101_10")

        // The post text and its author's name must both appear in the same notification.
        assertTrue(AppDriver.waitUntil(15_000) { notificationFor("The central bridge reopens on Monday.")?.let { "City News" in texts(it.extras) } == true })
        assertTrue(AppDriver.waitUntil(15_000) { notificationFor("Sunset at the seaside.")?.let { "Anna Smirnova" in texts(it.extras) } == true })
    }

    @Test
    fun aLikePushAboutAVideoOpensThePostScreenWithTheVideo() {
        val main = AppStart.launchAndSignIn(servers)
        push("like", "title" to "Anna Smirnova", "body" to "liked your video", "context" to "{\"type\":\"video\",\"owner_id\":100,\"item_id\":1}")
        assertTrue(AppDriver.waitUntil(15_000) { notificationFor("liked your video") != null })

        // the push names the video by its ids alone; the post screen loads it
        notificationFor("liked your video")!!.contentIntent.send()
        // The content intent opens a new activity, which follow picks up.
        val post = AppStart.follow(main)
        assertTrue(AppDriver.waitUntil { "Kayaking on the lake" in AppDriver.visibleTexts(post) })
        // The like count comes from the loaded video, not from the push.
        assertEquals("2", post.findViewById<TextView>(R.id.like_button).text.toString())
    }

    /** Delivers a push of [message] as Firebase delivers one to the app's messaging service. */
    private fun push(message: JsonObject) = push("msg", "from_id" to message.get("from_id").asString, "body" to message.get("text").asString,
        "time" to message.get("date").asString, "context" to "{\"msg_id\":${message.get("id").asLong},\"sender_id\":${message.get("from_id").asLong}}")

    /** Delivers a push of [type] with [data], as Firebase delivers one (its data as the intent's extras) to the app's messaging service. */
    private fun push(type: String, vararg data: Pair<String, String>) {
        // Builds an explicit intent for the service class with Firebase's messaging action, so the
        // service handles it as an incoming message. The push type goes in as the "type" extra.
        val push = Intent("com.google.firebase.MESSAGING_EVENT")
            .setClass(RuntimeEnvironment.getApplication(), VkFirebaseMessagingService::class.java)
            .putExtra("type", type)
        // Each data pair becomes a string extra, the form in which a push's data arrives.
        data.forEach { (k, v) -> push.putExtra(k, v) }
        // Each push gets its own service instance, which is destroyed once its start command
        // returns.
        Robolectric.buildService(VkFirebaseMessagingService::class.java, push).create().startCommand(0, 1).destroy()
    }

    /**
     * Returns the notifications currently posted. Cancelled ones drop out of this list, and the
     * null checks after a reply or a read rely on that.
     */
    private fun notifications(): List<Notification> =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** The notification that shows [text] among its messages. */
    private fun notificationFor(text: String): Notification? = notifications().firstOrNull { text in texts(it.extras) }

    /**
     * Walks the extras recursively. Text values are kept, nested Bundles are searched, and arrays
     * are searched for Bundles, which is how messaging-style notifications store their messages.
     * Other values and a null Bundle add nothing.
     */
    private fun texts(b: Bundle?): List<String> = b?.keySet()?.flatMap { k ->
        when (val v = b.get(k)) {
            is CharSequence -> listOf(v.toString())
            is Bundle -> texts(v)
            is Array<*> -> v.filterIsInstance<Bundle>().flatMap { texts(it) }
            else -> emptyList()
        }
    } ?: emptyList()

    /**
     * first throws NoSuchElementException when no action matches, which fails the test.
     */
    private fun action(n: Notification, which: (NotificationCompat.Action) -> Boolean): NotificationCompat.Action =
        (0 until NotificationCompat.getActionCount(n)).map { NotificationCompat.getAction(n, it)!! }.first(which)
}
