package com.alsarex.kontakt.answers

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import app.adapter.UserListAdapter
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.User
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

/** The global search's communities with their filter, its news and photos, and searching friends from the friends tab and a friend's friends. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SearchTest {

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
        val best = TabScreens.openPage(search, 0)
        val page = { AnswersScreens.texts(best.requireView()) }
        // the account's friends first (its communities follow them)
        assertTrue(AppDriver.waitUntil { page().containsAll(listOf("Anna Smirnova", "Boris Ivanov")) })
        assertFalse("Travel Notes" in page())

        // a community that the account is not in
        search.findViewById<TextView>(R.id.search_view).text = "travel"
        assertTrue(AppDriver.waitUntil { "Travel Notes" in page() })
        assertFalse("Anna Smirnova" in page())
    }

    @Test
    fun theCommunitiesTabFindsCommunitiesAndItsFilterKeepsOneType() {
        val screen = AppStart.launchAndSignIn(servers)
        shadowOf(screen).clickMenuItem(R.id.action_global_search)
        val search = AppStart.follow(screen)
        search.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        search.findViewById<TextView>(R.id.search_view).text = "s"
        val communities = TabScreens.openPage(search, 2)
        val page = { AnswersScreens.texts(communities.requireView()) }
        assertTrue(AppDriver.waitUntil { page().containsAll(listOf("Kotlin Developers", "City News")) })
        // the tab's loads and the typed query's (a second later) answer before the filter is set
        AppDriver.waitUntil { servers.quietFor(1200) }

        shadowOf(search).clickMenuItem(R.id.action_filter)
        assertTrue(AppDriver.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.spinner_type) != null })
        val filter = ShadowDialog.getLatestDialog()
        // the type spinner's "pages" row
        filter.findViewById<Spinner>(R.id.spinner_type).setSelection(2)
        AppDriver.waitUntil { true }
        filter.findViewById<View>(R.id.button_ok).performClick()

        assertTrue(AppDriver.waitUntil { "Kotlin Developers" !in page() && page().containsAll(listOf("City News", "Travel Notes")) })
    }

    @Test
    fun searchingFriendsListsMatchingFriendsBeforeTheGlobalResults() {
        val main = AppStart.launchAndSignIn(servers)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_friends
        assertTrue(AppDriver.waitUntil { "Anna Smirnova" in AppDriver.visibleTexts(main) })
        shadowOf(main).clickMenuItem(R.id.action_friends_search)
        val search = AppStart.follow(main)

        search.findViewById<TextView>(R.id.search_view).text = "ov"

        // the friends whose names hold it (Anna Smirnova, Boris Ivanov; not Chloe Martin), then the
        // global search's people, among them Anna again
        val friends = TabScreens.openPage(search, 0)
        assertTrue(AppDriver.waitUntil { "Global search" in AnswersScreens.texts(friends.requireView()) })
        val texts = AnswersScreens.texts(friends.requireView())
        val global = texts.indexOf("Global search")
        val matching = texts.subList(0, global)
        assertTrue(matching.containsAll(listOf("Anna Smirnova", "Boris Ivanov")))
        assertFalse("Chloe Martin" in matching)
        assertTrue("Anna Smirnova" in texts.subList(global, texts.size))
    }
    @Test
    fun theNewsTabFindsPostsByTheirText() {
        val screen = AppStart.launchAndSignIn(servers)
        shadowOf(screen).clickMenuItem(R.id.action_global_search)
        val search = AppStart.follow(screen)
        search.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()
        search.findViewById<TextView>(R.id.search_view).text = "bridge"
        val news = TabScreens.openPage(search, 3)
        // the city's post about the bridge, once
        val texts = { AnswersScreens.texts(news.requireView()) }
        assertTrue(AppDriver.waitUntil { "The central bridge reopens on Monday." in texts() })
        AppDriver.waitUntil { servers.quietFor(1200) }
        assertEquals(1, texts().count { it == "The central bridge reopens on Monday." })
    }

    @Test
    fun thePhotosTabFindsPhotosByTheirDescription() {
        val screen = AppStart.launchAndSignIn(servers)
        shadowOf(screen).clickMenuItem(R.id.action_global_search)
        val search = AppStart.follow(screen)
        search.findViewById<TabLayout>(R.id.tabs).getTabAt(4)!!.select()
        search.findViewById<TextView>(R.id.search_view).text = "sunset"
        val photos = TabScreens.openPage(search, 4)
        val shown = { (AnswersScreens.list(photos).adapter as PhotosAdapter).items.map { "${it.owner_id}_${it.id}" } }
        assertTrue(AppDriver.waitUntil { shown() == listOf("101_10") })
    }

    @Test
    fun searchingAFriendsFriendsListsTheirMatchingFriendsBeforeTheGlobalResults() {
        val main = AppStart.launchAndSignIn(servers)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_friends
        assertTrue(AppDriver.waitUntil { "Anna Smirnova" in AppDriver.visibleTexts(main) })
        clickText(main, "Anna Smirnova")
        val anna = AppStart.follow(main)
        assertTrue(AppDriver.waitUntil { "2 FRIENDS" in AppDriver.visibleTexts(anna) })
        clickText(anna, "2 FRIENDS")
        val friends = AppStart.follow(anna)
        assertTrue(AppDriver.waitUntil { "Ivan Petrov" in AppDriver.visibleTexts(friends) })
        shadowOf(friends).clickMenuItem(R.id.action_search)
        val search = AppStart.follow(friends)

        search.findViewById<TextView>(R.id.search_view).text = "boris"

        // Boris is Anna's friend: first, above the global search's people
        val page = TabScreens.openPage(search, 0)
        val items = { (AnswersScreens.list(page).adapter as UserListAdapter).items }
        assertTrue(AppDriver.waitUntil { items().size == 3 })
        assertEquals(102, (items().first() as User).id)
    }

    /** Taps the shown text, or the nearest of its parents that takes clicks. */
    private fun clickText(screen: android.app.Activity, text: String) {
        var v: View? = AnswersScreens.textView(screen.window.decorView, text)
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }
}
