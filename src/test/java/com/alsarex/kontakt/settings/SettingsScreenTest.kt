/*
 * Opens the settings screen of a signed-in app and follows it into its sections. It checks the
 * security page, the sessions list, the start tab, sign-out, the about page and the password
 * change against the app's screens, Realm storage or the stub servers. Its companion holds the
 * helpers the other settings tests import. openSettings taps the drawer header's icon, open clicks
 * a row by text and follows the activity it starts, row finds that clickable view, and
 * leaveAndReturn runs the lifecycle of leaving and coming back. Both open and openSettings depend
 * on AppStart.follow to pick up the activity their click started.
 */
package com.alsarex.kontakt.settings

import android.app.Activity
import android.content.ComponentCallbacks2
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.alsarex.kontakt.LoginActivity
import com.alsarex.kontakt.MainActivity
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.PrivacyPolicyActivity
import com.alsarex.kontakt.activity.SessionsActivity
import com.alsarex.kontakt.activity.SettingsActivity
import com.alsarex.kontakt.database.ConversationStorage
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The settings screen, from the drawer's settings icon, and the sections it opens. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SettingsScreenTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun theListOpensItsSections() {
        val settings = openSettings(AppStart.launchAndSignIn(servers))
        // The settings activity must show exactly one fragment, the settings list.
        assertEquals(listOf("app.settings.SettingsFragment"), AppDriver.visibleFragments(settings))
        assertTrue(AppDriver.visibleTexts(settings).containsAll(listOf("Accounts", "Sessions", "Privacy", "Security", "Theme", "Language")))

        val security = open(settings, "Security")
        assertEquals(SettingsActivity::class.java, security.javaClass)
        assertTrue(AppDriver.visibleTexts(security).containsAll(listOf("Change password", "PIN")))
        // Sessions opens its own activity, while Security stays a SettingsActivity.
        assertEquals(SessionsActivity::class.java, open(settings, "Sessions").javaClass)
    }

    @Test
    fun theChosenStartTabIsTheTabTheAppOpensOn() {
        val settings = openSettings(AppStart.launchAndSignIn(servers))
        val chooser = open(open(settings, "Interface"), "Start tab")
        row(chooser, "Messages").performClick()
        AppDriver.waitUntil { true }

        // the app started again lands on the messages tab
        var screen = AppStart.launch()
        // Screens on the way are followed until a MainActivity is reached.
        while (screen !is MainActivity) screen = AppStart.follow(screen)
        assertEquals(R.id.navigation_messages, screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
    }

    @Test
    fun theSessionsListShowsTheAppLeftAndEnteredAgain() {
        val screen = AppStart.launchAndSignIn(servers)
        leaveAndReturn(screen)
        // The condition never holds, so this wait can only end by running out its 1000 ms, giving
        // the app that time before the sessions are read.
        AppDriver.waitUntil(1000) { false }

        val sessions = open(openSettings(screen), "Sessions")
        val texts = AppDriver.visibleTexts(sessions)
        // Both a sign-in and an exit entry must be listed; on failure the message shows every
        // visible text.
        assertTrue(texts.toString(), texts.any { it.startsWith("Sign in: ") } && texts.any { it.startsWith("Exit: ") })
    }

    @Test
    fun signingOutGoesBackToTheLoginScreenAndDropsTheAccountsStore() {
        val main = AppStart.launchAndSignIn(servers)
        // Counts conversations stored for user id 100.
        fun conversations() = Realm.getDefaultInstance().use { it.where(ConversationStorage::class.java).equalTo("myId", 100).findAll().size }
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_messages
        assertTrue(AppDriver.waitUntil { conversations() > 0 })
        val login = open(openSettings(main), "Exit")
        assertEquals(LoginActivity::class.java, login.javaClass)
        assertTrue(login.findViewById<View>(R.id.sign_in_button) != null)
        // After signing out, no conversations for that user may be left.
        assertEquals(0, conversations())
    }

    @Test
    fun theAboutPageOpensThePrivacyPolicy() {
        val about = open(openSettings(AppStart.launchAndSignIn(servers)), "About")
        val policy = open(about, "Privacy Policy")
        assertEquals(PrivacyPolicyActivity::class.java, policy.javaClass)
        val page = policy.findViewById<WebView>(R.id.webview)
        // Waits up to 30 seconds for the web view to be given HTML containing the policy heading
        // through loadData.
        assertTrue(AppDriver.waitUntil(30_000) { shadowOf(page).lastLoadData?.data?.contains("<h3>Privacy Policy</h3>") == true })
    }

    @Test
    fun aPasswordChangeNeedsTheOldPasswordAndIsKept() {
        val security = open(openSettings(AppStart.launchAndSignIn(servers)), "Security")
        // The server's password is read before and after each attempt, so a refused change is seen
        // to leave it as it was.
        val old = servers.password()
        fun change(from: String, to: String) {
            row(security, "Change password").performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.input_old_dialog)!!.setText(from)
            dialog.findViewById<EditText>(R.id.input_new_dialog)!!.setText(to)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }

        // Prefixing the real password makes an old password that cannot match, so the server must
        // refuse the change.
        change("not-$old", "secret-2")
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast()?.contains("wrong old password") == true })
        assertEquals(old, servers.password())

        change(old, "secret-2")
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "Password changed" })
        assertEquals("secret-2", servers.password())
    }

    companion object {
        /** The drawer header's settings icon on the main screen. */
        fun openSettings(screen: Activity): Activity {
            val icon = screen.findViewById<ImageView>(R.id.settings)
            // the drawer header's settings icon shows, as the user finds it
            assertTrue(icon.drawable != null && icon.width > 0)
            icon.performClick()
            return AppStart.follow(screen)
        }

        /** The user leaves the app and comes back to [screen]. */
        fun leaveAndReturn(screen: Activity) {
            val instrumentation = InstrumentationRegistry.getInstrumentation()
            // All six calls run together on the main thread in the order of going to the
            // background and back: pause, stop, the UI-hidden trim signal to the application, then
            // restart, start and resume.
            instrumentation.runOnMainSync {
                instrumentation.callActivityOnPause(screen)
                instrumentation.callActivityOnStop(screen)
                RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
                instrumentation.callActivityOnRestart(screen)
                instrumentation.callActivityOnStart(screen)
                instrumentation.callActivityOnResume(screen)
            }
            // The result is not checked; the call is there only for the wait.
            AppDriver.waitUntil { true }
        }

        /** Clicks the row whose text is [text] and follows the activity it starts. */
        fun open(from: Activity, text: String): Activity {
            row(from, text).performClick()
            return AppStart.follow(from)
        }

        /** The clickable view holding the text [text], scrolling the settings list down to it. */
        fun row(activity: Activity, text: String): View {
            var found: View? = null
            fun clickable(v: View): View? {
                var p: View? = v
                // Climbs from the text view to the nearest view with a click listener, so a title
                // inside a row yields the row itself; it gives null if no view up to the root has
                // one.
                while (p != null && !p.hasOnClickListeners()) p = p.parent as? View
                return p
            }
            fun walk(v: View) {
                // Only the first clickable match is kept; a matching text with no clickable
                // ancestor leaves found null, and the search goes on.
                if (found == null && v is TextView && v.text.toString() == text) found = clickable(v)
                if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(activity.window.decorView)
            val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
            var position = 0
            // When the text is not on screen and the activity has this list, it is scrolled one
            // position at a time and the whole tree is searched again after each, stopping at the
            // adapter's end; activities without the list skip this.
            while (found == null && list != null && position < (list.adapter?.itemCount ?: 0)) {
                list.scrollToPosition(position++)
                AppDriver.waitUntil { true }
                walk(activity.window.decorView)
            }
            // On failure, the message lists every visible text of the activity.
            return found ?: error("no clickable \"$text\" in " + AppDriver.visibleTexts(activity))
        }
    }
}
