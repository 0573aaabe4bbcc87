/*
 * A Robolectric test of searching the signed-in account's own wall. It starts from the profile tab
 * and goes through the search icon in the wall's tabs row to the wall search screen. A query then
 * shows the owner's posts only, until the "from owner" switch is turned off. Stub servers are
 * started before each test and the app is stopped after it.
 */
package com.alsarex.kontakt.news

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ProfileFeedAdapter
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.SearchWallActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** Search on the account's own wall, from the search icon of the profile's wall tabs. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SearchWallTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    /**
     * Walks the whole view tree from the window's decor view, depth first, and returns the first
     * shown RecyclerView whose adapter is a ProfileFeedAdapter. first throws when no such list is
     * shown.
     */
    private fun wall(screen: Activity): RecyclerView {
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(screen.window.decorView).filterIsInstance<RecyclerView>().first { it.isShown && it.adapter is ProfileFeedAdapter }
    }

    @Test
    fun aWordTypedInTheWallSearchFindsTheOwnersPostsThenEveryonesOnTheWall() {
        val screen = AppStart.launchAndSignIn(servers)
        // Setting selectedItemId switches the bottom navigation as a tap would, which opens the
        // profile and its wall.
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_profile
        // the wall's tabs, above the posts, once the profile has loaded
        assertTrue(AppDriver.waitUntil { wall(screen).findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.wallTab)?.isShown == true })
        // Adapter position 0 is the tabs row that the wait above found, and its search view is
        // clicked there.
        wall(screen).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.search).performClick()
        // The activity started by the click, as returned by AppStart.follow; the next line checks
        // that it is the wall search screen.
        val search = AppStart.follow(screen)
        assertEquals(SearchWallActivity::class.java, search.javaClass)

        // the account's own posts first: a friend's greeting on the wall is left out until the switch is turned off
        val query = search.findViewById<EditText>(R.id.search_view)
        query.setText("post")
        assertTrue(AppDriver.waitUntil { "My first post here." in AppDriver.visibleTexts(search) })
        query.setText("birthday")
        // Waiting for the earlier hit to disappear makes sure the "birthday" results have replaced
        // the "post" results before the next check. Otherwise the absence of the greeting could be
        // read from stale results.
        assertTrue(AppDriver.waitUntil { "My first post here." !in AppDriver.visibleTexts(search) })
        assertFalse("Happy birthday, Ivan!" in AppDriver.visibleTexts(search))
        // Clicking the switch's layout turns the owner-only filter off, and the results are then
        // expected to include other authors' posts.
        search.findViewById<View>(R.id.layout_from_owner).performClick()
        assertTrue(AppDriver.waitUntil { "Happy birthday, Ivan!" in AppDriver.visibleTexts(search) })
    }
}
