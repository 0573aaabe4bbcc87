package com.alsarex.kontakt.answers

import androidx.fragment.app.FragmentActivity
import app.post.ui.PostFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.PostActivity
import com.alsarex.kontakt.model.Post
import com.google.android.material.bottomnavigation.BottomNavigationView
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    @Test
    fun theAnswersTabListsTheSeededNotifications() {
        val screen = AppStart.launchAndSignIn(servers)
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_answers

        // the seed's like of the account's post by two friends, named with the post's text
        assertTrue(AppDriver.waitUntil {
            "Anna Smirnova and Boris Ivanov liked your post My first post here." in AppDriver.visibleTexts(screen)
        })
    }

    @Test
    fun tappingAnAnswerOpensThePostItPointsTo() {
        val screen = AppStart.launchAndSignIn(servers)
        val page = AnswersScreens.openPage(screen, 0)
        val text = "Anna Smirnova and Boris Ivanov liked your post My first post here."
        assertTrue(AppDriver.waitUntil { text in AnswersScreens.texts(page.requireView()) })

        AnswersScreens.textView(page.requireView(), text)!!.performClick()
        val opened = AppStart.follow(screen) as FragmentActivity

        assertTrue(opened is PostActivity)
        val post = opened.supportFragmentManager.fragments.filterIsInstance<PostFragment>().single()
            .requireArguments().getParcelable<Post>(PostActivity.POST_TO_DISPLAY)!!
        assertEquals(100 to 1, post.owner_id to post.id)
    }
}
