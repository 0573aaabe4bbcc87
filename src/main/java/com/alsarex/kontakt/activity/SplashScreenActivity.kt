/*
 * Acts as a launch screen. It applies a splash theme, starts app initialization in a coroutine,
 * and then on resume starts LoginActivity and finishes. Before the hand-off, buildLoginIntent
 * copies the incoming intent's action, data, MIME type and any shared text or image streams into
 * extras on the login intent.
 */
package com.alsarex.kontakt.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import app.data.InitializationManager
import com.alsarex.kontakt.LoginActivity
import com.alsarex.kontakt.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashScreenActivity : AppCompatActivity() {
    
    // Forwards the launch action, data and any shared text or images to the login screen
    private fun buildLoginIntent(): Intent {
        val action: String? = intent?.action
        val type: String? = intent?.type
        val data: Uri? = intent?.data

        return Intent(this, LoginActivity::class.java).apply {
            // No transition animation is played between the splash and login screens.
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

            if (!action.isNullOrEmpty()) {
                putExtra("action", action)
            }
            if (data != null) {
                putExtra("data", data)
            }
            if (type != null) {
                putExtra("type", type)
            }

            // For example, ACTION_SEND with "text/plain" forwards EXTRA_TEXT, and with "image/png"
            // it forwards one EXTRA_STREAM Uri. ACTION_SEND_MULTIPLE with "image/jpeg" forwards
            // the Uri list. Any other action or type forwards only action, data and type.
            if (action == Intent.ACTION_SEND && type != null) {
                if ("text/plain" == type) {
                    val text: String? = intent.getStringExtra(Intent.EXTRA_TEXT)
                    if (text != null) putExtra(Intent.EXTRA_TEXT, text)
                } else if (type.startsWith("image/")) {
                    // A stream that is missing or is not a Uri becomes null and is not forwarded.
                    val imageUri: Uri? = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                    if (imageUri != null) putExtra(Intent.EXTRA_STREAM, imageUri)
                }
            } else if (action == Intent.ACTION_SEND_MULTIPLE && type != null && type.startsWith("image/")) {
                val uris = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
                if (uris != null) putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            }
        }
    }

    private fun initializeApplication() {
        // This scope is created here and never cancelled by the activity, so the work is not tied
        // to its lifecycle. Nothing waits for it before the login screen is started.
        CoroutineScope(Dispatchers.Main).launch {
            InitializationManager.initialize(applicationContext)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash theme is set before super.onCreate so that it applies from the start of
        // creation.
        setTheme(R.style.SplashBlueTheme)
        super.onCreate(savedInstanceState)
        initializeApplication()
    }

    override fun onResume() {
        super.onResume()
        // The hand-off happens in onResume, not onCreate. finish() removes the splash screen, so
        // back from the login screen does not return to it.
        startActivity(buildLoginIntent())
        finish()
    }
}
