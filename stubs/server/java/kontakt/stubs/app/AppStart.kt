// Starts the app under Robolectric as Android does (App from the manifest, then the launcher
// activity that the package manager names), follows each activity that the app starts, signs in
// on the sign-in page stand-in and returns the activity that the app lands on.
package kontakt.stubs.app

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.alsarex.kontakt.R
import com.alsarex.kontakt.services.UploadAvatarService
import com.alsarex.kontakt.services.UploadDocService
import com.alsarex.kontakt.services.UploadStoryService
import kontakt.stubs.server.StubServers
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

object AppStart {

    /** Launches the launcher activity (on [link] if given) and follows the app to the activity after sign-in. */
    fun launchAndSignIn(servers: StubServers, username: String = servers.username(),
                        password: String = servers.password(), link: Uri? = null, sharedText: String? = null): Activity {
        val login = follow(launch(link, sharedText))
        check(signIn(login, servers, username, password)) { "the server refused $username" }
        // as a user waits for the main screen to load: its start info, then the account's user
        // stored and the drawer's accounts built again from it
        return follow(login).also { AppDriver.waitUntil { servers.quietFor(300) } }
    }

    /** Taps sign-in on [login], accepts the terms and signs in on the page; false if refused. */
    fun signIn(login: Activity, servers: StubServers, username: String, password: String): Boolean {
        val button = login.findViewById<View>(R.id.sign_in_button) ?: error("no sign-in button on ${login.javaClass.name}")
        button.performClick()
        acceptTerms()
        return SignInPage.signIn(login, servers, username, password).also { AppDriver.waitUntil { true } }
    }

    /**
     * The launcher activity, started with the intent that the home screen sends, or given
     * [sharedText] as another app's share would; or the activity that Android resolves for a
     * view of [link], as a tap on the link in another app starts it.
     */
    fun launch(link: Uri? = null, sharedText: String? = null): Activity {
        val app = RuntimeEnvironment.getApplication()
        bindableServices.forEach { bindOnDemand(app, it) }
        if (link != null) return start(resolveView(link))
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity")
        if (sharedText != null) intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, sharedText)
        return start(intent)
    }

    /** The view intent of [link] from another app, aimed at the activity that the package manager picks for it. */
    private fun resolveView(link: Uri): Intent {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE)
        val activity = app.packageManager.queryIntentActivities(intent, 0).firstOrNull()?.activityInfo
            ?: error("no activity takes a view of $link")
        return intent.setClassName(activity.packageName, activity.name)
    }

    /** Starts the activity that [from] started, once it has started one (past the permission requests, which name no activity). */
    fun follow(from: Activity): Activity {
        AppDriver.waitUntil {
            while (shadowOf(from).peekNextStartedActivity()?.let { it.component == null } == true) shadowOf(from).nextStartedActivity
            shadowOf(from).peekNextStartedActivity() != null
        }
        val next = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.name} started nothing")
        return start(next).also { AppDriver.waitUntil { true } }
    }

    // The services that the app binds; Robolectric hands a bound connection no service of its own
    private val bindableServices = listOf(UploadAvatarService::class.java, UploadDocService::class.java,
        UploadStoryService::class.java)

    /** Creates [type] as Android would on a bind and hands its binder to whoever binds it. */
    private fun bindOnDemand(app: Application, type: Class<out Service>) {
        val intent = Intent(app, type)
        val binder = Robolectric.buildService(type, intent).also { services += it }.create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, type), binder)
    }

    // What this test started, newest last, so that closeAll() can end it
    private val activities = mutableListOf<ActivityController<Activity>>()
    private val services = mutableListOf<ServiceController<out Service>>()

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).also { activities += it }.setup().get()
    }

    /** Destroys the activities and services that this test started, newest first. */
    fun closeAll() {
        activities.asReversed().forEach { if (!it.get().isDestroyed) it.close() }
        services.asReversed().forEach { it.destroy() }
        activities.clear()
        services.clear()
    }

    private fun acceptTerms() {
        AppDriver.waitUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as? AlertDialog ?: return
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.waitUntil { true }
    }
}
