/*
 * Checks a community's detailed info screen and banning one of its members, going through the
 * app's own screens against stub servers. The info test opens Kotlin Developers and scrolls its
 * list to the end before reading links and contacts. Both ban tests use openBanScreen, which goes
 * from Photo Walks' followers counter to ManageGroupBanActivity. One expects the ban stored and
 * the member removed; the other changes the stub data first so the server refuses it.
 */
package com.alsarex.kontakt.groups

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.DetailedGroupInfoActivity
import com.alsarex.kontakt.activity.ManageGroupBanActivity
import com.alsarex.kontakt.people.PeopleScreens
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
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** A community's detailed info (its links and contacts) and its members, which its admins can ban. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class GroupInfoTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun showsTheDetailedInfoWithLinksAndContacts() {
        val group = openGroup(AppStart.launchAndSignIn(servers), "Kotlin Developers")
        assertTrue(AppDriver.waitUntil { "Detailed information" in AppDriver.visibleTexts(group) })
        PeopleScreens.tap(group, "Detailed information")
        // follow returns the activity that the tap on the info row started.
        val info = AppStart.follow(group)

        assertEquals(DetailedGroupInfoActivity::class.java, info.javaClass)
        assertTrue(AppDriver.waitUntil { "All about Kotlin" in AppDriver.visibleTexts(info) })
        // the contacts and links follow the info rows, at the end of the list
        val list = info.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows past the screen are not laid out, so scrolling to the last position (itemCount - 1)
        // brings the contacts and links into view; the assertion message lists the visible texts
        // if they never appear.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        val ok = AppDriver.waitUntil { AppDriver.visibleTexts(info).containsAll(listOf("Anna Smirnova", "Kotlin site", "Docs and news")) }
        assertTrue(AppDriver.visibleTexts(info).toString(), ok)
    }

    @Test
    fun bansAMemberFromTheMembersList() {
        val ban = openBanScreen("Boris Ivanov")
        ban.findViewById<EditText>(R.id.commentInput).setText("Off-topic posts")
        // Clicking the switch turns on showing the comment to the banned user, which the server
        // stores as comment_visible 1.
        ban.findViewById<View>(R.id.switchComment).performClick()
        ban.findViewById<View>(R.id.button_ok).performClick()

        assertTrue(AppDriver.waitUntil { ban.isFinishing })
        // groupBans is keyed by community id; 5 is Photo Walks, and the last entry must name user
        // 102, Boris Ivanov, with the typed comment.
        val stored = servers.apiData().groupBans[5L]!!.last()
        assertEquals(102L, stored.get("owner_id").asLong)
        assertEquals("Off-topic posts", stored.get("comment").asString)
        // "Show the comment to the user" was switched on
        assertEquals(1, stored.get("comment_visible").asInt)
        // A stored ban also removes the user from the community's member set.
        assertTrue(102L !in servers.apiData().groupMembers[5L]!!)
    }

    @Test
    fun aRefusedBanKeepsTheScreenOpenAndSaysWhy() {
        val ban = openBanScreen("Boris Ivanov")
        // the account lost its admin rights in the meantime
        servers.apiData().groups[5L]!!.addProperty("is_admin", 0)
        ban.findViewById<View>(R.id.button_ok).performClick()

        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast()?.contains("Access denied") == true })
        assertFalse(ban.isFinishing)
        // The one entry is the ban already seeded for community 5, so the count shows that nothing
        // was added.
        assertEquals(1, servers.apiData().groupBans[5L]!!.size)
    }

    /** Photo Walks (run by the account), its members from the followers counter, then Ban in the menu of [name]'s row. */
    private fun openBanScreen(name: String): Activity {
        val group = openGroup(AppStart.launchAndSignIn(servers), "Photo Walks")
        // The followers counter is clicked only once it is shown, which means the community's
        // header has loaded.
        assertTrue(AppDriver.waitUntil { group.findViewById<View>(R.id.groupFollowers)?.isShown == true })
        group.findViewById<View>(R.id.groupFollowers).performClick()
        val members = AppStart.follow(group)
        var row: View? = null
        // The row is kept through also, so the more button clicked below belongs to [name]'s row.
        assertTrue(AppDriver.waitUntil { findRow(members.window.decorView, name)?.also { row = it } != null })

        row!!.findViewById<View>(R.id.more).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.group_ban_user))
        // follow returns the screen the Ban item started, and the class check makes the test fail
        // early if another screen opened.
        return AppStart.follow(members).also { assertEquals(ManageGroupBanActivity::class.java, it.javaClass) }
    }
}
