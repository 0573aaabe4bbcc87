// Stand-in for the social network's sign-in page, which VK.login opens (the SDK's
// VKWebViewAuthActivity loads the OAuth page in a WebView; nothing can load it here). It takes the
// request that LoginActivity started, asks the stub API server for a token with the given
// credentials, and hands the answer back to LoginActivity as the page would: through
// onActivityResult, so VK.onActivityResult reaches VKAuthCallback.onLogin, or onLoginFailed.
package kontakt.stubs.app

import android.app.Activity
import android.content.Intent
import com.google.gson.JsonParser
import kontakt.stubs.server.StubServers
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection

object SignInPage {
    private const val PAGE = "com.vk.api.sdk.ui.VKWebViewAuthActivity"

    /** Signs in on the page that [activity] opened; returns whether the server issued a token. */
    fun signIn(activity: Activity, servers: StubServers, username: String, password: String): Boolean {
        val request = shadowOf(activity).nextStartedActivityForResult
            ?: error("no sign-in page was opened")
        check(request.intent.component?.className == PAGE) { "opened ${request.intent.component}, not the sign-in page" }
        // the page is answered here: it leaves the started activities too, so that no later follow() lands on it
        if (shadowOf(activity).peekNextStartedActivity() === request.intent) shadowOf(activity).nextStartedActivity

        val answer = requestToken(servers, username, password)
        val result = Intent()
        val token = answer.get("access_token")?.asString
        return if (token != null) {
            result.putExtra("extra-token-data",
                "access_token=$token&user_id=${answer.get("user_id").asInt}&expires_in=0")
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
            true
        } else {
            result.putExtra("extra-token-data", "error=${answer.get("error")?.asString ?: "access_denied"}")
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
            false
        }
    }

    private fun requestToken(servers: StubServers, username: String, password: String) =
        (URL("https://${servers.apiHost()}/oauth/token?username=${enc(username)}&password=${enc(password)}")
            .openConnection() as HttpsURLConnection).run {
            sslSocketFactory = StubServers.clientSslContext().socketFactory
            val stream = if (responseCode == HttpURLConnection.HTTP_OK) inputStream else errorStream
            stream.bufferedReader().use { JsonParser.parseString(it.readText()).asJsonObject }
        }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
