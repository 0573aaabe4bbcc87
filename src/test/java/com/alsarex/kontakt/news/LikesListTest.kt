/*
 * Opens the who-liked and who-reposted lists from a feed post's menu and checks the names they
 * show against the stub server's data. Each test waits for the post's row, clicks its more button,
 * calls the popup's listener with the wanted item, and follows the activity that opens.
 */
package com.alsarex.kontakt.news

import android.view.View
import com.alsarex.kontakt.R
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowPopupMenu

/** The lists of who liked and who reposted a feed post, from the post's menu. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LikesListTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun whoLikedShowsTheSeededLikersAndTheUserAfterALike() {
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        val text = "The central bridge reopens on Monday."
        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, text) != null })
        NewsScreen.row(feed, text)!!.findViewById<View>(R.id.like_button)!!.performClick()
        // The like counts once the signed-in user's id is among the server's likers for key
        // post-2_200. Only then is the list opened, so the list must include the user.
        assertTrue(AppDriver.waitUntil { servers.userId().toLong() in servers.apiData().likers["post-2_200"]!! })

        NewsScreen.row(feed, text)!!.findViewById<View>(R.id.moreImageView)!!.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.moreWhoLiked))
        val likes = AppStart.follow(screen)

        assertTrue(AppDriver.waitUntil {
            // The two seeded likers plus the user who liked the post above.
            AppDriver.visibleTexts(likes).containsAll(listOf("Anna Smirnova", "Boris Ivanov", "Ivan Petrov"))
        })
        NewsScreen.checkOneScrollableTabStrip(likes.window.decorView)
    }

    @Test
    fun whoRepostedShowsTheOwnersOfPostsQuotingIt() {
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        val text = "The central bridge reopens on Monday."
        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, text) != null })

        NewsScreen.row(feed, text)!!.findViewById<View>(R.id.moreImageView)!!.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.moreWhoReposted))
        // The activity opened from the menu; its shown texts are polled until the quoting wall's
        // owner is listed.
        val reposts = AppStart.follow(screen)

        // Dmitry's wall quotes the post; he neither liked it nor is a friend
        assertTrue(AppDriver.waitUntil { "Dmitry Orlov" in AppDriver.visibleTexts(reposts) })
    }
}
