/*
 * Shows an AboutChatFragment in the activity's fragment container and hands it the chat id and
 * chat object taken from the launching intent. Styling is applied first, then the layout is set,
 * then a Bundle is built from whichever extras exist, and the fragment is attached only on a fresh
 * start.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.NavigationUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Chat
import app.settings.AboutChatFragment

class AboutChatActivity : PinLockActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        NavigationUtils.applyTheme(this)
        NavigationUtils.applySystemBarColors(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_under_card)

        val args = Bundle()

        // The id is copied only when present, so the fragment can tell a missing id from a real id
        // of 0.
        if (intent.hasExtra("com.alsarex.kontakt.activity.AboutChatActivity.chat_id")) {
            args.putInt(
                "com.alsarex.kontakt.activity.AboutChatActivity.chat_id",
                intent.getIntExtra("com.alsarex.kontakt.activity.AboutChatActivity.chat_id", 0)
            )
        }

        if (intent.hasExtra("com.alsarex.kontakt.activity.AboutChatActivity.chat")) {
            val chat = intent.getParcelableExtra<Chat>("com.alsarex.kontakt.activity.AboutChatActivity.chat")
            // A chat key that holds null is left out of the arguments entirely.
            if (chat != null) {
                args.putParcelable("com.alsarex.kontakt.activity.AboutChatActivity.chat", chat)
            }
        }

        // On recreation the fragment manager restores the earlier fragment by itself, so adding a
        // new one here would discard that fragment's saved state.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val fragment = AboutChatFragment().apply { arguments = args }
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        NavigationUtils.goBackOrFinish(this)
        return true
    }

    companion object
}
