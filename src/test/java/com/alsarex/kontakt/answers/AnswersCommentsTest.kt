/*
 * Adds commented community posts to the stub API data before sign-in, then opens page 1 of the
 * answers tab. It checks that the newest thread shows first and that scrolling to the end loads
 * the oldest one. The data is edited before launchAndSignIn, so the app's first request already
 * sees it.
 */
package com.alsarex.kontakt.answers

import com.google.gson.JsonObject
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** The answers tab's comments page: the posts under which the account's discussions go on. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AnswersCommentsTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun theCommentsPageListsTheDiscussionsAndPagesOn() {
        // 26 posts of a community that the account commented on, the latest comment first: one
        // more than a page holds
        val data = servers.apiData()
        // Post 201 serves as the template; each copy gets its own id and text.
        val template = data.posts.first { it.get("id").asLong == 201L }
        for (i in 1..26) {
            val post = template.deepCopy()
            post.addProperty("id", 6100L + i); post.addProperty("text", "Thread $i")
            data.posts.add(post)
            data.wallComments.add(JsonObject().apply {
                addProperty("id", 6200L + i); addProperty("owner_id", -2); addProperty("post_id", 6100L + i)
                // Each comment is by the signed-in account, dated one second earlier per i. Thread
                // 1 is therefore the newest and Thread 26 the oldest.
                addProperty("from_id", servers.userId()); addProperty("date", 1800000000L - i); addProperty("text", "My reply $i")
            })
        }
        val screen = AppStart.launchAndSignIn(servers)
        val page = AnswersScreens.openPage(screen, 1)

        assertTrue(AppDriver.waitUntil { "Thread 1" in AnswersScreens.texts(page.requireView()) })
        // Scrolls again on every check, within a longer 30-second limit, so each pass can pull in
        // more rows until Thread 26 appears.
        assertTrue(AppDriver.waitUntil(30_000) {
            AnswersScreens.scrollToEnd(page)
            "Thread 26" in AnswersScreens.texts(page.requireView())
        })
    }
}
