/*
 * Robolectric tests of the black list, run against stub servers started before each test; the app
 * is stopped after each. Two tests open the list from the profile tab's options menu and read it:
 * one with a blocked user, then unblocks them, and one after the server's banned set is cleared
 * beforehand. A third test blocks a friend from their profile's options menu. Every change is
 * checked in the stub server's banned collection.
 */
package com.alsarex.kontakt.people

import android.view.View
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.BlackListActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowPopupMenu

/** The black list from the profile tab's menu, and blocking a user from their profile's menu. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class BlackListTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    /**
     * Signs in and then switches the bottom navigation to the given tab, returning the launched
     * activity.
     */
    private fun openTab(tab: Int) = AppStart.launchAndSignIn(servers).also {
        it.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = tab
    }

    @Test
    fun listsTheBlockedUserAndUnblocksThem() {
        val screen = openTab(R.id.navigation_profile)
        // This text appearing on the profile is the sign that the profile has loaded before its
        // options menu is used.
        assertTrue(AppDriver.waitUntil { "Writing stubs" in AppDriver.visibleTexts(screen) })
        // clickMenuItem on the activity's shadow runs the options-menu item as if it had been
        // chosen from the menu.
        shadowOf(screen).clickMenuItem(R.id.more_menu_black_list)
        val list = AppStart.follow(screen)
        assertEquals(BlackListActivity::class.java, list.javaClass)
        assertTrue(AppDriver.waitUntil { "Maria Volkova" in AppDriver.visibleTexts(list) })

        // findViewById returns the first view with this id, so this clicks the "more" button of
        // the only blocked user listed.
        list.findViewById<View>(R.id.more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.more_menu_remove_blacklist))
        // The test expects no user left in the banned collection once the unblock has reached the
        // server.
        assertTrue(AppDriver.waitUntil { servers.apiData().banned.isEmpty() })
    }

    @Test
    fun blocksAFriendFromTheirProfile() {
        val screen = openTab(R.id.navigation_friends)
        assertTrue(AppDriver.waitUntil { "Anna Smirnova" in AppDriver.visibleTexts(screen) })
        // Taps the friend's name in the list, which must start their profile activity.
        PeopleScreens.tap(screen, "Anna Smirnova")
        val profile = AppStart.follow(screen)
        // This status text appearing shows the friend's profile has loaded before the menu is
        // used.
        assertTrue(AppDriver.waitUntil { "On holiday" in AppDriver.visibleTexts(profile) })

        shadowOf(profile).clickMenuItem(R.id.more_menu_add_blacklist)
        // The banned collection must come to hold 101 after blocking.
        assertTrue(AppDriver.waitUntil { 101L in servers.apiData().banned })
    }

    @Test
    fun anEmptyBlackListSaysSo() {
        // Cleared before launch, so the app can only load an empty black list.
        servers.apiData().banned.clear()
        val screen = openTab(R.id.navigation_profile)
        assertTrue(AppDriver.waitUntil { "Writing stubs" in AppDriver.visibleTexts(screen) })
        shadowOf(screen).clickMenuItem(R.id.more_menu_black_list)
        val list = AppStart.follow(screen)
        assertTrue(AppDriver.waitUntil { "Nothing here yet" in AppDriver.visibleTexts(list) })
    }
}
