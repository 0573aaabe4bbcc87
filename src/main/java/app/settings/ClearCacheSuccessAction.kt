/*
 * Reports a finished cache clear with an info log and, if the fragment still has a context, a
 * toast saying the cache was cleared.
 */
package app.settings

import android.util.Log
import android.widget.Toast
import com.alsarex.kontakt.R

class ClearCacheSuccessAction(private val fragment: SettingsFragment): () -> Unit {

    override fun invoke() {
        Log.i("SettingsFragment", "Success clearCache")
        fragment.context?.let {
            Toast.makeText(it, R.string.settings_cleared_cache, Toast.LENGTH_SHORT).show()
        }
    }

}
