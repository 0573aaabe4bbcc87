package com.alsarex.kontakt

import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** From the launcher through sign-in to the main screen, against the stub servers. */
@RunWith(RobolectricTestRunner::class)
// The stub servers run in this JVM on the JDK's TLS, which Conscrypt as first provider breaks
@ConscryptMode(ConscryptMode.Mode.OFF)
class StartTest {

    companion object {
        private lateinit var servers: StubServers

        @JvmStatic @BeforeClass
        fun startServers() { servers = AppDriver.startServers() }

        @JvmStatic @AfterClass
        fun stopServers() { servers.stop() }
    }

    @Test
    fun signsInAndLandsOnTheMainScreenWithSeededData() {
        val screen = AppStart.launchAndSignIn(servers)

        assertEquals(MainActivity::class.java, screen.javaClass)
        assertEquals(listOf("app.settings.NewsFragment"), AppDriver.visibleFragments(screen))
        // the tab badges count what the seed holds: two notifications, two conversations with
        // unread messages, one incoming friend request
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(screen).takeLast(3) == listOf("2", "2", "1") })
    }
}
