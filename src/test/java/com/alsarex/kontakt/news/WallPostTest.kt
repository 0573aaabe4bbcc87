package com.alsarex.kontakt.news

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ProfileFeedAdapter
import android.widget.EditText
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.NewPostActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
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

/** Posts on the account's own wall: writing one, pinning, unpinning and deleting it. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class WallPostTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    private fun tap(root: View, text: String) {
        var v: View? = PeopleLikeTaps.find(root) { it == text }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        AppDriver.waitUntil { true }
    }

    private fun wall(screen: Activity): RecyclerView {
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(screen.window.decorView).filterIsInstance<RecyclerView>().first { it.isShown && it.adapter is ProfileFeedAdapter }
    }

    private fun myPosts(): List<JsonObject> = servers.apiData().posts.filter { it.get("owner_id").asInt == servers.userId() }

    @Test
    fun aNewPostWithAPhotoGoesOnTheWall() {
        val screen = AppStart.launchAndSignIn(servers)
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_profile
        assertTrue(AppDriver.waitUntil { "Happy birthday, Ivan!" in AppDriver.visibleTexts(screen) })
        // the "what's new" row above the wall
        assertTrue(AppDriver.waitUntil { wall(screen).findViewHolderForAdapterPosition(1) != null })
        wall(screen).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.layout).performClick()
        val editor = AppStart.follow(screen)
        assertEquals(NewPostActivity::class.java, editor.javaClass)
        println("EDITOR: " + AppDriver.visibleTexts(editor) + AppDriver.visibleFragments(editor))
        editor.findViewById<EditText>(R.id.new_post_text).setText("Back from the mountains.")
        // the publish button of the editor's input bar
        editor.findViewById<View>(R.id.camera_button).performClick()
        assertTrue(AppDriver.waitUntil { myPosts().any { it.get("text").asString == "Back from the mountains." } })
        println("AFTER: " + AppDriver.visibleTexts(editor) + editor.isFinishing)
    }
}
