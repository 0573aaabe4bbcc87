/*
 * Opens the communities page of the friends tab, starts a search from the options menu, and types
 * "board" into the search field. Board Games Club is not one of the account's communities, so its
 * row can come only from the search results the stub server returns.
 */
package com.alsarex.kontakt.groups

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alsarex.kontakt.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/** Searching communities from the friends tab's communities page. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class GroupSearchTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun findsACommunityByName() {
        val main = AppStart.launchAndSignIn(servers)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_friends
        val friends = { (main as FragmentActivity).supportFragmentManager.fragments.firstOrNull { it.isVisible }?.view }
        assertTrue(AppDriver.waitUntil { friends()?.findViewById<TabLayout>(R.id.tabs) != null })
        friends()!!.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        // The search is started from the options menu while the communities page is selected.
        shadowOf(main).clickMenuItem(R.id.action_friends_search)
        val search = AppStart.follow(main)

        // a community that the account is not in, so the global search finds it
        search.findViewById<TextView>(R.id.search_view).text = "board"
        // findRow matches the result row by the full community name, not by the typed word.
        assertTrue(AppDriver.waitUntil { findRow(search.window.decorView, "Board Games Club") != null })
    }
}
