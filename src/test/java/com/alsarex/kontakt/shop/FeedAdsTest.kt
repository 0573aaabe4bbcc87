/*
 * Checks ad integration when no ad is ever delivered. The first test only watches the log: after
 * launch, both ad SDK tags must have received output. The second seeds old posts, opens the feed
 * and waits for the native ad request to be logged. It then checks three things: the adapter holds
 * no ad slot items, liking still reaches the server, and scrolling reaches the last seeded post.
 */
package com.alsarex.kontakt.shop

import android.widget.TextView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedAdapter
import com.alsarex.kontakt.model.ads.FeedAdmobAdSlot
import com.alsarex.kontakt.model.ads.FeedYandexAdSlot
import com.alsarex.kontakt.news.NewsScreen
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
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLog

/** The ad networks start with the app; the news feed asks for native ads between its posts; the stand-ins have none to give. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class FeedAdsTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun theAppStartsBothAdNetworksAsItOpens() {
        // Cleared first, so log lines from an earlier test in the same process cannot satisfy the
        // wait.
        ShadowLog.clear()
        AppStart.launch()
        // AdMob's and Yandex's, whose loader the feed asks
        assertTrue(AppDriver.waitUntil { ShadowLog.getLogsForTag("Ads").isNotEmpty() && ShadowLog.getLogsForTag("YandexMobileAds").isNotEmpty() })
    }

    @Test
    fun withNoAdToShowTheFeedListsItsPostsAndStaysUsable() {
        // Seeds twelve posts titled "Old news 1" to "Old news 12" so the feed has rows beyond the
        // first screen; the twelfth is looked for after scrolling.
        for (i in 1..12) NewsScreen.addPost(servers, -2, 1000L + i, 1600000000L - i, "Old news $i")
        // Cleared after seeding and before launch, so the KNativeAd entries awaited below come
        // from this feed.
        ShadowLog.clear()
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        val text = "The central bridge reopens on Monday."
        // The feed counts as loaded once a row carries this text; the same text later finds the
        // like button.
        assertTrue(AppDriver.waitUntil { NewsScreen.row(feed, text) != null })

        // an ad was asked for and none came: no ad slot among the posts
        assertTrue(AppDriver.waitUntil { ShadowLog.getLogsForTag("KNativeAd").isNotEmpty() })
        // Read after the ad request was logged; the last line of the test counts ad slots in this
        // same value again after scrolling.
        val items = (NewsScreen.list(feed).adapter as FeedAdapter).items
        assertTrue(items.none { it is FeedYandexAdSlot || it is FeedAdmobAdSlot })

        NewsScreen.row(feed, text)!!.findViewById<TextView>(R.id.like_button)!!.performClick()
        // Polls the server data until post 200's likes.user_likes becomes 1, proving the tap
        // reached the API.
        assertTrue(AppDriver.waitUntil { servers.apiData().posts.first { it.get("id").asLong == 200L }.getAsJsonObject("likes").get("user_likes").asInt == 1 })
        NewsScreen.scrollToEnd(feed)
        // scrollToEnd repeats on every poll because the feed may append posts after each scroll;
        // polling ends when "Old news 12" is visible.
        assertTrue(AppDriver.waitUntil { NewsScreen.scrollToEnd(feed); "Old news 12" in AppDriver.visibleTexts(screen) })
        assertEquals(0, items.count { it is FeedYandexAdSlot || it is FeedAdmobAdSlot })
    }
}
