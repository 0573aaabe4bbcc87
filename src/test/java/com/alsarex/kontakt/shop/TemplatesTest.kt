package com.alsarex.kontakt.shop

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.emoji.EmojiStickerPagerFragment
import app.emoji.TemplatesPagerFragment
import com.alsarex.kontakt.R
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

/** Message templates: the keyboard's template pages, one a category of the backend, and the template store. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class TemplatesTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun aTemplateFromTheKeyboardGoesOutInAComment() {
        val board = openTopic()
        val tabs = templateTabs(board)
        // one tab a category of the backend (its emoji), then the store
        assertEquals(listOf("\uD83D\uDC4B", "\uD83C\uDF82", null), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text?.toString() })
        assertTrue(AppDriver.waitUntil { "Hello! Glad to hear from you." in AppDriver.visibleTexts(board) })

        tapText(board, "Hello! Glad to hear from you.")
        val input = board.findViewById<EditText>(R.id.input_edit_text)
        assertEquals("Hello! Glad to hear from you.", input.text.toString())
        board.findViewById<View>(R.id.send_button).performClick()
        assertTrue(AppDriver.waitUntil { servers.apiData().topicComments.any { it.get("text").asString == "Hello! Glad to hear from you." && it.get("from_id").asLong == 100L } })
    }

    @Test
    fun aPaidCategoryShowsItsFreeTemplatesAndOffersThePaidOnes() {
        val board = openTopic()
        val tabs = templateTabs(board)
        tabs.getTabAt(1)!!.select()
        assertTrue(AppDriver.waitUntil { "Many happy returns of the day!" in AppDriver.visibleTexts(board) })
        assertFalse("Happy birthday, all the best to you!" in AppDriver.visibleTexts(board))
    }

    /** The community's topic, the keyboard of its comment input, the keyboard's templates page. */
    private fun openTopic(): FragmentActivity {
        val group = openGroup(AppStart.launchAndSignIn(servers), "Kotlin Developers")
        AppDriver.waitUntil { group.findViewById<View>(R.id.groupTopics) != null }
        group.findViewById<View>(R.id.groupTopics).performClick()
        val objects = AppStart.follow(group)
        var row: View? = null
        check(AppDriver.waitUntil { findRow(objects.window.decorView, "Coroutines questions")?.also { row = it } != null })
        row!!.performClick()
        return AppStart.follow(objects) as FragmentActivity
    }

    private fun templateTabs(board: FragmentActivity): TabLayout {
        board.findViewById<View>(R.id.toggle_button).performClick()
        val panel = { all(board).filterIsInstance<EmojiStickerPagerFragment>().firstOrNull() }
        check(AppDriver.waitUntil { panel()?.view?.findViewById<TabLayout>(R.id.keyboard_page_tabs) != null })
        panel()!!.requireView().findViewById<TabLayout>(R.id.keyboard_page_tabs).getTabAt(1)!!.select()
        val tabs = { all(board).filterIsInstance<TemplatesPagerFragment>().firstOrNull()?.view?.findViewById<TabLayout>(R.id.page_tabs_templates) }
        check(AppDriver.waitUntil { (tabs()?.tabCount ?: 0) == 3 }) { "template tabs: ${tabs()?.tabCount}" }
        return tabs()!!
    }

    /** Taps the view that takes the taps on the shown text [text]. */
    private fun tapText(activity: Activity, text: String) {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        var v: View? = found.first { it.isShown }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    private fun all(activity: FragmentActivity): List<Fragment> {
        fun walk(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { walk(it) }
        return activity.supportFragmentManager.fragments.flatMap { walk(it) }
    }
}
