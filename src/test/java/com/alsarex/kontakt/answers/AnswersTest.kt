/*
 * Each test gets fresh stub servers and may edit their seeded notifications or posts before
 * signing in. It then opens the answers tab and reads the shown texts. Titles are checked for
 * their wording and for which names carry a ClickableSpan, taken in text order. Tapping a title
 * must open PostActivity on the right post, and a long list must load more when scrolled to its
 * end.
 */
package com.alsarex.kontakt.answers

import android.text.Spanned
import android.text.style.ClickableSpan
import androidx.fragment.app.FragmentActivity
import app.post.ui.PostFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.PostActivity
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.news.NewsScreen
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.android.material.bottomnavigation.BottomNavigationView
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

/** The answers tab, reached from the bottom navigation after sign-in. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AnswersTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun theAnswersTabListsTheSeededNotifications() {
        val screen = AppStart.launchAndSignIn(servers)
        // Switching the tab through the navigation view works the way a user's tap does.
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_answers

        // the seed's like of the account's post by two friends, named with the post's text, each
        // name the link to its person
        val text = "Anna Smirnova & Boris Ivanov liked your post My first post here."
        // The notifications arrive after sign-in, so the check waits for the title instead of
        // asserting at once.
        assertTrue(AppDriver.waitUntil { text in AppDriver.visibleTexts(screen) })
        val title = AnswersScreens.textView(screen.window.decorView, text)!!.text as Spanned
        // Sorting the spans by start position makes the list follow the text's order, whatever
        // order getSpans returns them in.
        assertEquals(listOf("Anna Smirnova", "Boris Ivanov"), title.getSpans(0, title.length, ClickableSpan::class.java)
            .sortedBy { title.getSpanStart(it) }.map { title.substring(title.getSpanStart(it), title.getSpanEnd(it)) })
        NewsScreen.checkOneScrollableTabStrip(screen.window.decorView)
    }

    @Test
    fun aLikeByCommunitiesNamesEachCommunityAsALink() {
        // the seed's like of the account's post, once by a community alone, once by a friend and a
        // community
        val data = servers.apiData()
        // The seed's first like_post notification gets -2 as its only sender; the expected text
        // shows this as "City News".
        val like = data.notifications.first { it.get("type").asString == "like_post" }
        like.add("feedback_from", JsonArray().apply { add(-2) })
        data.notifications.add(like.deepCopy().apply {
            // The copy is a second notification with a later date, from 101 and -1. The expected
            // text shows these as "Anna Smirnova & Kotlin Developers". deepCopy leaves the edited
            // original as a separate row.
            addProperty("date", 1700003400L); add("feedback_from", JsonArray().apply { add(101); add(-1) })
        })
        val screen = AppStart.launchAndSignIn(servers)
        val page = AnswersScreens.openPage(screen, 0)

        val one = "City News liked your post My first post here."
        val two = "Anna Smirnova & Kotlin Developers liked your post My first post here."
        // Waits until both titles are shown, in any order.
        assertTrue(AppDriver.waitUntil { AnswersScreens.texts(page.requireView()).containsAll(listOf(one, two)) })
        assertEquals(listOf("City News"), links(AnswersScreens.textView(page.requireView(), one)!!.text as Spanned))
        assertEquals(listOf("Anna Smirnova", "Kotlin Developers"), links(AnswersScreens.textView(page.requireView(), two)!!.text as Spanned))
    }

    @Test
    fun aMentionNamesItsAuthorAsALink() {
        // the seed's post that Anna left on the account's wall, as a mention of the account
        servers.apiData().notifications.first { it.get("type").asString == "wall" }.addProperty("type", "mention")
        val screen = AppStart.launchAndSignIn(servers)
        val page = AnswersScreens.openPage(screen, 0)

        assertTrue(AppDriver.waitUntil { AnswersScreens.texts(page.requireView()).any { "Happy birthday, Ivan!" in it } })
        // The full title found by substring is then used for the exact-text lookup.
        val text = AnswersScreens.texts(page.requireView()).first { "Happy birthday, Ivan!" in it }
        assertEquals(listOf("Anna Smirnova"), links(AnswersScreens.textView(page.requireView(), text)!!.text as Spanned))
    }

    /**
     * Returns the text under each ClickableSpan, ordered by where the span starts.
     */
    private fun links(title: Spanned): List<String> = title.getSpans(0, title.length, ClickableSpan::class.java)
        .sortedBy { title.getSpanStart(it) }.map { title.substring(title.getSpanStart(it), title.getSpanEnd(it)) }

    @Test
    fun tappingAnAnswerOpensThePostItPointsTo() {
        val screen = AppStart.launchAndSignIn(servers)
        val page = AnswersScreens.openPage(screen, 0)
        val text = "Anna Smirnova & Boris Ivanov liked your post My first post here."
        assertTrue(AppDriver.waitUntil { text in AnswersScreens.texts(page.requireView()) })

        AnswersScreens.textView(page.requireView(), text)!!.performClick()
        val opened = AppStart.follow(screen) as FragmentActivity

        assertTrue(opened is PostActivity)
        // The opened post is read from the single PostFragment's arguments under POST_TO_DISPLAY.
        val post = opened.supportFragmentManager.fragments.filterIsInstance<PostFragment>().single()
            .requireArguments().getParcelable<Post>(PostActivity.POST_TO_DISPLAY)!!
        // The liked seed post is post 1 on owner 100's wall, and comparing the pairs checks owner
        // and id together.
        assertEquals(100 to 1, post.owner_id to post.id)
    }

    @Test
    fun theAnswersPageLoadsTheNextPageAtTheEnd() {
        // 101 older posts that Boris left on the account's wall, each answered by a notification:
        // with the seed's two, more than a page holds
        val data = servers.apiData()
        // Post 2 serves as the template; each copy is by sender 102 and gets its own id and "Wall
        // note" text.
        val template = data.posts.first { it.get("id").asLong == 2L }
        for (i in 1..101) {
            val post = template.deepCopy()
            post.addProperty("id", 6300L + i); post.addProperty("from_id", 102); post.addProperty("text", "Wall note $i")
            data.posts.add(post)
            data.notifications.add(JsonObject().apply {
                // Each notification is dated one second earlier per i, so Wall note 101 is the
                // oldest and comes last.
                addProperty("type", "wall"); addProperty("date", 1600000000L - i)
                add("post", JsonArray().apply { add(servers.userId()); add(6300L + i) })
            })
        }
        val screen = AppStart.launchAndSignIn(servers)
        val page = AnswersScreens.openPage(screen, 0)
        val shows = { text: String -> AnswersScreens.texts(page.requireView()).any { text in it } }
        assertTrue(AppDriver.waitUntil { shows("liked your post My first post here.") })
        // Checked once, without waiting, right after the first page shows, to prove the oldest
        // note is not on it.
        assertFalse(shows("Wall note 101"))

        // Scrolls to the end on every check, for up to 30 seconds, until the oldest note has been
        // loaded.
        assertTrue(AppDriver.waitUntil(30_000) { AnswersScreens.scrollToEnd(page); shows("Wall note 101") })
    }
}
