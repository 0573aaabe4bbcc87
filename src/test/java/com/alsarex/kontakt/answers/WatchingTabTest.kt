/*
 * Robolectric tests of the answers tab's Watching page. They cover opening the page, a watched
 * user's page listing the friend-added events from the backend, showing such an event once however
 * often the page opens, and emptying the page after watching stops. Tests reach the page either
 * through the bottom navigation and the answers fragment's tab strip, or through
 * AnswersScreens.openPage, and then follow a row tap into the watched user's activity. The private
 * helpers find the visible answers fragment's tabs, the visible watching fragment's view, and the
 * shown texts under a view.
 */
package com.alsarex.kontakt.answers

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import answers.AnswersWatchingFragment
import api.APIManager
import app.settings.AnswersFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.news.NewsScreen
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
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog

/** The answers tab's Watching page, whose rows are bound by ButterKnife. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class WatchingTabTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun theWatchingPageOpensWithItsRows() {
        // Cast so that the helpers below can reach supportFragmentManager.
        val screen = AppStart.launchAndSignIn(servers) as FragmentActivity
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_answers
        // The third tab exists only once the answers fragment has built its tabs, so the test
        // waits before selecting it.
        assertTrue(AppDriver.waitUntil { answersTabs(screen)?.getTabAt(2) != null })

        answersTabs(screen)!!.getTabAt(2)!!.select()

        // the empty row's select button (its holder is bound by ButterKnife), or the seed's watched
        // user 101, Anna Smirnova, once loaded
        assertTrue(AppDriver.waitUntil {
            val page = watchingPage(screen)
            page?.findViewById<Button>(R.id.select_button)?.isShown == true
                    || page != null && "Anna Smirnova" in texts(page)
        })
    }

    @Test
    fun aWatchedUsersPageShowsTheFriendsTheyAddedFromTheBackendsEvents() {
        // as in a new process, whose sign-in gets the backend's token again (the page reads it
        // from the account's preferences)
        APIManager.serverToken = ""
        val screen = AppStart.launchAndSignIn(servers)
        val page = AnswersScreens.openPage(screen, 2)
        assertTrue(AppDriver.waitUntil { TabScreens.row(page, "Anna Smirnova") != null })

        TabScreens.row(page, "Anna Smirnova")!!.performClick()
        // follow returns the activity that the row tap started.
        val watching = AppStart.follow(screen)

        // the backend's event: Anna (101) added Boris (102) as a friend
        assertTrue(AppDriver.waitUntil { "Boris Ivanov added a friend" in AppDriver.visibleTexts(watching) })
    }

    @Test
    fun aFriendTheWatchedUserAddedIsShownOnceHoweverOftenThePageOpens() {
        APIManager.serverToken = ""
        // Anna and the account (Ivan Petrov) are not friends when her page first opens
        synchronized(servers.apiData()) { servers.apiData().friends.remove(101L) }
        val screen = AppStart.launchAndSignIn(servers)
        val page = AnswersScreens.openPage(screen, 2)
        assertTrue(AppDriver.waitUntil { TabScreens.row(page, "Anna Smirnova") != null })
        // opens her page, and tells how often it shows that Ivan Petrov was added
        fun openAnna(): Int {
            TabScreens.row(page, "Anna Smirnova")!!.performClick()
            val watching = AppStart.follow(screen)
            // Besides the event showing, the servers must be quiet for 300, so every load of the
            // page has landed before the count is taken.
            assertTrue(AppDriver.waitUntil { "Boris Ivanov added a friend" in AppDriver.visibleTexts(watching) && servers.quietFor(300) })
            // The activity is finished before returning, so the next call opens the page again
            // from scratch.
            return AppDriver.visibleTexts(watching).count { it == "Ivan Petrov added a friend" }.also { watching.finish() }
        }
        // 0 before they are friends, then 1 on each of the two later openings, so opening the page
        // again does not add the event a second time.
        assertEquals(0, openAnna())

        // then they become friends, and her page is opened twice
        synchronized(servers.apiData()) { servers.apiData().friends.add(101L) }
        assertEquals(1, openAnna())
        assertEquals(1, openAnna())
    }

    @Test
    fun afterStopWatchingARefreshEmptiesThePageAndOffersToChooseSomeone() {
        APIManager.serverToken = ""
        val screen = AppStart.launchAndSignIn(servers)
        val page = AnswersScreens.openPage(screen, 2)
        assertTrue(AppDriver.waitUntil { TabScreens.row(page, "Anna Smirnova") != null })
        TabScreens.row(page, "Anna Smirnova")!!.performClick()
        val watching = AppStart.follow(screen)
        // The unsubscribe panel shows only once the watched user's page has loaded.
        assertTrue(AppDriver.waitUntil { watching.findViewById<View>(R.id.unsubscribe)?.isShown == true })

        // Confirming the dialog's positive button sends the stop to the backend.
        watching.findViewById<View>(R.id.unsubscribe_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // the backend has stopped it
        assertTrue(AppDriver.waitUntil { !watching.findViewById<View>(R.id.unsubscribe).isShown })
        // Back on the Watching page, the refresh must reload from the backend rather than keep the
        // old row.
        watching.finish()
        NewsScreen.pullToRefresh(page)

        assertTrue(AppDriver.waitUntil {
            val select = page.view?.findViewById<Button>(R.id.select_button)
            // The button must read the choose-user string, and the watched user's row must be
            // gone.
            select?.isShown == true && select.text.toString() == screen.getString(R.string.watching_choose_user)
                    && "Anna Smirnova" !in texts(page.requireView())
        })
    }

    /**
     * The visible answers fragment's tab strip, or null while that fragment is not shown or its
     * view is not built yet.
     */
    private fun answersTabs(screen: FragmentActivity): TabLayout? =
        screen.supportFragmentManager.fragments.firstOrNull { it is AnswersFragment && it.isVisible }
            ?.view?.findViewById(R.id.tabs)

    /**
     * Looks one level down, in each top fragment's child fragments, for a visible watching
     * fragment and returns its view, or null if there is none.
     */
    private fun watchingPage(screen: FragmentActivity): View? =
        screen.supportFragmentManager.fragments
            .flatMap { it.childFragmentManager.fragments }
            .firstOrNull { it is AnswersWatchingFragment && it.isVisible }?.view

    /**
     * Collects the non-blank texts of shown TextViews under root, depth first in child order; the
     * walk stops at a view that is not shown, so its whole subtree is skipped.
     */
    private fun texts(root: View): List<String> {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && !v.text.isNullOrBlank()) texts += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return texts
    }
}
