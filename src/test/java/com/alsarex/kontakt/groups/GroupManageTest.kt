/*
 * Covers the account's managed communities and the join-request, invited and banned lists of Photo
 * Walks, against stub servers. openLists opens Photo Walks and picks an options-menu item that
 * leads to GroupManageListsActivity. The list tests start there and check the stub data after
 * approving or unbanning. One test opens the app through a link instead, and skips other started
 * activities until it reaches the managed communities screen.
 */
package com.alsarex.kontakt.groups

import android.app.Activity
import android.net.Uri
import android.view.View
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.GroupManageListsActivity
import com.alsarex.kontakt.activity.GroupsAdminActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

/** The communities that the account runs, and the lists of one: join requests, invited users and bans. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class GroupManageTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    /**
     * menuItem is the options-menu id of the list to open; the returned screen is checked to be
     * GroupManageListsActivity.
     */
    private fun openLists(menuItem: Int): Activity {
        val group = openGroup(AppStart.launchAndSignIn(servers), "Photo Walks")
        assertTrue(AppDriver.waitUntil { "Photo Walks" in AppDriver.visibleTexts(group) })
        // clickMenuItem invokes the options-menu item with this id, once the header text shows the
        // screen has loaded.
        shadowOf(group).clickMenuItem(menuItem)
        return AppStart.follow(group).also { assertEquals(GroupManageListsActivity::class.java, it.javaClass) }
    }

    @Test
    fun listsTheCommunitiesThatTheAccountRuns() {
        // the account moderates Kotlin Developers: not one of the communities it is admin of
        servers.apiData().groups[1L]!!.apply { addProperty("is_admin", 1); addProperty("admin_level", 1) }
        // and edits City News
        servers.apiData().groups[2L]!!.apply { addProperty("is_admin", 1); addProperty("admin_level", 2) }
        // the app opened on another app's link to the account's managed communities
        val main = AppStart.launchAndSignIn(servers, link = Uri.parse("https://vk.com/groups?tab=admin"))
        // the main screen also asks for permissions; the managed communities were opened before that
        AppDriver.waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        // nextStartedActivity removes the head of Robolectric's queue of started activities; the
        // loop drops each one started before GroupsAdminActivity, such as the permission request,
        // and stops on an empty queue, so follow opens the managed screen.
        while (shadowOf(main).peekNextStartedActivity().let { it != null && it.component?.className != GroupsAdminActivity::class.java.name })
            shadowOf(main).nextStartedActivity
        val admin = AppStart.follow(main)

        // The first tab shows only the communities the account is admin of: Photo Walks, but not
        // Kotlin Developers at level 1.
        assertEquals(GroupsAdminActivity::class.java, admin.javaClass)
        assertTrue(AppDriver.waitUntil { findRow(admin.window.decorView, "Photo Walks") != null })
        assertTrue(findRow(admin.window.decorView, "Kotlin Developers") == null)

        // the editor's tab takes the communities it edits or runs, the moderator's those it moderates too
        val tabs = admin.findViewById<TabLayout>(R.id.tabs)
        // page reads a page's view through the pager adapter; it is null until that page has been
        // created, hence the waits.
        val page = { i: Int -> (admin.findViewById<ViewPager>(R.id.viewpager).adapter as FragmentPagerAdapter).getItem(i).view }
        // Worked example with the levels set above: tab 1 shows City News (level 2) and Photo
        // Walks but not Kotlin Developers (level 1), and tab 2 adds Kotlin Developers, so each
        // later tab also takes a lower level.
        tabs.getTabAt(1)!!.select()
        assertTrue(AppDriver.waitUntil { page(1)?.let { findRow(it, "City News") } != null })
        assertTrue(findRow(page(1)!!, "Photo Walks") != null && findRow(page(1)!!, "Kotlin Developers") == null)
        tabs.getTabAt(2)!!.select()
        assertTrue(AppDriver.waitUntil { page(2)?.let { findRow(it, "Kotlin Developers") } != null })
    }

    @Test
    fun approvesAJoinRequest() {
        val lists = openLists(R.id.more_group_requests)
        var row: View? = null
        assertTrue(AppDriver.waitUntil { findRow(lists.window.decorView, "Dmitry Orlov")?.also { row = it } != null })

        // The approve button is found by its string resource inside Dmitry Orlov's row.
        clickText(row!!, lists.getString(R.string.groups_approve))
        assertTrue(AppDriver.waitUntil { lists.getString(R.string.groups_approved_request) in AppDriver.visibleTexts(lists) })
        // Approval moves user 104 out of community 5's requests and into its members.
        assertTrue(servers.apiData().groupRequests[5L]!!.isEmpty())
        assertTrue(104L in servers.apiData().groupMembers[5L]!!)
    }

    @Test
    fun listsTheUsersInvitedToTheCommunity() {
        val lists = openLists(R.id.more_group_invited)
        assertTrue(AppDriver.waitUntil { findRow(lists.window.decorView, "Oleg Sokolov") != null })
    }

    @Test
    fun unbansAUser() {
        val lists = openLists(R.id.more_group_banned)
        var row: View? = null
        assertTrue(AppDriver.waitUntil { findRow(lists.window.decorView, "Elena Kuznetsova")?.also { row = it } != null })

        row!!.findViewById<View>(R.id.more).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The unban item opens a confirmation AlertDialog; its positive button is clicked next.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.group_unban))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppDriver.waitUntil { servers.apiData().groupBans[5L]!!.isEmpty() })
        // The row leaves the list only after the server has removed the ban.
        assertTrue(AppDriver.waitUntil { findRow(lists.window.decorView, "Elena Kuznetsova") == null })
    }
}

/** Clicks the view under [root] that shows [text]. */
fun clickText(root: View, text: String) {
    // findViewsWithText fills found with every view under root whose text matches; check throws
    // IllegalStateException with "no <text>" when there are none, and otherwise the first match in
    // traversal order is clicked.
    val found = ArrayList<View>()
    root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    check(found.isNotEmpty()) { "no $text" }
    found.first().performClick()
}
