/*
 * Robolectric tests of search, opened either from the main screen's global search menu item or
 * from the friends tab, against stub servers that are started for each test and dropped after it.
 * Each test opens the search activity, types into its search_view, picks a tab by index (0 best, 2
 * communities, 3 news, 4 photos) and polls the page's shown texts or adapter items until the
 * expected results appear. Several tests then wait for the servers to go quiet before checking
 * what must be absent or must show once, so that any late response is already on screen.
 */
package com.alsarex.kontakt.answers

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.news.NewsScreen
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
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
import org.robolectric.shadows.ShadowDialog

/** The global search's screen, its communities with their filter, its news and photos, and searching friends from the friends tab. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SearchTest {

    /**
     * Set for each test by startServers; some tests read it only to wait until no request is in
     * flight.
     */
    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun theBestTabHintsTheAccountsFriendsThenFindsOthersByName() {
        val screen = AppStart.launchAndSignIn(servers)
        shadowOf(screen).clickMenuItem(R.id.action_global_search)
        val search = AppStart.follow(screen)
        // one scrolling tab strip, and the box with its hint above the list
        NewsScreen.checkOneScrollableTabStrip(search.window.decorView)
        val box = search.findViewById<TextView>(R.id.search_view)
        // Gives a view's top y in window coordinates, the second slot that getLocationInWindow
        // fills.
        val top = { v: View -> IntArray(2).also { v.getLocationInWindow(it) }[1] }
        assertEquals("Search", box.hint?.toString())
        // The box's bottom edge may not go below the pager's top, so the box sits above the list
        // rather than over it.
        assertTrue(box.isShown && top(box) + box.height <= top(search.findViewById(R.id.viewpager)))
        val best = TabScreens.openPage(search, 0)
        val page = { AnswersScreens.texts(best.requireView()) }
        // the account's friends first (its communities follow them)
        assertTrue(AppDriver.waitUntil { page().containsAll(listOf("Anna Smirnova", "Boris Ivanov")) })
        // Checked only once the friends show: with no query, the page does not hold a community
        // that the account is not in.
        assertFalse("Travel Notes" in page())

        // a community that the account is not in
        search.findViewById<TextView>(R.id.search_view).text = "travel"
        // With the query, the page shows name matches instead: the community appears and the
        // friend who does not match is gone.
        assertTrue(AppDriver.waitUntil { "Travel Notes" in page() })
        assertFalse("Anna Smirnova" in page())
    }

    @Test
    fun theCommunitiesTabFindsCommunitiesAndItsFilterKeepsOneType() {
        val screen = AppStart.launchAndSignIn(servers)
        shadowOf(screen).clickMenuItem(R.id.action_global_search)
        val search = AppStart.follow(screen)
        // The tab is selected before typing so that the query reaches the communities page;
        // openPage then takes that page by index.
        search.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        // A one-letter query that both communities checked below match.
        search.findViewById<TextView>(R.id.search_view).text = "s"
        val communities = TabScreens.openPage(search, 2)
        val page = { AnswersScreens.texts(communities.requireView()) }
        assertTrue(AppDriver.waitUntil { page().containsAll(listOf("Kotlin Developers", "City News")) })
        // the tab's loads and the typed query's (a second later) answer before the filter is set
        AppDriver.waitUntil { servers.quietFor(1200) }

        // The filter dialog opens from the menu item, and its spinner may appear only after the
        // click returns, hence the wait.
        shadowOf(search).clickMenuItem(R.id.action_filter)
        assertTrue(AppDriver.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.spinner_type) != null })
        val filter = ShadowDialog.getLatestDialog()
        // the type spinner's "pages" row
        filter.findViewById<Spinner>(R.id.spinner_type).setSelection(2)
        AppDriver.waitUntil { true }
        // OK applies the spinner's choice to the communities page.
        filter.findViewById<View>(R.id.button_ok).performClick()

        // After OK, the list must drop the community of the other type and keep the two of the
        // chosen type.
        assertTrue(AppDriver.waitUntil { "Kotlin Developers" !in page() && page().containsAll(listOf("City News", "Travel Notes")) })
    }

    @Test
    fun searchingFriendsListsMatchingFriendsBeforeTheGlobalResults() {
        val main = AppStart.launchAndSignIn(servers)
        // Switches the bottom navigation to friends, whose screen carries the friends search menu
        // item.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_friends
        assertTrue(AppDriver.waitUntil { "Anna Smirnova" in AppDriver.visibleTexts(main) })
        shadowOf(main).clickMenuItem(R.id.action_friends_search)
        val search = AppStart.follow(main)

        // A query held by two seeded friends' surnames but not by the third's.
        search.findViewById<TextView>(R.id.search_view).text = "ov"

        // the friends whose names hold it (Anna Smirnova, Boris Ivanov; not Chloe Martin), then the
        // global search's people, among them Anna again
        val friends = TabScreens.openPage(search, 0)
        // The "Global search" text splits the list: rows above it are friend matches, and rows
        // below it come from the global people search.
        assertTrue(AppDriver.waitUntil { "Global search" in AnswersScreens.texts(friends.requireView()) })
        val texts = AnswersScreens.texts(friends.requireView())
        val global = texts.indexOf("Global search")
        val matching = texts.subList(0, global)
        assertTrue(matching.containsAll(listOf("Anna Smirnova", "Boris Ivanov")))
        assertFalse("Chloe Martin" in matching)
        // A friend can show in both parts, since the global results do not leave friends out.
        assertTrue("Anna Smirnova" in texts.subList(global, texts.size))
    }

    @Test
    fun theNewsTabFindsPostsByTheirText() {
        val screen = AppStart.launchAndSignIn(servers)
        shadowOf(screen).clickMenuItem(R.id.action_global_search)
        val search = AppStart.follow(screen)
        // Tab 3 is news.
        search.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()
        search.findViewById<TextView>(R.id.search_view).text = "bridge"
        val news = TabScreens.openPage(search, 3)
        // the city's post about the bridge, once
        val texts = { AnswersScreens.texts(news.requireView()) }
        assertTrue(AppDriver.waitUntil { "The central bridge reopens on Monday." in texts() })
        AppDriver.waitUntil { servers.quietFor(1200) }
        // After the servers go quiet, the post must still show exactly once, so a repeated load
        // has not added it twice.
        assertEquals(1, texts().count { it == "The central bridge reopens on Monday." })
    }

    @Test
    fun theNewsTabOpenedAfterAQueryTypedOnTheBestTabShowsItsMatches() {
        val screen = AppStart.launchAndSignIn(servers)
        shadowOf(screen).clickMenuItem(R.id.action_global_search)
        val search = AppStart.follow(screen)
        // Typed while the best tab is showing and before the news tab opens, so the news tab must
        // use a query that was set before it existed.
        search.findViewById<TextView>(R.id.search_view).text = "beaches"
        search.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()
        val news = TabScreens.openPage(search, 3)
        val texts = { AnswersScreens.texts(news.requireView()) }
        assertTrue(AppDriver.waitUntil { "Ten quiet beaches to visit this autumn." in texts() })
        // the tab's first load asks for the query too: no plain feed lands over the matches
        AppDriver.waitUntil { servers.quietFor(1200) }
        // This post does not match the query, so if it shows, a plain feed has landed over the
        // matches.
        assertFalse("The central bridge reopens on Monday." in texts())
    }

    @Test
    fun thePhotosTabFindsPhotosByTheirDescription() {
        val screen = AppStart.launchAndSignIn(servers)
        shadowOf(screen).clickMenuItem(R.id.action_global_search)
        val search = AppStart.follow(screen)
        search.findViewById<TabLayout>(R.id.tabs).getTabAt(4)!!.select()
        search.findViewById<TextView>(R.id.search_view).text = "sunset"
        val photos = TabScreens.openPage(search, 4)
        // Photos are compared as owner_id_id keys read from the adapter.
        val shown = { (AnswersScreens.list(photos).adapter as PhotosAdapter).items.map { "${it.owner_id}_${it.id}" } }
        // Only the one photo whose description holds the query.
        assertTrue(AppDriver.waitUntil { shown() == listOf("101_10") })
    }
}
