package com.alsarex.kontakt

import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/** From the launcher through sign-in to the main screen, against the stub servers. */
@RunWith(RobolectricTestRunner::class)
// The stub servers run in this JVM on the JDK's TLS, which Conscrypt as first provider breaks
@ConscryptMode(ConscryptMode.Mode.OFF)
class StartTest {

    private lateinit var servers: StubServers

    // The seed's data for each test, so that what one test writes no other test reads
    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun signsInAndLandsOnTheMainScreenWithSeededData() {
        val screen = AppStart.launchAndSignIn(servers)

        assertEquals(MainActivity::class.java, screen.javaClass)
        assertEquals(listOf("app.settings.NewsFragment"), AppDriver.visibleFragments(screen))
        // the tab badges count what the seed holds: two notifications, two conversations with
        // unread messages, one incoming friend request
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(screen).takeLast(3) == listOf("2", "2", "1") })
        // the first post of the seeded news feed
        assertTrue(AppDriver.waitUntil { "The central bridge reopens on Monday." in AppDriver.visibleTexts(screen) })
    }

    @Test
    fun eachBottomTabOpensItsFragment() {
        val screen = AppStart.launchAndSignIn(servers)
        val navigation = screen.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // every tab shows an icon (only the selected one shows its title)
        assertTrue((0 until navigation.menu.size()).all { navigation.menu.getItem(it).icon != null })
        val tabs = mapOf(
            R.id.navigation_answers to "app.settings.AnswersFragment",
            R.id.navigation_messages to "com.alsarex.kontakt.fragment.MessagesControlFragment",
            R.id.navigation_friends to "app.settings.FriendsFragment",
            R.id.navigation_profile to "com.alsarex.kontakt.fragment.UserFragment",
            R.id.navigation_news to "app.settings.NewsFragment")
        for ((tab, fragment) in tabs) {
            navigation.selectedItemId = tab
            assertTrue(fragment, AppDriver.waitUntil { AppDriver.visibleFragments(screen) == listOf(fragment) })
        }
        // the profile tab shows the signed-in account
        navigation.selectedItemId = R.id.navigation_profile
        assertTrue(AppDriver.waitUntil { "Ivan Petrov" in AppDriver.visibleTexts(screen) })
    }

    @Test
    fun aRefusedSignInStaysOnTheLoginScreen() {
        val login = AppStart.follow(AppStart.launch())

        assertFalse(AppStart.signIn(login, servers, servers.username(), "wrong password"))
        val started = generateSequence { shadowOf(login).nextStartedActivity }.map { it.component?.className }
        assertFalse(MainActivity::class.java.name in started.toList())
        assertFalse(login.isFinishing)
    }
}
