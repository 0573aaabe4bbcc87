/*
 * Reports app foreground and background moments to the delegate: onFirstResume fires on the first
 * activity resume after creation or after the UI was hidden, and onBackground fires on
 * TRIM_MEMORY_UI_HIDDEN. The flag can only reset if the instance receives both activity lifecycle
 * callbacks and component callbacks.
 */
package app.util

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import ui.callback.LifecycleDelegate

class AppLifecycleObserver(private val delegate: LifecycleDelegate) :
    Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Stops later resumes from repeating onFirstResume until the UI is hidden again.
     */
    private var resumeNotified = false

    override fun onActivityResumed(activity: Activity) {
        if (!resumeNotified) {
            resumeNotified = true
            delegate.onFirstResume()
        }
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onLowMemory() {}

    override fun onConfigurationChanged(newConfig: Configuration) {}

    override fun onTrimMemory(level: Int) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            resumeNotified = false
            delegate.onBackground()
        }
    }
}
