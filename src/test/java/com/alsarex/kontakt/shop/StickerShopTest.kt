/*
 * Exercises the sticker shop opened from the drawer. The first test toggles a store pack's
 * hide/show button. After each toggle, it opens a board topic and reads which VK packs the comment
 * input's sticker panel lists. The other two tests open the tab with the app's own packs. They
 * check that a cancelled purchase and a rewarded-ad offer with no ad both leave the pack locked.
 * panelVkPacks searches the whole fragment tree through all, because the panel and its pack pages
 * are nested child fragments.
 */
package com.alsarex.kontakt.shop

import android.app.Activity
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import app.emoji.EmojiStickerPagerFragment
import app.emoji.StickersPackFragment
import app.kontakt.extensions.getPaidStickerPacks
import com.alsarex.kontakt.R
import com.alsarex.kontakt.groups.findRow
import com.alsarex.kontakt.groups.openGroup
import com.alsarex.kontakt.media.MediaScreens
import com.alsarex.kontakt.model.KStickersPack
import com.google.android.material.tabs.TabLayout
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

/** The drawer's sticker shop: the account's packs from the store, the app's own packs. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class StickerShopTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun aPackHiddenInTheShopLeavesTheStickerPanelAndComesBackWhenShown() {
        // main stays the base activity that each panelVkPacks call opens a fresh group from.
        val main = AppStart.launchAndSignIn(servers)
        val shop = MediaScreens.fromDrawer(main, "Stickers")
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(shop).containsAll(listOf("Spotty the Cat", "Happy Birds")) })
        assertFalse("Night Owls" in AppDriver.visibleTexts(shop)) // not the account's

        // The first click hides the pack: its button turns to Show and only pack 8002 remains in
        // the panel.
        packButton(shop, "Spotty the Cat").performClick()
        assertTrue(AppDriver.waitUntil { packButton(shop, "Spotty the Cat").text == "Show" })
        assertEquals(listOf(8002), panelVkPacks(main))

        // Showing it again restores 8001 ahead of 8002, so the panel's order is checked as well.
        packButton(shop, "Spotty the Cat").performClick()
        assertTrue(AppDriver.waitUntil { packButton(shop, "Spotty the Cat").text == "Hide" })
        assertEquals(listOf(8001, 8002), panelVkPacks(main))
    }

    @Test
    fun anOwnPackStaysLockedWhenBillingAnswersUnpaid() {
        val shop = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Stickers")
        // Tab index 1 is where this test expects the app's own packs.
        shop.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        assertTrue(AppDriver.waitUntil { "Stickers 1" in AppDriver.visibleTexts(shop) })
        // Add is the locked state that the end of the test compares against.
        assertEquals("Add", packButton(shop, "Stickers 1").text)

        packButton(shop, "Stickers 1").performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The buy button starts the billing flow, and the dialog must close before the result is
        // read.
        dialog.findViewById<Button>(R.id.buy).performClick()
        assertTrue(AppDriver.waitUntil { !dialog.isShowing })
        AppDriver.waitUntil(500) { false } // the stand-in's flow ends cancelled

        // An empty list from the activity's getPaidStickerPacks extension means no pack was
        // unlocked.
        assertEquals(emptyList<Int>(), shop.getPaidStickerPacks())
        assertEquals("Add", packButton(shop, "Stickers 1").text)
    }

    @Test
    fun anOwnPackOfferedForAnAdStaysLockedWhenNoAdComes() {
        val shop = MediaScreens.fromDrawer(AppStart.launchAndSignIn(servers), "Stickers")
        shop.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        assertTrue(AppDriver.waitUntil { "Stickers 1" in AppDriver.visibleTexts(shop) })

        packButton(shop, "Stickers 1").performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val reward = dialog.findViewById<Button>(R.id.reward)
        assertEquals("Get stickers for watching an ad", reward.text.toString())
        reward.performClick()
        // the ad networks' stand-ins have no ad: when the loading countdown (10 s) ends, the offer
        // closes and says so
        AppDriver.waitUntil(500) { false } // the ad's load fails
        // Moves Robolectric's main looper clock 11 seconds ahead, past the countdown, so its
        // timeout fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertTrue(AppDriver.waitUntil { !dialog.isShowing })
        assertEquals("Could not load the ad", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Int>(), shop.getPaidStickerPacks())
        assertEquals("Add", packButton(shop, "Stickers 1").text)
    }

    /**
     * findRow searches the whole window for the row with this title; the !! makes a missing row
     * fail right here.
     */
    private fun packButton(shop: Activity, title: String): Button =
        findRow(shop.window.decorView, title)!!.findViewById(R.id.button)

    /** The VK packs that the sticker panel of a board topic's comment input shows, by id. */
    private fun panelVkPacks(main: Activity): List<Int> {
        val group = openGroup(main, "Kotlin Developers")
        // Polls for the topics entry; the result is not checked, and the click below fails if the
        // entry is missing.
        AppDriver.waitUntil { group.findViewById<View>(R.id.groupTopics) != null }
        group.findViewById<View>(R.id.groupTopics).performClick()
        // The cast gives access to the fragment manager of the started topics screen.
        val objects = AppStart.follow(group) as FragmentActivity
        // Re-evaluated on every poll, so it finds the tabs in whichever top-level fragment is
        // visible at that moment.
        val topicsTabs = { objects.supportFragmentManager.fragments.firstOrNull { it.isVisible }?.view?.findViewById<TabLayout>(R.id.tabs) }
        check(AppDriver.waitUntil { topicsTabs() != null })
        topicsTabs()!!.getTabAt(0)!!.select()
        var row: View? = null
        // also stores the row while the poll tests for it, so the same view can be clicked after
        // the wait.
        check(AppDriver.waitUntil { findRow(objects.window.decorView, "Coroutines questions")?.also { row = it } != null })
        row!!.performClick()
        val board = AppStart.follow(objects) as FragmentActivity
        // Clicking the toggle is what brings the EmojiStickerPagerFragment into the tree; the
        // lambda below looks it up again on each poll.
        board.findViewById<View>(R.id.toggle_button).performClick()
        val panel = { all(board).filterIsInstance<EmojiStickerPagerFragment>().firstOrNull() }
        // More than four tabs guarantees at least one tab at index 4 or above, where the loop
        // starts.
        check(AppDriver.waitUntil { (panel()?.view?.findViewById<TabLayout>(R.id.keyboard_page_tabs)?.tabCount ?: 0) > 4 })
        val tabs = panel()!!.requireView().findViewById<TabLayout>(R.id.keyboard_page_tabs)
        // the pages after emoji, templates and recent stickers: one a pack, the VK packs first
        val seen = mutableListOf<KStickersPack>()
        for (i in 4 until tabs.tabCount) {
            tabs.getTabAt(i)!!.select()
            // Each selection waits until a StickersPackFragment shows a pack not yet in seen, then
            // records it. Packs match on both packId and isVk, so a VK pack and an own pack with
            // the same id count apart. The wait's result is ignored, so a tab whose pack never
            // appears adds nothing.
            AppDriver.waitUntil {
                all(board).filterIsInstance<StickersPackFragment>()
                    .mapNotNull { it.arguments?.getParcelable<KStickersPack>("StickersPackFragment.stickers_pack") }
                    .firstOrNull { p -> seen.none { it.packId == p.packId && it.isVk == p.isVk } }?.also { seen += it } != null
            }
        }
        // The board is finished before returning; only the collected packs are used afterwards.
        board.finish()
        // Keeps VK packs in tab order, for example [8001, 8002] when both are shown.
        return seen.filter { it.isVk }.map { it.packId }
    }

    private fun all(activity: FragmentActivity): List<Fragment> {
        // Depth first, each parent before its children, so fragments nested in pagers are
        // included.
        fun walk(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { walk(it) }
        return activity.supportFragmentManager.fragments.flatMap { walk(it) }
    }
}
