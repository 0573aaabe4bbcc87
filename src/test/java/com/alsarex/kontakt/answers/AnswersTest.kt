package com.alsarex.kontakt.answers

import com.alsarex.kontakt.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** The answers tab, reached from the bottom navigation after sign-in. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AnswersTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @Test
    fun theAnswersTabListsTheSeededNotifications() {
        val screen = AppStart.launchAndSignIn(servers)
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_answers

        // the seed's like of the account's post by two friends, named with the post's text
        assertTrue(AppDriver.waitUntil {
            "Anna Smirnova and Boris Ivanov liked your post My first post here." in AppDriver.visibleTexts(screen)
        })
    }
}
