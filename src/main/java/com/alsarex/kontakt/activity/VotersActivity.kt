/*
 * Hosts a VotersFragment for one poll, passing the Poll, poll id and answer id from the launching
 * intent into its arguments under the same keys. The theme and system bar colors are applied
 * before super.onCreate. Up navigation goes to goBackOrFinish.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.activity.PinLockActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import app.poll.voters.VotersFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.R.id as ViewIds
import com.alsarex.kontakt.model.Poll

class VotersActivity : PinLockActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_main)
        val bundle = Bundle()
        // The poll extra controls all three values. When it is present, a missing poll id or
        // answer id is stored as 0. When it is absent, the bundle stays empty even if both ids
        // were sent.
        if (intent.hasExtra(KEY_POLL)) {
            val poll = intent.getParcelableExtra<Poll>(KEY_POLL)
            val pollId = intent.getIntExtra(KEY_POLL_ID, 0)
            val answerId = intent.getIntExtra(KEY_ANSWER_ID, 0)
            bundle.putParcelable(KEY_POLL, poll)
            bundle.putInt(KEY_POLL_ID, pollId)
            bundle.putInt(KEY_ANSWER_ID, answerId)
        }
        // The fragment is added only when the container is empty, which avoids a duplicate after
        // the activity is recreated.
        if (supportFragmentManager.findFragmentById(ViewIds.fragmentContainer) == null) {
            val f: Fragment = VotersFragment()
            f.arguments = bundle
            supportFragmentManager.beginTransaction().replace(ViewIds.fragmentContainer, f).commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        goBackOrFinish(this)
        return true
    }

    companion object {
        /**
         * These keys are private, so code outside this class cannot refer to the constants. A
         * launching intent must use these exact strings for the values to be picked up.
         */
        private const val KEY_ANSWER_ID = "com.alsarex.kontakt.activity.VotersActivity.answer_id"
        private const val KEY_POLL_ID = "com.alsarex.kontakt.activity.VotersActivity.poll_id"
        private const val KEY_POLL = "com.alsarex.kontakt.activity.VotersActivity.poll"
    }
}
