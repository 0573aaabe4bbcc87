/*
 * Types a vk.com path into the search screen's "go to" dialog and checks which screen it opens and
 * what that screen then shows. Before each test, startServers sets up stub servers. After each
 * test, stopApp shuts the app down. Each test calls goTo, which signs in, clicks through the
 * search menu, fills the dialog and returns the activity the dialog's positive button leads to.
 * Content arrives after that activity opens, so every check on it is polled through
 * AppDriver.waitUntil inside assertTrue.
 */
package com.alsarex.kontakt.news

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.PostActivity
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.activity.WebViewActivity
import com.alsarex.kontakt.activity.WikiActivity
import com.alsarex.kontakt.answers.AnswersScreens
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog

/** Links typed into the search screen's "go to" box: a community's wiki page, an article in the web view, a user's screen name, a photo, a product, a short link. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LinkTest {

    /**
     * Set fresh before each test; goTo passes it to sign-in, and the product test asks it whether
     * the stub has gone quiet.
     */
    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    /** Opens the search screen, types [path] after vk.com/ into its "go to" box and follows where it leads. */
    private fun goTo(path: String): Activity {
        // Each call signs in anew, so every test starts from the main screen whatever the previous
        // one left behind.
        val screen = AppStart.launchAndSignIn(servers)
        shadowOf(screen).clickMenuItem(R.id.action_global_search)
        val search = AppStart.follow(screen)
        shadowOf(search).clickMenuItem(R.id.action_go_to_profile)
        // The dialog appears only after the menu click. Waiting until the latest dialog is an
        // AlertDialog keeps the cast on the next line from hitting a missing or earlier dialog.
        assertTrue(AppDriver.waitUntil { ShadowDialog.getLatestDialog() is AlertDialog })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The !! fails the test at once if the dialog has no input view with this id.
        dialog.findViewById<EditText>(R.id.input_dialog)!!.setText(path)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Returns whichever activity the positive button started; each test checks the class
        // itself.
        return AppStart.follow(search)
    }

    @Test
    fun aWikiPageLinkShowsThePageUnderItsTitle() {
        val wiki = goTo("pages?oid=-2&p=Rules")
        assertEquals(WikiActivity::class.java, wiki.javaClass)
        val web = wiki.findViewById<WebView>(R.id.web_container)
        // lastLoadedUrl stays null until the web view has been asked to load, so the test waits
        // for it before reading it.
        assertTrue(AppDriver.waitUntil { shadowOf(web).lastLoadedUrl != null })
        // endsWith leaves the scheme and host open, so only the page path at the end is fixed.
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("/pages/page-2_1"))
        // The action bar title must be Rules, the same value the link carries in its p parameter.
        assertEquals("Rules", (wiki as AppCompatActivity).supportActionBar!!.title)
    }

    @Test
    fun anArticleLinkOpensInTheAppsWebView() {
        val page = goTo("@citynews-bridge")
        assertEquals(WebViewActivity::class.java, page.javaClass)
        val web = page.findViewById<WebView>(R.id.webview)
        assertTrue(AppDriver.waitUntil { shadowOf(web).lastLoadedUrl != null })
        assertEquals("https://vk.com/@citynews-bridge", shadowOf(web).lastLoadedUrl)
        assertTrue(AppDriver.waitUntil { "Article" in AppDriver.visibleTexts(page) })
    }
    @Test
    fun aScreenNameOpensThatUsersProfile() {
        val profile = goTo("anna")
        assertEquals(UserActivity::class.java, profile.javaClass)
        // The text comes from the profile's loaded data, so the wait shows the name resolved to a
        // user, not just that the screen opened.
        assertTrue(AppDriver.waitUntil { "On holiday" in AppDriver.visibleTexts(profile) })
    }

    @Test
    fun aPhotoLinkShowsThePhotoWholeOnThePostScreen() {
        // the link names the photo by its ids alone; the post screen loads it
        val post = goTo("photo101_10")
        assertEquals(PostActivity::class.java, post.javaClass)
        assertTrue(AppDriver.waitUntil { "Sunset" in AppDriver.visibleTexts(post) })
        val list = post.findViewById<RecyclerView>(R.id.recyclerView)
        // Collects every ImageView under v, depth first. A view that is neither an image nor a
        // group gives an empty list.
        fun images(v: View): List<ImageView> = if (v is ImageView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { images(g.getChildAt(it)) } } ?: emptyList()
        // An image counts as shown whole when it is at least half the list's width and has some
        // height. For example, with a 1080-pixel list an image must be 540 pixels wide or more.
        assertTrue(AppDriver.waitUntil { images(list).any { it.width >= list.width / 2 && it.height > 0 } })
    }

    @Test
    fun aProductLinkShowsTheProductWholeOnThePostScreen() {
        val post = goTo("market-1?w=product-1_6002")
        assertEquals(PostActivity::class.java, post.javaClass)
        // The name, price and description must all be on screen at the same time.
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(post).containsAll(listOf("Kotlin mug", "500 RUB", "A mug for coffee and coroutines")) })
        // once all has loaded, the product's comment ends the list: no loading row stays under it
        AppDriver.waitUntil { servers.quietFor(1200) }
        val list = post.findViewById<RecyclerView>(R.id.recyclerView)
        // itemCount - 1 is the last adapter position; scrolling there lays out the final row.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        // After the scroll, childCount - 1 is the last laid-out view, that is, the list's bottom
        // row.
        assertTrue(AppDriver.waitUntil { "Does it fit in a dishwasher?" in AnswersScreens.texts(list.getChildAt(list.childCount - 1)) })
    }

    @Test
    fun aShortLinkOpensThePostItLeadsTo() {
        val post = goTo("vk.cc/bridge")
        assertEquals(PostActivity::class.java, post.javaClass)
        // The post reaches PostActivity as a parcelable extra under this key, so reading it tells
        // which post the short link resolved to.
        val shown = post.intent.getParcelableExtra<Post>("com.alsarex.kontakt.adapter.FeedPostAdapter.post")!!
        // Comparing both ids as one list reports both in a single failure message.
        assertEquals(listOf(-2, 200), listOf(shown.owner_id, shown.post_id))
    }
}
