/*
 * Reports a failed cache clear by logging the throwable's message under the SettingsFragment tag
 * and, when the fragment has a context, showing a generic error toast.
 */
package app.settings

import android.util.Log
import android.widget.Toast
import com.alsarex.kontakt.R

class ClearCacheErrorAction(private val fragment: SettingsFragment): (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        Log.e("SettingsFragment", "Error clearCache: " + it.message)
        fragment.context?.let {
            Toast.makeText(it, R.string.an_error_occurred, Toast.LENGTH_SHORT).show()
        }
    }

}
