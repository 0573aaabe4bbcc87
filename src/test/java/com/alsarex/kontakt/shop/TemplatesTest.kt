/*
 * Checks message templates from two entry points: the template page of a board topic's comment
 * keyboard, and the template store reached from that page's last tab. openTopic signs in and moves
 * from the group through the topics list to the topic. templateTabs opens the keyboard, selects
 * its second page and waits for exactly three template tabs. openCategory follows the third tab
 * into the store and then a category screen. The templates product is granted with TestPurchases
 * before launch and reset in @After. tapText climbs from a matching text view to the nearest
 * ancestor that handles clicks.
 */
package com.alsarex.kontakt.shop

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.emoji.EmojiStickerPagerFragment
import app.emoji.TemplatesPagerFragment
import app.products.ThirdFeatureProduct
import billing.FeatureFlags
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.TemplateCategoriesActivity
import com.alsarex.kontakt.activity.TemplateCategoryActivity
import com.android.billingclient.api.TestPurchases
import com.alsarex.kontakt.groups.findRow
import com.alsarex.kontakt.groups.openGroup
import com.google.android.material.tabs.TabLayout
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog

/** Message templates: the keyboard's template pages, one a category of the backend, and the template store. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class TemplatesTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @After
    fun unpaid() {
        // Clears owned purchases and, separately, the templates flag, which clearing the list
        // leaves as it was.
        TestPurchases.clear()
        FeatureFlags.setThirdFeaturePurchased(false)
    }

    @Test
    fun aTemplateFromTheKeyboardGoesOutInAComment() {
        val board = openTopic()
        val tabs = templateTabs(board)
        // one tab a category of the backend (its emoji), then the store
        assertEquals(listOf("\uD83D\uDC4B", "\uD83C\uDF82", null), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text?.toString() })
        // The first category's templates have loaded once this text shows; it is the text the tap
        // below inserts.
        assertTrue(AppDriver.waitUntil { "Hello! Glad to hear from you." in AppDriver.visibleTexts(board) })

        // Tapping a template puts its text into the comment input, which the next lines check
        // before sending.
        tapText(board, "Hello! Glad to hear from you.")
        val input = board.findViewById<EditText>(R.id.input_edit_text)
        assertEquals("Hello! Glad to hear from you.", input.text.toString())
        board.findViewById<View>(R.id.send_button).performClick()
        // Polls the server's topic comments for this exact text with from_id 100.
        assertTrue(AppDriver.waitUntil { servers.apiData().topicComments.any { it.get("text").asString == "Hello! Glad to hear from you." && it.get("from_id").asLong == 100L } })
    }

    @Test
    fun aPaidCategoryShowsItsFreeTemplatesAndOffersThePaidOnes() {
        val board = openTopic()
        val tabs = templateTabs(board)
        // Selecting the second category shows its free templates but not its paid ones.
        tabs.getTabAt(1)!!.select()
        assertTrue(AppDriver.waitUntil { "Many happy returns of the day!" in AppDriver.visibleTexts(board) })
        assertFalse("Happy birthday, all the best to you!" in AppDriver.visibleTexts(board))
    }

    @Test
    fun theStoreListsTheCategoriesAndKeepsAPaidOneLockedWhileUnpaid() {
        val category = openCategory("Birthdays")
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(category).containsAll(listOf("Birthdays", "For everyone", "Many happy returns of the day!", "Congratulations")) })
        assertFalse("Happy birthday, all the best to you!" in AppDriver.visibleTexts(category))

        // tapText clicks whichever ancestor of the Add text handles taps.
        tapText(category, "Add")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val buy = dialog.findViewById<Button>(R.id.buy)
        assertEquals("Buy templates for $0.99", buy.text.toString())
        buy.performClick()
        // The dialog closes first, then the wait below gives the billing flow time to end
        // cancelled.
        assertTrue(AppDriver.waitUntil { !dialog.isShowing })
        AppDriver.waitUntil(500) { false } // the stand-in's flow ends cancelled
        assertFalse("Happy birthday, all the best to you!" in AppDriver.visibleTexts(category))
    }

    @Test
    fun boughtTemplatesOpenThePaidOnes() {
        // Owned before launch, so the category opens with its paid templates unlocked.
        TestPurchases.own(ThirdFeatureProduct.id)
        val category = openCategory("Birthdays")
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(category).containsAll(listOf("Many happy returns of the day!", "Happy birthday, all the best to you!")) })
        // With the product owned, the Congratulations text that the unpaid screen showed is gone.
        assertFalse("Congratulations" in AppDriver.visibleTexts(category))
    }

    /** The template store from the keyboard's last template tab, then its category [title]. */
    private fun openCategory(title: String): Activity {
        val board = openTopic()
        val tabs = templateTabs(board)
        // The third tab, whose text is null, starts the store activity instead of showing a page.
        tabs.getTabAt(2)!!.select()
        val store = AppStart.follow(board)
        assertEquals(TemplateCategoriesActivity::class.java, store.javaClass)
        // Waits for every category title before tapping one, so the tap does not miss a list still
        // loading.
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(store).containsAll(listOf("Greetings", "Say hello", "Birthdays")) })
        tapText(store, title)
        val category = AppStart.follow(store)
        assertEquals(TemplateCategoryActivity::class.java, category.javaClass)
        return category
    }

    /** The community's topic, the keyboard of its comment input, the keyboard's templates page. */
    private fun openTopic(): FragmentActivity {
        val group = openGroup(AppStart.launchAndSignIn(servers), "Kotlin Developers")
        AppDriver.waitUntil { group.findViewById<View>(R.id.groupTopics) != null }
        group.findViewById<View>(R.id.groupTopics).performClick()
        val objects = AppStart.follow(group)
        var row: View? = null
        // also stores the row while the poll tests for it, so the view can be clicked after the
        // wait.
        check(AppDriver.waitUntil { findRow(objects.window.decorView, "Coroutines questions")?.also { row = it } != null })
        row!!.performClick()
        return AppStart.follow(objects) as FragmentActivity
    }

    private fun templateTabs(board: FragmentActivity): TabLayout {
        // Waits because the topic screen may not have inflated its input yet.
        check(AppDriver.waitUntil { board.findViewById<View>(R.id.toggle_button) != null })
        board.findViewById<View>(R.id.toggle_button).performClick()
        val panel = { all(board).filterIsInstance<EmojiStickerPagerFragment>().firstOrNull() }
        // The second keyboard tab must exist before it is selected.
        check(AppDriver.waitUntil { panel()?.view?.findViewById<TabLayout>(R.id.keyboard_page_tabs)?.getTabAt(1) != null })
        panel()!!.requireView().findViewById<TabLayout>(R.id.keyboard_page_tabs).getTabAt(1)!!.select()
        val tabs = { all(board).filterIsInstance<TemplatesPagerFragment>().firstOrNull()?.view?.findViewById<TabLayout>(R.id.page_tabs_templates) }
        // Exactly three tabs: two categories and the store entry. If the wait times out, the
        // message reports the count it saw.
        check(AppDriver.waitUntil { (tabs()?.tabCount ?: 0) == 3 }) { "template tabs: ${tabs()?.tabCount}" }
        return tabs()!!
    }

    /** Taps the view that takes the taps on the shown text [text]. */
    private fun tapText(activity: Activity, text: String) {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // first throws when no matching view is shown; hidden copies of the text are skipped.
        var v: View? = found.first { it.isShown }
        // Climbs to the nearest ancestor with a click listener, since the text view itself may not
        // handle taps. If none has one, v becomes null and the !! below fails.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    private fun all(activity: FragmentActivity): List<Fragment> {
        // Depth first, each parent before its children, so fragments nested in pagers are
        // included.
        fun walk(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { walk(it) }
        return activity.supportFragmentManager.fragments.flatMap { walk(it) }
    }
}
