/*
 * Drives the theme, offline mode, traffic saving, cache and language pages and checks each choice
 * where it takes effect. That may be the restarted screen's theme, the news feed after a relaunch,
 * the window's bar colours or the stub server's user record. It may also be scheduled alarms,
 * stored Realm rows or saved preferences. relaunch() starts the app again from the launcher, and
 * postText() finds a known seeded post in the result, so a setting is judged by how a fresh start
 * shows it. Because some choices sit in caches that outlive a test, forgetCachedSettings resets
 * them after each one, alongside stopApp.
 */
package com.alsarex.kontakt.settings

import android.app.Activity
import android.app.AlarmManager
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.data.ColorSettings
import app.data.LanguageManager
import app.data.UnreadCounters
import app.kontakt.extensions.getToolbarColor
import app.kontakt.extensions.isAutoPlayGifs
import app.kontakt.extensions.isBlurredPhotosEnabled
import app.util.ColorPalette
import com.alsarex.kontakt.MainActivity
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.SettingsActivity
import com.alsarex.kontakt.database.ConversationStorage
import com.alsarex.kontakt.receivers.ConstantOnlineReceiver
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.open
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.openSettings
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.row
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Choices on the settings screens, kept and applied. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SettingsChoicesTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun theNightThemeRestartsTheScreenInTheDarkTheme() {
        val theme = open(openSettings(AppStart.launchAndSignIn(servers)), "Theme")
        val restarted = open(theme, "Night")
        assertEquals(SettingsActivity::class.java, restarted.javaClass)
        // getThemeResId is not public, so it is read by reflection on the restarted activity.
        val themeResId = ContextThemeWrapper::class.java.getDeclaredMethod("getThemeResId").invoke(restarted)
        assertEquals(R.style.KontactDarkTheme, themeResId)
    }

    @Test
    fun offlineModeOnShowsTheIncognitoOptionsAndIsKept() {
        val settings = openSettings(AppStart.launchAndSignIn(servers))
        val offline = open(settings, "Offline mode")
        row(offline, "Offline mode").performClick()
        // the options stand below the fold on a small screen: the list scrolls down to each
        assertTrue(AppDriver.waitUntil { listOf("Offline mode warning", "Hide online status").all { runCatching { row(offline, it) }.isSuccess } })

        val again = open(settings, "Offline mode")
        // Opening the page again from settings must show the switch still on.
        assertTrue((row(again, "Offline mode") as android.view.ViewGroup).findViewById<SwitchCompat>(R.id.switch_button).isChecked)
    }

    @Test
    fun theTextSizeChosenIsTheSizeOfThePostsText() {
        val theme = open(openSettings(AppStart.launchAndSignIn(servers)), "Theme")
        // Progress 8 is the position whose label reads Text size: 18; a post in the relaunched
        // feed must then measure 18 sp converted to pixels, within 0.01.
        theme.findViewById<SeekBar>(R.id.text_size_seekbar).progress = 8
        AppDriver.waitUntil { true }
        assertTrue(AppDriver.visibleTexts(theme).contains("Text size: 18"))

        val post = postText(relaunch())
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18f, post.resources.displayMetrics), post.textSize, 0.01f)
    }

    @Test
    fun theMainColourPickedColoursThePostsLinksUntilColouredLinksAreOff() {
        val theme = open(openSettings(AppStart.launchAndSignIn(servers)), "Theme")
        val list = theme.findViewById<RecyclerView>(R.id.recyclerView)
        var swatches: ViewGroup? = null
        // Positions are scrolled one at a time until main_colors_layout can be found; the loop
        // stops at the first find, and the !! below fails the test when none is found.
        for (i in 0 until list.adapter!!.itemCount) {
            if (swatches != null) break
            list.scrollToPosition(i)
            AppDriver.waitUntil { true }
            swatches = theme.findViewById(R.id.main_colors_layout)
        }
        swatches!!
        // The last swatch is compared with the last colour of the palette, so the swatches and the
        // palette must keep the same order.
        val swatch = swatches.getChildAt(swatches.childCount - 1)
        val picked = ContextCompat.getColor(theme, ColorPalette.getPalette(theme).last())
        assertEquals("the swatch shows the colour it picks", picked, (swatch.background as GradientDrawable).color!!.defaultColor)
        swatch.performClick()
        AppDriver.waitUntil { true }
        assertEquals(picked, postText(relaunch()).linkTextColors.defaultColor)

        val again = open(openSettings(relaunch()), "Theme")
        row(again, "Colored links").performClick()
        AppDriver.waitUntil { true }
        // Once Colored links is switched, the link colour must differ from the picked one; which
        // colour it takes is not checked.
        assertNotEquals(picked, postText(relaunch()).linkTextColors.defaultColor)
    }

    @Test
    fun theSystemBarsFollowTheNavigationBarAndTranslucentSwitches() {
        val theme = open(openSettings(AppStart.launchAndSignIn(servers)), "Theme")
        val toolbar = theme.getToolbarColor()
        // At first the navigation bar is black; the switch must give it the toolbar's colour. The
        // status bar likewise takes exactly the toolbar colour only after its switch.
        assertEquals(ContextCompat.getColor(theme, R.color.black), theme.window.navigationBarColor)
        row(theme, "Coloured navigation bar").performClick()
        assertEquals(toolbar, theme.window.navigationBarColor)

        // a translucent status bar takes a darker shade of the toolbar's colour
        assertNotEquals(toolbar, theme.window.statusBarColor)
        row(theme, "Translucent status bar").performClick()
        assertEquals(toolbar, theme.window.statusBarColor)
    }

    @Test
    fun alwaysOnlineTellsTheServerAndOfflineModeEndsIt() {
        // The server's record of the signed-in user is set offline first, so a 1 read later can
        // only come from the app; the same object is then read under the data lock.
        val me = synchronized(servers.apiData()) { servers.apiData().users[servers.apiData().me.toLong()]!!.also { it.addProperty("online", 0) } }
        val offline = open(openSettings(AppStart.launchAndSignIn(servers)), "Offline mode")
        row(offline, "Always online").performClick()
        assertTrue(AppDriver.waitUntil { synchronized(servers.apiData()) { me.get("online").asInt == 1 } })
        val alarms = shadowOf(offline.getSystemService(AlarmManager::class.java))
        // The next scheduled alarm must be the one that fires ConstantOnlineReceiver; the !! fails
        // the test when no alarm is scheduled.
        assertEquals(ConstantOnlineReceiver::class.java.name, shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent.component!!.className)

        // offline mode and always online exclude each other: the next call to stay online is cancelled
        row(offline, "Offline mode").performClick()
        AppDriver.waitUntil { true }
        // No alarm may be left, and the always online switch must read off.
        assertEquals(null, alarms.nextScheduledAlarm)
        assertFalse((row(offline, "Always online") as ViewGroup).findViewById<SwitchCompat>(R.id.switch_button).isChecked)
    }

    @Test
    fun gifAutoplayAndBlurredPhotosTurnedOffAreKeptAndRead() {
        val settings = openSettings(AppStart.launchAndSignIn(servers))
        val eco = open(settings, "Save traffic")
        row(eco, "Play GIFs automatically").performClick()
        row(eco, "Blurred photos").performClick()
        AppDriver.waitUntil { true }

        val again = open(settings, "Save traffic")
        for (title in listOf("Play GIFs automatically", "Blurred photos"))
            assertFalse(title, (row(again, title) as ViewGroup).findViewById<SwitchCompat>(R.id.switch_button).isChecked)
        // Besides the switches, the values read back through isAutoPlayGifs and
        // isBlurredPhotosEnabled must also be false.
        assertFalse(again.isAutoPlayGifs())
        assertFalse(again.isBlurredPhotosEnabled())
    }

    @Test
    fun clearingTheCacheDropsTheStoredConversations() {
        val screen = AppStart.launchAndSignIn(servers)
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_messages
        // Opening the messages tab must store conversations for the current user before the cache
        // is cleared, so the later zero means something was dropped.
        assertTrue(AppDriver.waitUntil { storedConversations() > 0 })

        row(openSettings(screen), "Clear cache").performClick()
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "Cache cleared" })
        assertEquals(0, storedConversations())
    }

    @Test
    fun theLanguageChosenIsKeptForTheNextStart() {
        val language = open(openSettings(AppStart.launchAndSignIn(servers)), "Language")
        row(language, "Russian").performClick()
        AppDriver.waitUntil { true }
        val dialog = ShadowDialog.getLatestDialog()
        // Choosing a language shows this message; the dialog is dismissed so the check marks on
        // the page can be read.
        assertEquals("Restart the app to apply the change.", dialog.findViewById<TextView>(android.R.id.message).text.toString())
        dialog.dismiss()
        assertTrue(row(language, "Russian").findViewById<View>(R.id.check).isShown)
        assertFalse(row(language, "English").findViewById<View>(R.id.check).isShown)
        // The saved choice is index 1.
        assertEquals(1, LanguageManager.getSelectedIndex())
    }

    /** Sign-out puts these caches of the settings back; a test that changed them does the same. */
    @After
    fun forgetCachedSettings() {
        // Runs after each test, so the next one starts from default counters and colours.
        UnreadCounters.resetAll()
        ColorSettings.resetDefaults()
    }

    /**
     * Counts rows for the user the app is signed in as, through a Realm instance that use closes.
     */
    private fun storedConversations() = Realm.getDefaultInstance().use {
        it.where(ConversationStorage::class.java).equalTo("myId", APIManager.getUserId()).findAll().size
    }

    /** The app started again from its launcher, on its main screen. */
    private fun relaunch(): Activity {
        // The launch may pass through other screens first; each is followed until a MainActivity
        // is reached.
        var screen = AppStart.launch()
        while (screen !is MainActivity) screen = AppStart.follow(screen)
        return screen
    }

    /** The text of the first seeded post in the news feed of [screen]. */
    private fun postText(screen: Activity): TextView {
        var found: TextView? = null
        fun walk(v: View) {
            // Matched by exact text; once found is set, later matches are skipped.
            if (found == null && v is TextView && v.text.toString() == "The central bridge reopens on Monday.") found = v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Polls for up to 20 seconds, walking the whole tree again on each try.
        AppDriver.waitUntil(20_000) { walk(screen.window.decorView); found != null }
        // On failure, the message lists every visible text of the screen.
        return found ?: error("no post in " + AppDriver.visibleTexts(screen))
    }
}
