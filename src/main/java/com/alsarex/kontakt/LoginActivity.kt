/*
 * Entry activity that either hands off to MainActivity when a VK session already exists or shows
 * the login layout and LoginFragment. On each hand-off it copies the launch extras, including text
 * or images shared through ACTION_SEND or ACTION_SEND_MULTIPLE, into the MainActivity intent,
 * calls launchCallback and finishes. It registers App's token-expired handler when logged in and
 * removes it while the login screen is shown.
 */
package com.alsarex.kontakt

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import app.activity.PinLockActivity
import app.settings.LoginFragment
import com.vk.api.sdk.VK
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthCallback
import api.APIManager

class LoginActivity(): PinLockActivity() {

    /**
     * Called once per hand-off, with the application context and a null callback.
     */
    interface LoginListener {
        fun onLaunch(context: Context, callback: APIManager.ActionCallback?)
    }

    /**
     * APIManager is the default callback and is notified on every launch.
     */
    private var launchCallback: LoginListener? = APIManager
    /**
     * True between onResume and onPause.
     */
    private var resumed: Boolean = false

    /**
     * replace swaps out whatever is in R.id.container, so repeated onResume calls keep a single
     * LoginFragment.
     */
    private fun openMainFragment() {
        // Show the login fragment
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, LoginFragment())
                .commit()
    }

    /**
     * The action, type and data extras are removed after reading, so a later call with the same
     * intent forwards none of them; EXTRA_TEXT and EXTRA_STREAM stay in place.
     */
    private fun handleLaunchIntent() {
        // Intent related start
        var action: String? = null
        if (intent != null) {
            if (intent.hasExtra("action")) {
                action = intent.getStringExtra("action")
                intent.removeExtra("action")
            }
        }
        var type: String? = null
        if (intent != null) {
            if (intent.hasExtra("type")) {
                type = intent.getStringExtra("type")
                intent.removeExtra("type")
            }
        }
        var data: Uri? = null
        if (intent != null) {
            if (intent.hasExtra("data")) {
                // A data extra that is not a Uri becomes null and is not forwarded, but it is
                // still removed.
                data = intent.getParcelableExtra<Parcelable>("data") as? Uri
                intent.removeExtra("data")
            }
        }
        val mainActivityIntent = Intent(this, MainActivity::class.java)
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        // An empty action is not forwarded, while type and data are forwarded whenever present.
        if (action != null && action.isNotEmpty()) {
            mainActivityIntent.putExtra("action", action)
        }
        if (data != null) {
            mainActivityIntent.putExtra("data", data)
        }
        if (type != null) {
            mainActivityIntent.putExtra("type", type)
        }
        // Shared content is carried over only for ACTION_SEND with text/plain or an image type,
        // and for ACTION_SEND_MULTIPLE with an image type. ACTION_SEND with video/mp4, for
        // example, forwards only action, type and data.
        if (action != null && Intent.ACTION_SEND == action) {
            if (type != null) {
                if ("text/plain" == type) {
                    // Handle text being send
                    val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
                    if (sharedText != null) {
                        mainActivityIntent.putExtra(Intent.EXTRA_TEXT, sharedText)
                    }
                } else if (type!!.startsWith("image/")) {
                    val imageUri = intent
                            .getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                    if (imageUri != null) {
                        mainActivityIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
                    }
                }
            }
        } else if (action != null && Intent.ACTION_SEND_MULTIPLE == action) {
            if (type != null && type!!.startsWith("image/")) {
                val imageUris = intent
                        .getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
                if (imageUris != null) {
                    mainActivityIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                            imageUris)
                }
            }
        }
        // MainActivity is started before the callback runs and before this activity finishes.
        startActivity(mainActivityIntent)
        launchCallback?.onLaunch(applicationContext, null)
        finish()
    }

    /**
     * Removing before adding keeps a single registration of the handler, however many times this
     * runs.
     */
    fun onLoggedIn() {
        val application = application as? App
        application?.let {
                              VK.removeTokenExpiredHandler(it.tokenExpiredHandler)
                              VK.addTokenExpiredHandler(it.tokenExpiredHandler)
                          }
        handleLaunchIntent()
    }

    /**
     * Only results the VK SDK does not handle reach the superclass. A failed login is ignored, and
     * the login screen stays.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = object : VKAuthCallback {
            override fun onLogin(token: VKAccessToken) {
                onLoggedIn()
            }

            override fun onLoginFailed(errorCode: Int) {}
        }
        if (!VK.onActivityResult(requestCode, resultCode, data, callback)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * A logged-in user skips the layout entirely.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (VK.isLoggedIn()) {
            onLoggedIn()
        } else {
            // Set content view
            setContentView(R.layout.activity_login)
        }
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    /**
     * When logged out, App's token-expired handler is removed, so no redirect fires while the
     * login screen is shown.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        // Continue if already logged in, otherwise show the login fragment
        if (VK.isLoggedIn()) {
            onLoggedIn()
        } else {
            val application = application as? App
            application?.let {
                                  VK.removeTokenExpiredHandler(it.tokenExpiredHandler)
                              }
            openMainFragment()
        }
    }
}
