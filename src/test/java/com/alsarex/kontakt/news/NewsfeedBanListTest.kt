/*
 * Checks that a source hidden from the news feed is listed on the ban list and that enabling it
 * removes it on screen and on the server. The test seeds the ban in the stub data, signs in, and
 * walks from the profile tab through settings and news feed settings to the ban list. viewWithText
 * finds a shown text view by its exact text. click climbs from that view to its nearest ancestor
 * with a click listener and clicks it.
 */
package com.alsarex.kontakt.news

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alsarex.kontakt.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowPopupMenu

/** The ban list screen (settings, news feed, hidden from news) shows a hidden source and undoes it. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class NewsfeedBanListTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    /** The shown view whose text is [text], or the first shown ancestor-free match. */
    private fun viewWithText(root: View, text: String): View? {
        // A hidden view stops the search down its subtree, so only what a user could see can
        // match.
        if (!root.isShown) return null
        // The text must match exactly; a longer text containing it does not count.
        if (root is TextView && root.text.toString() == text) return root
        // Depth first: the first match in child order is returned at once.
        if (root is ViewGroup) for (i in 0 until root.childCount) viewWithText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Clicks the clickable view holding [text] on [screen]. */
    private fun click(screen: Activity, text: String) {
        // The screen may still be loading, so the search waits first; the text doubles as the
        // assertion message.
        assertTrue(text, AppDriver.waitUntil { viewWithText(screen.window.decorView, text) != null })
        var v: View? = viewWithText(screen.window.decorView, text)
        // Text views often take no clicks themselves, so the nearest ancestor with a listener is
        // clicked; v!! fails if none has one.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    @Test
    fun aHiddenSourceIsShownAgainFromTheBanList() {
        // Owner -2 is banned before sign-in, so the ban list loads it from the server and shows it
        // as City News.
        servers.apiData().newsfeedBanned.add(-2L)
        val main = AppStart.launchAndSignIn(servers)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation)!!.selectedItemId = R.id.navigation_profile
        AppDriver.waitUntil { true }
        // Takes the fragment that is visible after the tab switch as the profile screen.
        val profile = (main as FragmentActivity).supportFragmentManager.fragments.first { it.isVisible }
        // Calls the fragment's menu handling directly with a fake settings item, with no menu
        // shown.
        profile.onOptionsItemSelected(RoboMenuItem(R.id.more_menu_settings))
        val settings = AppStart.follow(main)
        click(settings, main.getString(R.string.settings_newsfeed))
        val newsfeedSettings = AppStart.follow(settings)
        click(newsfeedSettings, main.getString(R.string.newsfeed_banned))
        val banList = AppStart.follow(newsfeedSettings)
        assertTrue(AppDriver.waitUntil { "City News" in AppDriver.visibleTexts(banList) })

        var row: View? = viewWithText(banList.window.decorView, "City News")
        // Climbs from the name to the first ancestor holding a more button, which is the row for
        // City News.
        while (row != null && row.findViewById<View>(R.id.more) == null) row = row.parent as? View
        row!!.findViewById<View>(R.id.more)!!.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the pop-up's listener with the enable item, as picking it would.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.more_enable))

        // The row must leave the screen, and the server's ban list must no longer hold -2.
        assertTrue(AppDriver.waitUntil { "City News" !in AppDriver.visibleTexts(banList) })
        assertFalse(-2L in servers.apiData().newsfeedBanned)
    }
}
