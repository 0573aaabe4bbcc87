package incognito

import android.content.Context
import listeners.IncognitoLoadListener

/**
 * In incognito mode the list is loaded from the server once per resume; later loads read the
 * cache.
 */
object IncognitoManager {

    fun checkLoading(context: Context?, loadedFromServer: Boolean, listener: IncognitoLoadListener) {
        if (context == null || loadedFromServer) {
            listener.onCache()
        } else {
            listener.onServer()
        }
    }
}
