/*
 * Opens a DocsFragment for a document owner, forwarding the owner id and owner object from the
 * intent. Both values are forwarded together and only when the owner id is present. The fragment
 * is added once, and Up is handled by NavigationUtils.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.PinLockActivity
import app.kontakt.extensions.NavigationUtils
import com.alsarex.kontakt.R
import com.vk.sdk.api.model.VKApiOwner
import app.settings.DocsFragment

class DocsActivity : PinLockActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        NavigationUtils.applyTheme(this)
        NavigationUtils.applySystemBarColors(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container_main)

        val args = Bundle()

        // Only the owner_id key controls this block. An owner object sent without an id is
        // ignored, and an id sent without an owner passes a null owner to the fragment.
        if (intent.hasExtra("com.alsarex.kontakt.activity.DocsActivity.owner_id")) {
            val owner = intent.getParcelableExtra<VKApiOwner>("com.alsarex.kontakt.activity.DocsActivity.owner")
            args.putInt(
                "com.alsarex.kontakt.activity.DocsActivity.owner_id",
                intent.getIntExtra("com.alsarex.kontakt.activity.DocsActivity.owner_id", 0)
            )
            args.putParcelable("com.alsarex.kontakt.activity.DocsActivity.owner", owner)
        }

        // The fragment is skipped on recreation because the restored fragment already has these
        // arguments.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val fragment = DocsFragment().apply { arguments = args }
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
