/*
 * Contract for launching from a Context, optionally as a new task.
 */
package app.launch

import android.content.Context

interface ContextLauncher {
    fun launch(context: Context, newTask: Boolean, callback: IntentCallback?)
}
