/*
 * Reports the outcome of a share request as a toast: a fixed success string, ignoring the returned
 * integer, or the exception text on failure. Either toast is skipped when the fragment has no
 * context.
 */
package app.settings

import android.widget.Toast
import com.alsarex.kontakt.R
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class SharedPostCallback(private val fragment: SettingsFragment) : VKApiCallback<Int> {

    override fun success(result: Int) {
        if (fragment.context != null) {
            Toast.makeText(fragment.context, R.string.settings_shared_success, Toast.LENGTH_SHORT).show()
        }
    }

    override fun fail(error: VKApiExecutionException) {
        fragment.context?.let { Toast.makeText(it, error.toString(), Toast.LENGTH_SHORT).show() }
    }

}
