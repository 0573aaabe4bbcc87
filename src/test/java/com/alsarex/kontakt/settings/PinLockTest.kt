/*
 * Sets a PIN from the security settings, then checks that the app asks for it after being left and
 * entered again, and that switching it off stops this. enter() finds the first EditText in a
 * screen's view tree, types the code and sends the Done action. The setup screen gets the same
 * code twice and finishes only after the second. A lock screen shown on return is picked up
 * through AppStart.follow, and whether it is finishing tells an accepted code from a refused one.
 */
package com.alsarex.kontakt.settings

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.alsarex.kontakt.activity.KPinActivity
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.leaveAndReturn
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.open
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.openSettings
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.row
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

/** The PIN lock: set from the security settings, asked for on return to the app, removed. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PinLockTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    private fun enter(lock: Activity, pin: String) {
        // Depth-first: the view itself if it is an EditText, else the first match among its
        // children in order, else null.
        fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The !! fails the test at once when the screen has no text field.
        val field = find(lock.window.decorView)!!
        field.setText(pin)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The result is not checked; the call is there only for the wait.
        AppDriver.waitUntil { true }
    }

    @Test
    fun aPinSetIsAskedForOnReturnAndAWrongOneRefused() {
        val security = open(open(openSettings(AppStart.launchAndSignIn(servers)), "Security"), "PIN")
        val setup = open(security, "Sign in with PIN code")
        assertEquals(KPinActivity::class.java, setup.javaClass)
        enter(setup, "2468")
        enter(setup, "2468")
        // Only after the repeated code does the setup screen finish, and the security page then
        // offers Change PIN code.
        assertTrue(setup.isFinishing)
        assertTrue(AppDriver.waitUntil { "Change PIN code" in AppDriver.visibleTexts(security) })

        leaveAndReturn(security)
        val lock = AppStart.follow(security)
        assertEquals(KPinActivity::class.java, lock.javaClass)
        // A wrong code leaves the lock screen open; only the code that was set finishes it.
        enter(lock, "1111")
        assertFalse(lock.isFinishing)
        enter(lock, "2468")
        assertTrue(lock.isFinishing)
    }

    @Test
    fun thePinSwitchedOffIsRemovedAndNoLongerAskedFor() {
        val security = open(open(openSettings(AppStart.launchAndSignIn(servers)), "Security"), "PIN")
        val setup = open(security, "Sign in with PIN code")
        enter(setup, "1357")
        enter(setup, "1357")
        assertTrue(AppDriver.waitUntil { "Change PIN code" in AppDriver.visibleTexts(security) })

        // A second click on the same row switches the PIN off, and Change PIN code must then
        // disappear.
        row(security, "Sign in with PIN code").performClick()
        assertTrue(AppDriver.waitUntil { "Change PIN code" !in AppDriver.visibleTexts(security) })
        // Cleared before leaving, so an empty queue afterwards shows that no lock screen was
        // started on return.
        shadowOf(security).clearNextStartedActivities()
        leaveAndReturn(security)
        assertEquals(null, shadowOf(security).peekNextStartedActivity())
    }
}
