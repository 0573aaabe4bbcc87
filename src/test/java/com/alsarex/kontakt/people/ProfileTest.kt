/*
 * Tests the account's own profile tab and other users' profiles, reached from the friends tab or
 * from the people search. Each test signs in against fresh stub servers, opens a profile, and
 * waits for texts loaded from the stub data. Actions go through popup menus, dialogs or menu
 * items, and the results are checked in the stub's friends, requests, users and reports. Expected
 * counters are built from the stub data, so they follow the seed.
 */
package com.alsarex.kontakt.people

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.data.StoryCache
import android.widget.ImageView
import android.widget.ViewSwitcher
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.DetailedInfoActivity
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.activity.UserObjectsActivity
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
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The profile tab and another user's profile opened from the friends list. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ProfileTest {

    /**
     * Started before each test; its data gives the expected counters and records the changes made.
     */
    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    /**
     * Signs in and selects the given bottom tab without waiting; each caller waits for the texts
     * it needs.
     */
    private fun openTab(tab: Int) = AppStart.launchAndSignIn(servers).also {
        it.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = tab
    }

    @Test
    fun profileTabShowsTheAccountsStatusCountersAndWall() {
        val screen = openTab(R.id.navigation_profile)

        // The status shows once the account's profile has loaded.
        assertTrue(AppDriver.waitUntil { "Writing stubs" in AppDriver.visibleTexts(screen) })
        // the seed's friends, groups and photos of the account, and both posts on the wall
        val d = servers.apiData()
        // Counts the stub's photos whose owner_id is the account's id, so the expected counter
        // follows the seed.
        val photos = d.photos.count { it.get("owner_id").asInt == servers.userId() }
        // Each counter is built from the stub data, so two friends give "2 FRIENDS"; listTexts
        // scrolls the profile's list, so the wall posts and filters further down are read too.
        assertTrue(AppDriver.waitUntil { PeopleScreens.listTexts(screen).containsAll(listOf("Ivan Petrov", "${d.friends.size} FRIENDS",
            "${d.myGroups.size} COMMUNITIES", "$photos PHOTOS", "Happy birthday, Ivan!", "My first post here.",
            "All posts", "Own posts", "Others' posts", "Postponed")) })
        // the header's cover, once loaded, leaves room for the name and the wall
        val cover = screen.findViewById<ViewSwitcher>(R.id.viewSwitcher)
        // Waits until the switcher's current ImageView has a drawable, meaning the cover image is
        // loaded.
        assertTrue(AppDriver.waitUntil { (cover.currentView as ImageView).drawable != null })
        // The cover must stay under three quarters of the window: with an 800 px window it must be
        // below 600 px.
        assertTrue(cover.height < screen.window.decorView.height * 3 / 4)
    }

    @Test
    fun theProfileShowsTheAccountsStoryInItsStoriesRow() {
        // Stays on the news tab first; the stories it loads go into StoryCache, which the profile
        // reads.
        val screen = AppStart.launchAndSignIn(servers)
        // the news tab's feed brings the stories that the profile shows from the cache
        assertTrue(AppDriver.waitUntil { StoryCache.findUserStories(servers.userId()) != null })
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_profile
        // Walks the view tree depth first; at the shown stories RecyclerView it reads the name
        // TextView of each laid-out row and skips rows without one, elsewhere it recurses into
        // groups, and any other view gives an empty list.
        fun names(v: View): List<String> = if (v.id == R.id.stories && v is RecyclerView && v.isShown)
            (0 until v.childCount).mapNotNull { v.getChildAt(it).findViewById<TextView>(R.id.name)?.text?.toString() }
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { names(g.getChildAt(it)) } } ?: emptyList()
        // The story row shows the account's first name.
        assertTrue(AppDriver.waitUntil { "Ivan" in names(screen.window.decorView) })
    }

    @Test
    fun aFriendsProfileShowsTheirWallAndInfoAndRemovesThem() {
        val screen = openTab(R.id.navigation_friends)
        assertTrue(AppDriver.waitUntil { "Anna Smirnova" in AppDriver.visibleTexts(screen) })

        PeopleScreens.tap(screen, "Anna Smirnova")
        val profile = AppStart.follow(screen)
        assertEquals(UserActivity::class.java, profile.javaClass)
        assertTrue(AppDriver.waitUntil { "On holiday" in AppDriver.visibleTexts(profile) })
        // listTexts scrolls the profile's list, so both the friendship button and the wall post
        // further down are read.
        assertTrue(AppDriver.waitUntil { PeopleScreens.listTexts(profile).containsAll(listOf("Anna Smirnova", "Friends", "Sunset at the seaside.")) })

        // The info view opens the detailed information screen, checked for country, city and a
        // short text.
        profile.findViewById<View>(R.id.info).performClick()
        val info = AppStart.follow(profile)
        assertEquals(DetailedInfoActivity::class.java, info.javaClass)
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(info).containsAll(listOf("Russia", "Saint Petersburg", "anna")) })

        // The friendship button opens a popup menu, taken as the latest one Robolectric recorded.
        PeopleScreens.tap(profile, "Friends")
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals("Unsubscribe", menu.menu.getItem(0).title.toString())
        // The menu's listener is called with the first item directly, instead of clicking the
        // popup's view.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        // Unsubscribing drops the friend's id from the stub's friends.
        assertTrue(AppDriver.waitUntil { 101L !in servers.apiData().friends })
    }

    @Test
    fun answersTheIncomingRequestOnTheRequestersProfile() {
        // the requests list offers no way to the profile, the people search does
        val screen = AppStart.launchAndSignIn(servers)
        shadowOf(screen).clickMenuItem(R.id.action_global_search)
        val search = AppStart.follow(screen)
        search.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        assertTrue(AppDriver.waitUntil { "Boris Ivanov" in AppDriver.visibleTexts(search) })
        // Scrolls through the results, so Elena's row further down is laid out and can be tapped.
        PeopleScreens.listTexts(search)

        PeopleScreens.tap(search, "Elena Kuznetsova")
        val profile = AppStart.follow(search)
        assertTrue(AppDriver.waitUntil { "Answer request" in AppDriver.visibleTexts(profile) })
        PeopleScreens.tap(profile, "Answer request")
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // An incoming requester's profile offers exactly these two choices, in this order.
        assertEquals(listOf("Add to friends", "Keep as follower"), (0 until menu.menu.size()).map { menu.menu.getItem(it).title.toString() })
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        assertTrue(AppDriver.waitUntil { 105L in servers.apiData().friends })
    }

    @Test
    fun asksAUserFoundInTheSearchForFriendship() {
        val screen = AppStart.launchAndSignIn(servers)
        shadowOf(screen).clickMenuItem(R.id.action_global_search)
        val search = AppStart.follow(screen)
        search.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        assertTrue(AppDriver.waitUntil { "Boris Ivanov" in AppDriver.visibleTexts(search) })
        PeopleScreens.listTexts(search)

        // Dmitry is neither a friend nor asked
        PeopleScreens.tap(search, "Dmitry Orlov")
        val profile = AppStart.follow(search)
        // A user who is neither a friend nor a requester gets the Add button.
        assertTrue(AppDriver.waitUntil { "Add" in AppDriver.visibleTexts(profile) })
        PeopleScreens.tap(profile, "Add")
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Such a user's menu holds only the single option to add.
        assertEquals(listOf("Add to friends"), (0 until menu.menu.size()).map { menu.menu.getItem(it).title.toString() })
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        assertTrue(AppDriver.waitUntil { 104L in servers.apiData().requestsOut })
        // Asking only sends a request: the id must not be in friends yet.
        assertFalse(104L in servers.apiData().friends)
        // the profile, loaded again, shows the request that went out
        assertTrue(AppDriver.waitUntil { "Request sent" in AppDriver.visibleTexts(profile) })
    }

    @Test
    fun theCommunitiesCounterListsTheAccountsSubscriptions() {
        val screen = openTab(R.id.navigation_profile)
        // The expected counter is the size of the stub's list of the account's communities.
        val count = servers.apiData().myGroups.size
        assertTrue(AppDriver.waitUntil { "$count COMMUNITIES" in AppDriver.visibleTexts(screen) })
        PeopleScreens.tap(screen, "$count COMMUNITIES")
        val objects = AppStart.follow(screen)
        assertEquals(UserObjectsActivity::class.java, objects.javaClass)
        assertTrue(AppDriver.waitUntil { "Kotlin Developers" in AppDriver.visibleTexts(objects) })
        val texts = PeopleScreens.listTexts(objects)
        assertTrue(texts.containsAll(listOf("Kotlin Developers", "City News", "Photo Walks")))
        // The profile must list only the account's subscriptions, so a community outside them must
        // be absent.
        assertFalse("Travel Notes" in texts)
    }
    @Test
    fun theAccountsStatusIsChangedFromItsProfile() {
        val screen = openTab(R.id.navigation_profile)
        assertTrue(AppDriver.waitUntil { "Writing stubs" in AppDriver.visibleTexts(screen) })

        // the status row under the profile's header, which the own profile lets change
        PeopleScreens.tap(screen, "Writing stubs")
        // Tapping the status opens an input dialog; the wait covers it being shown.
        assertTrue(AppDriver.waitUntil { ShadowDialog.getLatestDialog() is AlertDialog })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The !! fails the test if the dialog has no input field.
        dialog.findViewById<EditText>(R.id.input_dialog)!!.setText("Testing stubs")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The new status must first reach the stub's user data, and then show on the profile
        // again.
        assertTrue(AppDriver.waitUntil { servers.apiData().users[100L]!!.get("status").asString == "Testing stubs" })
        assertTrue(AppDriver.waitUntil { "Testing stubs" in AppDriver.visibleTexts(screen) })
    }

    @Test
    fun aFriendsCommunitiesCounterListsTheCommunitiesTheyAreIn() {
        val screen = openTab(R.id.navigation_friends)
        assertTrue(AppDriver.waitUntil { "Anna Smirnova" in AppDriver.visibleTexts(screen) })
        PeopleScreens.tap(screen, "Anna Smirnova")
        val profile = AppStart.follow(screen)
        // Anna is in Kotlin Developers, Board Games Club and Photo Walks
        assertTrue(AppDriver.waitUntil { "On holiday" in AppDriver.visibleTexts(profile) })
        // The counter is matched as one whole text, count and casing included.
        assertTrue(AppDriver.waitUntil { "3 COMMUNITIES" in AppDriver.visibleTexts(profile) })
        PeopleScreens.tap(profile, "3 COMMUNITIES")
        val objects = AppStart.follow(profile)
        assertTrue(AppDriver.waitUntil { "Kotlin Developers" in AppDriver.visibleTexts(objects) })
        val texts = PeopleScreens.listTexts(objects)
        assertTrue(texts.containsAll(listOf("Kotlin Developers", "Board Games Club", "Photo Walks")))
        // The friend's list must show only their own communities, not the account's.
        assertFalse("City News" in texts)
    }

    @Test
    fun aUserIsReportedFromTheirProfilesMenu() {
        val screen = openTab(R.id.navigation_friends)
        assertTrue(AppDriver.waitUntil { "Anna Smirnova" in AppDriver.visibleTexts(screen) })
        PeopleScreens.tap(screen, "Anna Smirnova")
        val profile = AppStart.follow(screen)
        assertTrue(AppDriver.waitUntil { "On holiday" in AppDriver.visibleTexts(profile) })

        // Fires the menu item by its id directly, without opening the menu it belongs to.
        shadowOf(profile).clickMenuItem(R.id.complain_reason_spam)

        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == profile.getString(R.string.complain_user) })
        // single fails unless exactly one report was recorded.
        val report = servers.apiData().reports.single()
        // The three fields are compared as one list, so a failure shows all of them at once.
        assertEquals(listOf("user", "101", "spam"), listOf(report["type"].asString, report["item_id"].asString, report["reason"].asString))
    }
}
