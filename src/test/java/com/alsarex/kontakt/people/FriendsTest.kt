/*
 * Drives the friends tab and the screens reached from it with Robolectric, against stub servers
 * that each test starts before and stops after. Each test signs in, reaches a screen by tapping
 * shown texts or header rows, and waits for known names. After an action such as accepting, hiding
 * or cancelling a request, it checks both the stub server's data and the texts the screen shows.
 * The helpers build on each other: friendsTab gives a loaded friends list, openFromHeader and
 * borisFriends start from it, and every screen is picked up with AppStart.follow.
 */
package com.alsarex.kontakt.people

import android.app.Activity
import android.view.View
import app.adapter.UserListAdapter
import com.alsarex.kontakt.R
import com.alsarex.kontakt.answers.AnswersScreens
import com.alsarex.kontakt.answers.TabScreens
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.activity.BirthdaysActivity
import com.alsarex.kontakt.activity.FriendsMutualActivity
import com.alsarex.kontakt.activity.FriendsOnlineActivity
import com.alsarex.kontakt.activity.FriendsRequestsActivity
import com.alsarex.kontakt.activity.FriendsSuggestionsActivity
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

/** The friends tab: all friends, and the online, birthdays, requests and suggestions screens of its header; a friend's friends, searched. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class FriendsTest {

    /**
     * Set before every test by startServers; the tests also read and seed its data through
     * apiData, so it must be started before launchAndSignIn.
     */
    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    /**
     * Signs in, switches the bottom navigation to friends and waits for a known friend's row, so
     * callers always start from a loaded list; the test fails here if that row never shows.
     */
    private fun friendsTab(): Activity = AppStart.launchAndSignIn(servers).also {
        it.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_friends
        assertTrue(AppDriver.waitUntil { "Anna Smirnova" in AppDriver.visibleTexts(it) })
    }

    /** Taps one row of the friends list's header and lands on the screen it starts. */
    /** Boris's friends, from his profile's counter reached from the friends tab: the account, Anna and Oleg. */
    private fun borisFriends(): Activity {
        val tab = friendsTab()
        // The result is unused: listTexts scrolls every shown list through all its rows, which
        // lays out rows further down so that tap, which only searches shown views, can find Boris.
        PeopleScreens.listTexts(tab)
        PeopleScreens.tap(tab, "Boris Ivanov")
        val boris = AppStart.follow(tab)
        // The counter is matched as a whole text, so both the count and its casing must match the
        // profile; the wait covers the profile loading after its screen opens.
        assertTrue(AppDriver.waitUntil { "3 FRIENDS" in AppDriver.visibleTexts(boris) })
        PeopleScreens.tap(boris, "3 FRIENDS")
        val objects = AppStart.follow(boris)
        assertEquals(UserObjectsActivity::class.java, objects.javaClass)
        // Waits for the account's own row, so the list has loaded before it is returned.
        assertTrue(AppDriver.waitUntil { "Ivan Petrov" in AppDriver.visibleTexts(objects) })
        return objects
    }

    /**
     * Clicks the header view with the given id, follows to the activity it starts and asserts its
     * class, so a row that opens the wrong screen fails here rather than at a later text wait.
     */
    private fun openFromHeader(tab: Activity, row: Int, expected: Class<*>): Activity {
        tab.findViewById<View>(row).performClick()
        return AppStart.follow(tab).also { assertEquals(expected, it.javaClass) }
    }

    @Test
    fun listsAllFriendsAndTheOnlineAndBirthdayScreens() {
        val tab = friendsTab()

        // Online lists Anna but not Boris, so the screen filters friends rather than repeating the
        // whole list.
        val online = openFromHeader(tab, R.id.layoutOnline, FriendsOnlineActivity::class.java)
        assertTrue(AppDriver.waitUntil { "Anna Smirnova" in AppDriver.visibleTexts(online) })
        assertFalse("Boris Ivanov" in AppDriver.visibleTexts(online))
        // the pages after the first hold the friends after it: Anna shows once
        AppDriver.waitUntil { servers.quietFor(1000) }
        // Counting exact matches after the quiet wait means every page has been answered; a result
        // of 2 would mean a later page repeated the first.
        assertEquals(1, AppDriver.visibleTexts(online).count { it == "Anna Smirnova" })
        // Anna's birthday (3.7) is the only one the seed's friends give
        val birthdays = openFromHeader(tab, R.id.layoutBirthday, BirthdaysActivity::class.java)
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(birthdays).containsAll(listOf("Anna Smirnova", "3 july")) })

        // Checked last, back on the tab after both child screens; listTexts scrolls, so all three
        // rows are read even when they do not fit at once.
        assertTrue(AppDriver.waitUntil { PeopleScreens.listTexts(tab).containsAll(listOf("Anna Smirnova", "Boris Ivanov", "Chloe Martin")) })
    }

    @Test
    fun acceptsTheIncomingRequest() {
        val requests = openFromHeader(friendsTab(), R.id.layoutRequests, FriendsRequestsActivity::class.java)
        assertTrue(AppDriver.waitUntil { "Elena Kuznetsova" in AppDriver.visibleTexts(requests) })

        PeopleScreens.tap(requests, "Add friend")
        // The accepted id has to reach the stub's friends list, and then at once be gone from the
        // incoming requests; only after that is the screen's confirmation awaited.
        assertTrue(AppDriver.waitUntil { 105L in servers.apiData().friends })
        assertFalse(105L in servers.apiData().requestsIn)
        assertTrue(AppDriver.waitUntil { "Added to friends" in AppDriver.visibleTexts(requests) })
    }

    @Test
    fun declinesTheIncomingRequest() {
        val requests = openFromHeader(friendsTab(), R.id.layoutRequests, FriendsRequestsActivity::class.java)
        assertTrue(AppDriver.waitUntil { "Elena Kuznetsova" in AppDriver.visibleTexts(requests) })

        PeopleScreens.tap(requests, "Hide")
        // Hiding only drops the incoming request: the id must not be added to friends.
        assertTrue(AppDriver.waitUntil { 105L !in servers.apiData().requestsIn })
        assertFalse(105L in servers.apiData().friends)
    }

    @Test
    fun suggestsAFriendOfAFriend() {
        val suggestions = openFromHeader(friendsTab(), R.id.layoutSuggestions, FriendsSuggestionsActivity::class.java)
        // Oleg is Boris's friend; Dmitry shares no friend with the account
        assertTrue(AppDriver.waitUntil { "Oleg Sokolov" in AppDriver.visibleTexts(suggestions) })
        assertFalse("Dmitry Orlov" in AppDriver.visibleTexts(suggestions))
    }

    @Test
    fun showsTheFriendsInCommonWithAFriend() {
        val tab = friendsTab()
        PeopleScreens.listTexts(tab)
        PeopleScreens.tap(tab, "Boris Ivanov")
        val boris = AppStart.follow(tab)
        // Anna is a friend of both
        assertTrue(AppDriver.waitUntil { "1 MUTUAL FRIEND" in AppDriver.visibleTexts(boris) })

        PeopleScreens.tap(boris, "1 MUTUAL FRIEND")
        val mutual = AppStart.follow(boris)
        assertEquals(FriendsMutualActivity::class.java, mutual.javaClass)
        assertTrue(AppDriver.waitUntil { "Anna Smirnova" in AppDriver.visibleTexts(mutual) })
        assertFalse("Chloe Martin" in AppDriver.visibleTexts(mutual))
    }

    @Test
    fun cancelsAnOutgoingRequest() {
        // Seeded into the stub before the screen opens, so its first load already has the outgoing
        // request.
        servers.apiData().requestsOut.add(104L)
        val requests = openFromHeader(friendsTab(), R.id.layoutRequests, FriendsRequestsActivity::class.java)
        // Index 1 is the second tab, where the seeded outgoing request is expected; the !! fails
        // the test if the layout has no such tab.
        requests.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        assertTrue(AppDriver.waitUntil { "Dmitry Orlov" in AppDriver.visibleTexts(requests) })

        PeopleScreens.tap(requests, "Cancel request")
        assertTrue(AppDriver.waitUntil { 104L !in servers.apiData().requestsOut })
        assertTrue(AppDriver.waitUntil { "Request cancelled" in AppDriver.visibleTexts(requests) })
    }

    @Test
    fun listsTheAccountsFollowersFromItsProfile() {
        val screen = AppStart.launchAndSignIn(servers)
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_profile
        // Elena asked for friendship and was not taken
        assertTrue(AppDriver.waitUntil { "1 FOLLOWER" in AppDriver.visibleTexts(screen) })
        PeopleScreens.tap(screen, "1 FOLLOWER")
        val objects = AppStart.follow(screen)
        assertEquals(UserObjectsActivity::class.java, objects.javaClass)
        assertTrue(AppDriver.waitUntil { "Elena Kuznetsova" in AppDriver.visibleTexts(objects) })
        // Friends are not counted as followers, so Anna must be absent.
        assertFalse("Anna Smirnova" in AppDriver.visibleTexts(objects))
    }

    @Test
    fun listsAFriendsFriendsFromTheirProfile() {
        val objects = borisFriends()
        val texts = PeopleScreens.listTexts(objects)
        // Boris's list must hold his three friends and leave out Chloe, who is the account's
        // friend but not his.
        assertTrue(texts.containsAll(listOf("Ivan Petrov", "Anna Smirnova", "Oleg Sokolov")))
        assertFalse("Chloe Martin" in texts)
    }

    @Test
    fun searchingAFriendsFriendsListsTheirMatchingFriendsBeforeTheGlobalResults() {
        val objects = borisFriends()
        // Fires the search menu item directly instead of opening the toolbar's menu.
        shadowOf(objects).clickMenuItem(R.id.action_search)
        val search = AppStart.follow(objects)

        // The query is typed in lower case, so it is expected to match "Oleg Sokolov" regardless
        // of case.
        search.findViewById<android.widget.TextView>(R.id.search_view).text = "oleg"

        // Oleg is Boris's friend: first, above the global search's people
        val page = TabScreens.openPage(search, 0)
        // Read again on each check, since the adapter's items change while both searches answer.
        val items = { (AnswersScreens.list(page).adapter as UserListAdapter).items }
        // Each item maps to its user id, or null when it is not a User: Oleg's id first, one
        // non-user item after it, then the same id again among the global results.
        assertTrue(AppDriver.waitUntil { items().map { (it as? User)?.id } == listOf(106, null, 106) })
    }
}
