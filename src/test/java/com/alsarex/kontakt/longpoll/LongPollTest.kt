package com.alsarex.kontakt.longpoll

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.holder.MessageAdapter
import com.alsarex.kontakt.R
import com.alsarex.kontakt.messages.MessagesTest
import com.alsarex.kontakt.model.Message
import app.kontakt.extensions.findMessageById
import app.kontakt.extensions.openDefaultRealm
import app.util.PrefsHelper
import com.alsarex.kontakt.services.LongPollService
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.After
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

/** The long poll that the app starts after sign-in, against the stub API server's long-poll endpoint. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LongPollTest {

    private lateinit var servers: StubServers
    private var longPoll: ServiceController<LongPollService>? = null

    companion object {
        // APIManager's HTTP client, which the long poll uses, takes the trusted certificates when
        // App is created, which is before @Before
        @BeforeClass @JvmStatic
        fun trustStubServers() { StubServers.trustStubCertificate() }

        /** Runs the long-poll service that the sign-in started, as Android would, until it has its server and polls. */
        fun startLongPoll(screen: Activity): ServiceController<LongPollService> {
            val app = shadowOf(RuntimeEnvironment.getApplication())
            val started = generateSequence { app.nextStartedService }.last { it.component?.className == LongPollService::class.java.name }
            return Robolectric.buildService(LongPollService::class.java, started).create().startCommand(0, 1)
                .also { check(AppDriver.waitUntil { PrefsHelper.getScopedString(screen, "lp_key") != null }) }
        }
    }

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @After
    fun stopLongPoll() { longPoll?.destroy() }

    @Test
    fun aMessageToTheAccountReachesTheOpenScreenThroughTheLongPoll() {
        val screen = signInAndStartLongPoll()

        val id = servers.apiData().receiveMessage(102, "See you at the station").get("id").asInt

        // the messages tab badge: three conversations with unread messages now
        assertTrue(AppDriver.waitUntil(15_000) { AppDriver.visibleTexts(screen).takeLast(3) == listOf("2", "3", "1") })
        // and the stored conversation holds it
        assertTrue(AppDriver.waitUntil { openDefaultRealm().use { it.findMessageById(id, servers.userId()) } != null })
    }

    @Test
    fun aMessageArrivingInTheOpenChatShowsThereAndIsMarkedRead() {
        val screen = signInAndStartLongPoll()
        val list = MessagesTest.openConversations(screen)
        lateinit var row: View
        assertTrue(AppDriver.waitUntil {
            (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.title)?.text?.toString() == "Boris Ivanov" }?.also { row = it } != null
        })
        row.findViewById<View>(R.id.dialog).performClick()
        val chat = AppStart.follow(screen)
        val messages = { ((chat.findViewById<RecyclerView>(R.id.recyclerView)?.adapter as? MessageAdapter)?.items ?: emptyList<Any>()).filterIsInstance<Message>() }
        assertTrue(AppDriver.waitUntil { messages().firstOrNull()?.text == "Yes, two of them." })

        val id = servers.apiData().receiveMessage(102, "Platform 4 now").get("id").asLong

        assertTrue(AppDriver.waitUntil(15_000) { messages().firstOrNull()?.text == "Platform 4 now" })
        assertTrue(AppDriver.waitUntil { servers.apiData().conversations[102L]!!.get("in_read").asLong == id })
    }

    /** Signs in, then runs the long-poll service that the sign-in started, as Android would. */
    private fun signInAndStartLongPoll(): Activity {
        val screen = AppStart.launchAndSignIn(servers)
        longPoll = startLongPoll(screen)
        return screen
    }
}
