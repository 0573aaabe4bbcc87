// Starts the app under Robolectric as Android does (App from the manifest, then the launcher
// activity that the package manager names), follows each activity that the app starts, signs in
// on the sign-in page stand-in and returns the activity that the app lands on.
package kontakt.stubs.app

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.alsarex.kontakt.R
import kontakt.stubs.server.StubServers
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

object AppStart {

    /** Launches the launcher activity and follows the app to the activity after sign-in. */
    fun launchAndSignIn(servers: StubServers, username: String = servers.username(),
                        password: String = servers.password()): Activity {
        val login = follow(launch())
        val signIn = login.findViewById<View>(R.id.sign_in_button) ?: error("no sign-in button on ${login.javaClass.name}")
        signIn.performClick()
        acceptTerms()
        check(SignInPage.signIn(login, servers, username, password)) { "the server refused $username" }
        return follow(login)
    }

    /** The launcher activity, started with the intent that the home screen sends. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity")
        return start(intent)
    }

    /** Starts the activity that [from] started, once it has started one. */
    fun follow(from: Activity): Activity {
        AppDriver.waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        val next = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.name} started nothing")
        return start(next).also { AppDriver.waitUntil { true } }
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun acceptTerms() {
        AppDriver.waitUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as? AlertDialog ?: return
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.waitUntil { true }
    }
}
