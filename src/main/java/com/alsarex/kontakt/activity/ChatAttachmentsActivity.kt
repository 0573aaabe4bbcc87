/*
 * Shows an AttachmentsFragment for one conversation, forwarding the peer id and a page type from
 * the intent. The fragment is added only when the container is empty, and Up goes through
 * NavigationUtils.goBackOrFinish.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.NavigationUtils
import com.alsarex.kontakt.R
import app.settings.AttachmentsFragment

class ChatAttachmentsActivity : PinLockActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        NavigationUtils.applyTheme(this)
        NavigationUtils.applySystemBarColors(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container_main)

        val args = Bundle()

        // This reads the same Long peer id key that ChatActivity uses, so one intent layout can
        // open either screen.
        if (intent.hasExtra("ChatActivity.peer_id")) {
            args.putLong(
                "ChatActivity.peer_id",
                intent.getLongExtra("ChatActivity.peer_id", 0L)
            )
        }

        // The page type is forwarded only when sent; otherwise the fragment receives no key at all
        // rather than a 0.
        if (intent.hasExtra("page_type")) {
            args.putInt("page_type", intent.getIntExtra("page_type", 0))
        }

        // The fragment is created only on a first start, since a recreated activity already has
        // the restored fragment.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val fragment = AttachmentsFragment().apply { arguments = args }
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        NavigationUtils.goBackOrFinish(this)
        return true
    }
}
