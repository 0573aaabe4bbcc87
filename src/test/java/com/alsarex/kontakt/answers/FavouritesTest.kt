/*
 * Robolectric tests that run the signed-in app against stub servers through the drawer's Bookmarks
 * and Liked screens. They cover each bookmark kind's tab, adding and removing bookmarks, opening a
 * bookmarked product, and paging through the posts tab. Each test gets fresh servers in the
 * @Before step and stops the app in @After. Most tests seed or change servers.apiData() before
 * signing in, so the app's first loads already see the change. Loads and server writes are
 * asynchronous, so every check polls with AppDriver.waitUntil, and the test then reads the
 * server's state straight from apiData().
 */
package com.alsarex.kontakt.answers

import android.view.View
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedAdapter
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.media.MediaScreens
import com.alsarex.kontakt.news.NewsScreen
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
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
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast

/** The drawer's Bookmarks (the account's fave.* bookmarks by kind) and Liked screens. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class FavouritesTest {

    /**
     * Set for each test by startServers; tests change its apiData() to seed the stub backend and
     * read it back to check what the app wrote.
     */
    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun eachBookmarksTabListsTheSeededBookmarks() {
        val bookmarks = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Bookmarks")
        // Seven tabs are expected, and the loop below pairs tab indexes 0 to 6 with one seeded
        // title each, in this same order.
        assertTrue(AppDriver.waitUntil { bookmarks.findViewById<TabLayout>(R.id.tabs)?.tabCount == 7 })
        NewsScreen.checkOneScrollableTabStrip(bookmarks.window.decorView)
        val tabs = listOf("Chloe Martin", "Board Games Club", "The central bridge reopens on Monday.", "Coroutines in depth",
            "Kotlin reference", "Campfire evening", "Kotlin mug")
        for ((index, text) in tabs.withIndex()) {
            // A pager page's view can be null until the pager creates it, so the view is checked
            // before its texts are read.
            val page = TabScreens.openPage(bookmarks, index)
            assertTrue("tab $index", AppDriver.waitUntil { page.view != null && text in AnswersScreens.texts(page.requireView()) })
        }
    }

    @Test
    fun aPostBookmarkedFromItsMenuInTheFeedIsOnTheServerAndInBookmarks() {
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        val text = "Kotlin 2.1 is out. What do you like most?"
        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, text) != null })
        // Opens the row's overflow menu; the popup item picked next bookmarks that post.
        NewsScreen.row(feed, text)!!.findViewById<View>(R.id.moreImageView)!!.performClick()
        TabScreens.pickFromPopup(R.id.menu_add_to_favourite)

        // The seeded post with this text is expected to be id 100, so a post bookmark with that id
        // must now be on the server.
        assertTrue(AppDriver.waitUntil { servers.apiData().faves.any { it.get("type").asString == "post" && it.get("id").asLong == 100L } })
        // Index 2 is the posts tab, the third title in the first test's list.
        val posts = TabScreens.openPage(MediaScreens.fromDrawer(screen, "Bookmarks"), 2)
        assertTrue(AppDriver.waitUntil { posts.view != null && text in AnswersScreens.texts(posts.requireView()) })
    }

    @Test
    fun removingAPersonFromBookmarksTakesThemOffTheListAndTheServer() {
        val bookmarks = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Bookmarks")
        val people = TabScreens.openPage(bookmarks, 0)
        // Index 0 is the people tab.
        assertTrue(AppDriver.waitUntil { TabScreens.row(people, "Chloe Martin") != null })

        TabScreens.row(people, "Chloe Martin")!!.findViewById<android.view.View>(R.id.more).performClick()
        TabScreens.pickFromPopup(R.id.more_menu_remove_from_fave)

        assertTrue(AppDriver.waitUntil { TabScreens.row(people, "Chloe Martin") == null })
        // Removal must touch two server stores: every user bookmark leaves the faves list, and the
        // seed's user 103 has is_favorite set back to 0.
        assertFalse(servers.apiData().faves.any { it.get("type").asString == "user" })
        assertEquals(0, servers.apiData().users[103L]!!.get("is_favorite").asInt)
    }

    @Test
    fun removingAProductTakesItOffTheListAndTheServer() {
        val bookmarks = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Bookmarks")
        // Index 6 is the products tab, the last of the seven.
        val products = TabScreens.openPage(bookmarks, 6)
        assertTrue(AppDriver.waitUntil { TabScreens.row(products, "Kotlin mug") != null })

        TabScreens.row(products, "Kotlin mug")!!.findViewById<android.view.View>(R.id.more).performClick()
        TabScreens.pickFromPopup(R.id.more_menu_remove_from_fave)

        assertTrue(AppDriver.waitUntil { TabScreens.row(products, "Kotlin mug") == null })
        assertFalse(servers.apiData().faves.any { it.get("type").asString == "product" })
    }

    @Test
    fun removingALinkWhoseIdIsNoNumberTakesItOffTheListAndTheServer() {
        // the seed's link bookmark, its id a string as the API's link ids are
        servers.apiData().faves.first { it.get("type").asString == "link" }.getAsJsonObject("link").addProperty("id", "2_6001")
        val bookmarks = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Bookmarks")
        // Index 4 is the links tab.
        val links = TabScreens.openPage(bookmarks, 4)
        assertTrue(AppDriver.waitUntil { TabScreens.row(links, "Kotlin reference") != null })

        TabScreens.row(links, "Kotlin reference")!!.findViewById<View>(R.id.more).performClick()
        TabScreens.pickFromPopup(R.id.more_menu_remove_from_fave)

        assertTrue(AppDriver.waitUntil { TabScreens.row(links, "Kotlin reference") == null })
        assertFalse(servers.apiData().faves.any { it.get("type").asString == "link" })
    }

    @Test
    fun aBookmarkedProductOpensWholeOnThePostScreen() {
        val bookmarks = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Bookmarks")
        val products = TabScreens.openPage(bookmarks, 6)
        assertTrue(AppDriver.waitUntil { TabScreens.row(products, "Kotlin mug") != null })
        // Tapping the row's layout, not its more button, opens the product; follow returns the
        // screen that this tap started.
        TabScreens.row(products, "Kotlin mug")!!.findViewById<View>(R.id.layout).performClick()
        val post = AppStart.follow(bookmarks)
        // The title, price and description must all show together for the product to count as
        // opened whole.
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(post).containsAll(listOf("Kotlin mug", "500 RUB", "A mug for coffee and coroutines")) })
    }

    @Test
    fun removingAnArticleNoLongerBookmarkedShowsTheServersErrorAndKeepsIt() {
        val bookmarks = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Bookmarks")
        // Index 3 is the articles tab.
        val articles = TabScreens.openPage(bookmarks, 3)
        assertTrue(AppDriver.waitUntil { TabScreens.row(articles, "Coroutines in depth") != null })
        // removed meanwhile on another device
        servers.apiData().faves.removeIf { it.get("type").asString == "article" }

        // The row is still shown because the list loaded before the server copy went away, so the
        // removal request now reaches a server that no longer holds the bookmark.
        TabScreens.row(articles, "Coroutines in depth")!!.findViewById<android.view.View>(R.id.more).performClick()
        TabScreens.pickFromPopup(R.id.more_menu_remove_from_fave)

        // The toast must carry the server's error text, and the row must stay because the removal
        // failed.
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast()?.contains("not in favourites") == true })
        assertTrue(TabScreens.row(articles, "Coroutines in depth") != null)
    }

    @Test
    fun theLikedScreenListsLikedPostsPhotosAndVideos() {
        // the account liked Anna's photo "Sunset"
        servers.apiData().photos.first { it.get("id").asLong == 10L }.getAsJsonObject("likes").addProperty("user_likes", 1)
        val liked = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Liked")

        // Tabs 0, 1 and 2 hold the liked posts, photos and videos.
        val posts = TabScreens.openPage(liked, 0)
        assertTrue(AppDriver.waitUntil { "The central bridge reopens on Monday." in AnswersScreens.texts(posts.requireView()) })
        val photos = TabScreens.openPage(liked, 1)
        // The photos tab is checked through its adapter as a list of owner and id pairs, and it
        // must hold exactly photo 10 of owner 101.
        assertTrue(AppDriver.waitUntil {
            (AnswersScreens.list(photos).adapter as? PhotosAdapter)?.items?.map { it.owner_id to it.id } == listOf(101 to 10)
        })
        val videos = TabScreens.openPage(liked, 2)
        assertTrue(AppDriver.waitUntil { "Campfire evening" in AnswersScreens.texts(videos.requireView()) })
    }

    @Test
    fun thePostsTabPagesOnWithoutRepeatingABookmark() {
        // 24 more bookmarked posts beside the seeded one: more than the first page of 20
        val data = servers.apiData()
        // Every copy starts from the seeded post of owner -2 and id 200, so each one has all of a
        // post's fields; only its id and text change.
        val seeded = data.posts.first { it.get("owner_id").asLong == -2L && it.get("id").asLong == 200L }
        for (i in 1..24) {
            // Ids 9001 to 9024 keep the copies apart from the seed and from each other; deepCopy
            // leaves the seed's own object unchanged.
            val post = seeded.deepCopy().apply { addProperty("id", 9000 + i); addProperty("text", "Saved post $i") }
            data.faves.add(JsonObject().apply { addProperty("type", "post"); addProperty("owner_id", -2); addProperty("id", 9000 + i); add("post", post) })
        }
        val posts = TabScreens.openPage(MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Bookmarks"), 2)
        // Reads the post ids that the feed adapter holds at the moment of the call and skips items
        // that are not posts.
        val ids = { (AnswersScreens.list(posts).adapter as FeedAdapter).items.mapNotNull { (it as? Post)?.id } }
        // At least 20 ids are expected after the first load, the size of the first page.
        assertTrue(AppDriver.waitUntil { posts.view != null && ids().size >= 20 })
        // Each poll scrolls to the end to ask for the next page; 25 is the 24 added posts plus the
        // seeded one, and the pages get up to 30 seconds to arrive.
        assertTrue(AppDriver.waitUntil(30_000) { AnswersScreens.scrollToEnd(posts); ids().size >= 25 })
        // Waits for the servers to go quiet, so any late page is already in the adapter before the
        // counts are taken.
        AppDriver.waitUntil { servers.quietFor(1200) }
        // No id may appear twice, and a count of exactly 25 means no bookmark was dropped either.
        assertEquals(ids().distinct(), ids())
        assertEquals(25, ids().size)
    }
}
