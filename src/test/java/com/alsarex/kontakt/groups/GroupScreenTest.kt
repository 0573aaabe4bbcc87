/*
 * Checks a community's screen opened through openGroup: its header and wall, posting on the wall,
 * leaving and joining, favourites, and the videos counter. Each test signs in, opens a community
 * by name, then compares the shown texts or the stub server's data after an action. The top-level
 * helpers openGroup, findRow and clickPopupItem are also called from the other community tests.
 * openGroup and findRow search the real view tree rather than adapter data.
 */
package com.alsarex.kontakt.groups

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.GroupActivity
import com.alsarex.kontakt.activity.NewPostActivity
import com.alsarex.kontakt.people.PeopleScreens
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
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
import android.widget.ListView
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** A community's screen, opened from the friends tab's communities list. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class GroupScreenTest {

    /**
     * Assigned before each test; the tests read the stub server's posts, groups and memberships
     * through it.
     */
    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun showsTheCommunityAndItsWall() {
        val group = openGroup(AppStart.launchAndSignIn(servers), "Kotlin Developers")

        assertEquals(GroupActivity::class.java, group.javaClass)
        // the header, with the wall's filter tabs in their words
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(group).containsAll(listOf("Kotlin Developers", "You are a member",
            "All posts", "Own posts", "Others' posts")) })
        // the wall's first post, under the header row and the "what is new" row
        // (scrolled once the wall's rows are there: the header and its row come first)
        assertTrue(AppDriver.waitUntil {
            // The scroll is repeated on each check because the wall rows may not exist yet when
            // the wait starts; position 2 is the first post, after the header (0) and the "what is
            // new" row (1).
            group.findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(2)
            "Kotlin 2.1 is out. What do you like most?" in AppDriver.visibleTexts(group)
        })
    }

    @Test
    fun aPostWrittenFromTheWhatsNewRowGoesOnTheCommunitysWall() {
        val group = openGroup(AppStart.launchAndSignIn(servers), "Kotlin Developers")
        // the row under the header, above the wall of a community that lets its members post
        val whatsNew = group.getString(R.string.whats_up, "Ivan")
        // More than one item means position 1 exists to scroll to.
        assertTrue(AppDriver.waitUntil { group.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount > 1 })
        group.findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(1)
        assertTrue(AppDriver.waitUntil { findRow(group.window.decorView, whatsNew) != null })
        PeopleScreens.tap(group, whatsNew)
        val editor = AppStart.follow(group)
        assertEquals(NewPostActivity::class.java, editor.javaClass)

        editor.findViewById<EditText>(R.id.new_post_text).setText("Meetup on Friday.")
        // Clicking camera_button sends the post here; owner id -1 is the wall of community 1,
        // Kotlin Developers.
        editor.findViewById<View>(R.id.camera_button).performClick()
        assertTrue(AppDriver.waitUntil { servers.apiData().posts.any { it.get("owner_id").asInt == -1 && it.get("text").asString == "Meetup on Friday." } })
    }

    @Test
    fun leavesAndJoinsAgain() {
        val group = openGroup(AppStart.launchAndSignIn(servers), "Kotlin Developers")
        // The lambda finds the button by id on every call, so each check reads the view currently
        // shown.
        val button = { group.findViewById<Button>(R.id.subscribe) }
        assertTrue(AppDriver.waitUntil { button()?.text == "You are a member" })

        button().performClick()
        // Item 0 of the member button's popup leaves the community: the button turns to Join and 1
        // leaves myGroups.
        clickPopupItem(0)
        assertTrue(AppDriver.waitUntil { button().text == "Join" })
        assertTrue(1L !in servers.apiData().myGroups)

        // Joining again takes one click with no popup.
        button().performClick()
        assertTrue(AppDriver.waitUntil { button().text == "You are a member" })
        assertTrue(1L in servers.apiData().myGroups)
    }

    @Test
    fun addsToAndRemovesFromFavourites() {
        val group = openGroup(AppStart.launchAndSignIn(servers), "City News")
        assertTrue(AppDriver.waitUntil { "City News" in AppDriver.visibleTexts(group) })
        // favourite reads is_favorite of community 2, City News, in the stub data, which the menu
        // actions set to 1 and back to 0.
        val favourite = { servers.apiData().groups[2L]!!.get("is_favorite").asInt }

        shadowOf(group).clickMenuItem(R.id.menu_add_to_favourite)
        assertTrue(AppDriver.waitUntil { favourite() == 1 })
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == group.getString(R.string.group_added_to_fave) })

        shadowOf(group).clickMenuItem(R.id.menu_remove_from_favourite)
        assertTrue(AppDriver.waitUntil { favourite() == 0 })
    }

    @Test
    fun theVideosCounterOpensTheCommunitysVideosPage() {
        val group = openGroup(AppStart.launchAndSignIn(servers), "Kotlin Developers")
        assertTrue(AppDriver.waitUntil { group.findViewById<View>(R.id.groupVideos)?.isShown == true })
        group.findViewById<View>(R.id.groupVideos).performClick()
        val objects = AppStart.follow(group)

        val tabs = objects.findViewById<TabLayout>(R.id.tabs)
        // The screen must open with its videos tab selected, compared by the tab's text.
        assertEquals(objects.getString(R.string.videos), tabs.getTabAt(tabs.selectedTabPosition)!!.text)
    }
}

/** Friends tab, its communities page, then a click on the community named [name]. */
fun openGroup(main: Activity, name: String): Activity {
    // Setting selectedItemId switches to the friends tab; friends reads the visible fragment anew
    // on each call, since it changes after the switch.
    main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_friends
    val friends = { (main as FragmentActivity).supportFragmentManager.fragments.firstOrNull { it.isVisible }?.view }
    // The result is not asserted; if the tabs never appear, the !! on the next line fails instead.
    AppDriver.waitUntil { friends()?.findViewById<TabLayout>(R.id.tabs) != null }
    friends()!!.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
    var row: View? = null
    // On failure the message lists every visible text, to show what the page held instead.
    check(AppDriver.waitUntil { findRow(main.window.decorView, name)?.also { row = it } != null }) { "no $name in ${AppDriver.visibleTexts(main)}" }
    row!!.performClick()
    // follow returns the activity that the click on the row started.
    return AppStart.follow(main)
}

/** The shown row of a list that holds the text [name]. */
fun findRow(v: View, name: String): View? {
    // For a RecyclerView each direct child is a row, returned when any view in it has text
    // containing [name], ignoring case, and the row itself is shown; e.g. "Photo" would also match
    // a row showing "Photo Walks".
    if (v is RecyclerView) for (i in 0 until v.childCount) {
        val found = ArrayList<View>()
        v.getChildAt(i).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT)
        if (found.isNotEmpty() && v.getChildAt(i).isShown) return v.getChildAt(i)
    }
    // Every ViewGroup, RecyclerView included, is then searched depth-first, so lists nested
    // anywhere are found; the result is null when nothing matches.
    if (v is ViewGroup) for (i in 0 until v.childCount) findRow(v.getChildAt(i), name)?.let { return it }
    return null
}

/** Clicks item [position] of the popup menu that the app showed last. */
fun clickPopupItem(position: Int) {
    // The wait's result is not checked; the next line reads the popup window that the app showed
    // last.
    AppDriver.waitUntil { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow != null }
    val window = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
    // list returns the first ListView found depth-first under v, or null when there is none.
    fun list(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
    val items = list(window.contentView)!!
    // performItemClick runs the list's item click listener with no view, the position and the
    // adapter's id for it, as a tap on that item would.
    items.performItemClick(null, position, items.adapter.getItemId(position))
}
