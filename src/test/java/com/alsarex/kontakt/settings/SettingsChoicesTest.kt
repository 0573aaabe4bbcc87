package com.alsarex.kontakt.settings

import android.view.ContextThemeWrapper
import androidx.appcompat.widget.SwitchCompat
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.SettingsActivity
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.open
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.openSettings
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.row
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

/** Choices on the settings screens, kept and applied. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SettingsChoicesTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @Test
    fun theNightThemeRestartsTheScreenInTheDarkTheme() {
        val theme = open(openSettings(AppStart.launchAndSignIn(servers)), "Theme")
        val restarted = open(theme, "Night")
        assertEquals(SettingsActivity::class.java, restarted.javaClass)
        val themeResId = ContextThemeWrapper::class.java.getDeclaredMethod("getThemeResId").invoke(restarted)
        assertEquals(R.style.KontactDarkTheme, themeResId)
    }

    @Test
    fun offlineModeOnShowsTheIncognitoOptionsAndIsKept() {
        val settings = openSettings(AppStart.launchAndSignIn(servers))
        val offline = open(settings, "Offline mode")
        row(offline, "Offline mode").performClick()
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(offline).containsAll(listOf("Offline mode warning", "Hide online status")) })

        val again = open(settings, "Offline mode")
        assertTrue((row(again, "Offline mode") as android.view.ViewGroup).findViewById<SwitchCompat>(R.id.switch_button).isChecked)
    }
}
