/*
 * Simulates a community invitation arriving as a Firebase push, then checks how the app's
 * notification and its invitations screen answer it on the stub server. pushInvite builds the
 * messaging intent, finds the one service in the app that handles it, and runs that service
 * through one start command with Robolectric. invitation() finds the notification by its tag and
 * the community id 3, and tap and answer fire its action PendingIntents. invited() and member()
 * read the stub server's invitations and memberships, which the tests compare after each answer.
 */
package com.alsarex.kontakt.groups

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.GroupsInvitesActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast

/**
 * A community's invitation comes as a push; its notification's Join and Reject answer it on the server.
 * The invitations screen, opened from the invitations row of the communities tab's header, answers it too.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class GroupInviteTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    /**
     * Both are getters, so each use fetches the current application and its notification service
     * from Robolectric.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Firebase hands the seeded invitation to Board Games Club (3) to the app's push service. */
    @Suppress("UNCHECKED_CAST")
    private fun pushInvite() {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        // The service is resolved by the intent's action within the app's package; single() fails
        // the test when none or more than one service handles it.
        val service = app.packageManager.queryIntentServices(intent, 0).single().serviceInfo
        // setClassName makes the intent explicit; the extras are the fields of the data message,
        // with type group_invite, inviting user 101 and community id 3 in the context JSON.
        intent.setClassName(app, service.name)
            .putExtra("type", "group_invite").putExtra("from_id", "101").putExtra("title", "Board Games Club")
            .putExtra("body", "Anna invites you to the community").putExtra("context", "{\"group_id\": 3}")
        // The service runs one create, start command (flags 0, start id 1) and destroy, which is
        // the whole handling of one incoming message.
        val controller = Robolectric.buildService(Class.forName(service.name) as Class<Service>, intent).create()
        controller.startCommand(0, 1)
        controller.destroy()
    }

    /**
     * The notification is posted with tag groupInvite and the community id 3 as its id; null once
     * it has been cancelled.
     */
    private fun invitation(): Notification? =
        manager.activeNotifications.firstOrNull { it.tag == "groupInvite" && it.id == 3 }?.notification

    private fun tap(title: String) {
        assertTrue(AppDriver.waitUntil { invitation() != null })
        // The action is matched by its title, and single() fails if none or more than one carries
        // it; send() fires its PendingIntent as tapping the button would.
        invitation()!!.actions.single { it.title == title }.actionIntent.send()
    }

    private fun answer(title: String) {
        tap(title)
        // answer also waits for the notification to be cancelled; the refused-reject test calls
        // tap alone, since there the notification stays.
        assertTrue(AppDriver.waitUntil { invitation() == null })
    }

    /**
     * Both checks hold the data object's monitor while they read, as the test's other accesses to
     * the invitation lists do.
     */
    private fun invited() = synchronized(servers.apiData()) { servers.apiData().groupInvites.any { it.get("group_id").asLong == 3L } }
    private fun member() = synchronized(servers.apiData()) { 3L in servers.apiData().myGroups }

    @Test
    fun joinOnTheNotificationAcceptsTheInvitation() {
        AppStart.launchAndSignIn(servers)
        pushInvite()
        assertEquals("Board Games Club", invitation()?.extras?.getString(Notification.EXTRA_TITLE))
        answer("Join")
        assertTrue(member())
        assertFalse(invited())
    }

    @Test
    fun rejectOnTheNotificationDeclinesTheInvitation() {
        AppStart.launchAndSignIn(servers)
        pushInvite()
        answer("Reject")
        assertFalse(member())
        assertFalse(invited())
    }

    @Test
    fun aRejectTheServerRefusesLeavesTheNotificationAndSaysSo() {
        AppStart.launchAndSignIn(servers)
        pushInvite()
        // the invitation was withdrawn meanwhile: the server has nothing to decline
        synchronized(servers.apiData()) { servers.apiData().groupInvites.clear() }
        tap("Reject")
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "An error occurred" })
        assertTrue(invitation() != null)
    }

    @Test
    fun theInvitationsRowOfTheCommunitiesTabOpensTheInvitationsThatAcceptOne() {
        val main = AppStart.launchAndSignIn(servers)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_friends
        val friends = { (main as FragmentActivity).supportFragmentManager.fragments.firstOrNull { it.isVisible }?.view }
        assertTrue(AppDriver.waitUntil { friends()?.findViewById<TabLayout>(R.id.tabs) != null })
        // Tab index 1 of the friends screen is the communities page, whose header carries the
        // badges.
        friends()!!.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        // the header's badge counts the one invitation
        assertTrue(AppDriver.waitUntil { main.findViewById<TextView>(R.id.badgeInvitesCounter)?.let { it.isShown && it.text.toString() == "1" } == true })
        // the managed communities' badge counts those the account runs
        val runs = synchronized(servers.apiData()) { servers.apiData().myGroups.count { servers.apiData().groups[it]!!.get("admin_level").asInt >= 3 } }
        assertTrue(AppDriver.waitUntil { main.findViewById<TextView>(R.id.badgeAdminCounter)?.let { it.isShown && it.text.toString() == "$runs" } == true })
        PeopleScreens.tap(main, "Invitations")
        val invites = AppStart.follow(main)
        assertEquals(GroupsInvitesActivity::class.java, invites.javaClass)
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(invites).containsAll(listOf("Board Games Club", "Anna Smirnova")) })

        // Accepting on the screen must both add community 3 to the account's communities and
        // remove its invitation, then mark the row as Accepted.
        PeopleScreens.tap(invites, "Accept")
        assertTrue(AppDriver.waitUntil { member() && !invited() })
        assertTrue(AppDriver.waitUntil { "Accepted" in AppDriver.visibleTexts(invites) })
    }
}
