package com.alsarex.kontakt.people

import android.view.View
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.SearchActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog

/** People search from the news tab's search, with its filter dialog. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PeopleSearchTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun findsPeopleAndNarrowsThemBySexInTheFilter() {
        val screen = AppStart.launchAndSignIn(servers)
        shadowOf(screen).clickMenuItem(R.id.action_global_search)
        val search = AppStart.follow(screen)
        assertEquals(SearchActivity::class.java, search.javaClass)
        search.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        // the people page's own rows (the pager keeps its neighbours laid out beside it)
        val people = { PeopleScreens.texts((search.findViewById<ViewPager>(R.id.viewpager).adapter as FragmentPagerAdapter).getItem(1).requireView()) }
        assertTrue(AppDriver.waitUntil { "Boris Ivanov" in people() })
        assertFalse("Ivan Petrov" in people())
        // the tab's selection and its first showing each load the page; the later answer must not land after the filtered one
        AppDriver.waitUntil { servers.quietFor(500) }

        shadowOf(search).clickMenuItem(R.id.action_filter)
        assertTrue(AppDriver.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.buttonFemale) != null })
        val filter = ShadowDialog.getLatestDialog()
        PeopleScreens.tap(filter.window!!.decorView, "Female")
        PeopleScreens.tap(filter.window!!.decorView, "OK")
        assertTrue(AppDriver.waitUntil { "Boris Ivanov" !in people() && people().containsAll(listOf("Anna Smirnova", "Chloe Martin")) })
    }
}
