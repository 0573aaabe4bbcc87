/*
 * Parses an authentication JSON response into a string-keyed map on whatever thread invokes it,
 * saves any authentication token in APIManager and in scoped preferences, and replaces
 * APIManager.settings with the whole map. The caller hears back only through the main looper:
 * onSuccess after parsing, or a toast plus onError(null) if anything throws. Empty input makes
 * Gson return null, so containsKey throws and the error path runs.
 */
package api

import api.APIManager.ActionCallback
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import app.util.PrefsHelper
import com.alsarex.kontakt.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class AuthParser(private val json: String, private val context: Context, private val callback: ActionCallback?) : () -> Unit {
    override fun invoke() {
        try {
            val mapType = object : TypeToken<HashMap<String, Any>>() {}.type
            val result = Gson().fromJson<HashMap<String, Any>>(json, mapType)
            if (result.containsKey("authentication_token")) {
                // A non-string token makes this cast throw before any assignment, so serverToken
                // and settings stay unchanged and the error branch reports the failure.
                APIManager.serverToken = result["authentication_token"] as String
                PrefsHelper.putScopedString(context, "server_token", APIManager.serverToken)
            }
            APIManager.settings = result
            Handler(Looper.getMainLooper()).post { callback?.onSuccess() }
        } catch (t: Exception) {
            Log.e("APIManager", "authorizeCurrentUserWithCompletionBlock $t")
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, context.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                callback?.onError(null)
            }
        }
    }

}
