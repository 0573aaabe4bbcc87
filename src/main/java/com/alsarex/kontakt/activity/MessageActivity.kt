/*
 * Shows one message by hosting MessageFragment in the main container layout. Any mix of a Message
 * parcelable, a message id and a PinnedMessage parcelable may be forwarded from the intent as
 * arguments; the fragment is attached once.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.BasePinLockActivity
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.navigateBack
import app.kontakt.extensions.applySystemBarColors
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PinnedMessage
import app.settings.MessageFragment

class MessageActivity : BasePinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both styling calls come before super.onCreate and setContentView so they shape the
        // inflated views.
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)

        val arguments = Bundle()

        // Each of the three inputs is optional and copied on its own, so the fragment may get a
        // full message, only an id, a pinned message, or none.
        if (intent.hasExtra("message")) {
            arguments.putParcelable("message", intent.getParcelableExtra<Message>("message"))
        }

        if (intent.hasExtra("message_id")) {
            arguments.putInt("message_id", intent.getIntExtra("message_id", 0))
        }

        if (intent.hasExtra("pinned_message")) {
            arguments.putParcelable("pinned_message", intent.getParcelableExtra<PinnedMessage>("pinned_message"))
        }

        // A new fragment is committed only when the container is empty, so recreation keeps the
        // restored one.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, MessageFragment().also { it.arguments = arguments })
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        navigateBack()
        return true
    }

    companion object

}
