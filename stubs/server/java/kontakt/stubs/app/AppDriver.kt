// Drives the app under Robolectric as a user would, against the stub servers: starts the servers
// and points the app at them (the kontakt.api.host and kontakt.backend settings), lets the main
// looper run while the app waits on the network, and reads what the screen shows.
package kontakt.stubs.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.data.AccountCountersCache
import app.data.InitializationManager
import app.data.NotificationHelper
import app.data.StoryCache
import com.alsarex.kontakt.utils.KList
import kontakt.stubs.server.StubServers
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

object AppDriver {

    private var servers: StubServers? = null

    /**
     * Starts both servers once in this JVM and points the app at them; each later call puts them
     * back to the seed's data. Call before the app reads its settings. The ports stay, since the
     * app keeps its API address in static state from one test to the next.
     */
    fun startServers(): StubServers {
        servers?.let {
            // The last test's app may still have calls on the way. Sent once this test's app has
            // started, they carry no token, and the "token expired" answer would send this test's
            // app to the sign-in screen; they end here, and what they started is dropped.
            it.awaitQuiet(300, 10_000)
            waitUntil { true }
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
            // Each test's app starts as in a new process, where the counters' cache is empty: kept
            // from the last test, it would stop MainActivity from loading the start info again.
            AccountCountersCache.clear()
            // nor are the ad SDKs started: kept, the flag would stop the splash from starting them.
            InitializationManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
            // nor has it notified any message: kept, the messages notified in the last test would
            // pass for this one's, whose ids come again
            NotificationHelper.clearCaches()
            // nor holds it the last test's stories: kept, the stories page would show them (an
            // uploaded story among them) until the feed's own arrive
            StoryCache.setStories(KList())
            it.reset()
            return it
        }
        StubServers.trustStubCertificate()
        val servers = StubServers.start()
        System.setProperty("kontakt.api.host", servers.apiHost())
        System.setProperty("kontakt.backend", servers.backendBase())
        this.servers = servers
        return servers
    }

    /**
     * Ends what a test started, as closing the app's task would: lets the calls still on their way
     * reach the servers while the account is signed in, then destroys the activities and services
     * that AppStart started, so that none of their work runs on into the next test. Each test
     * class calls it in @After.
     */
    fun stopApp() {
        servers?.let { s -> waitUntil { s.quietFor(300) } }
        AppStart.closeAll()
        waitUntil { true }
    }

    /** Runs the main looper until [done] holds, letting background calls to the servers finish. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // the servers' lists that [done] reads may change under it while a call is answered:
            // it reads them again
            if (try { done() } catch (e: ConcurrentModificationException) { false }) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    fun visibleTexts(activity: Activity): List<String> {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && !v.text.isNullOrBlank()) texts += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }

    fun visibleFragments(activity: Activity): List<String> =
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments
            ?.filter { it.isVisible }?.map { it.javaClass.name } ?: emptyList()

    /** Draws the activity's window into [file] as a PNG. */
    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
