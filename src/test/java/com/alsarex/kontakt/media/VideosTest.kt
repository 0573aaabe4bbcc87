package com.alsarex.kontakt.media

import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** The drawer's Videos: the account's videos on the user objects screen. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class VideosTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun theDrawersVideosListTheAccountsVideosNewestFirst() {
        val objects = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Videos")
        assertTrue(AppDriver.waitUntil { "Kayaking on the lake" in AppDriver.visibleTexts(objects) })
        val texts = AppDriver.visibleTexts(objects)
        assertTrue(texts.indexOf("Campfire evening") in 0 until texts.indexOf("Kayaking on the lake"))
    }
}
