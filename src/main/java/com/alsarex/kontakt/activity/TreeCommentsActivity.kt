/*
 * Hosts a TreeCommentsFragment that receives a comment, a post and admin settings copied from the
 * launching intent. The back press is routed to the fragment whenever it occupies the container.
 * Up navigation goes to goBackOrFinish instead of the back handling.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.RewardActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import com.alsarex.kontakt.R
import com.alsarex.kontakt.R.id as ViewIds
import com.alsarex.kontakt.fragment.TreeCommentsFragment
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Post

class TreeCommentsActivity : RewardActivity() {
    
    /**
     * When the container holds a TreeCommentsFragment, super.onBackPressed is not called, so the
     * default back behaviour is left to onBackPressedAction. With any other fragment, or an empty
     * container, the default applies.
     */
    override fun onBackPressed() {
        val f = supportFragmentManager.findFragmentById(ViewIds.fragmentContainer)
    
        if (f is TreeCommentsFragment) {
            f.onBackPressedAction()
        } else {
            super.onBackPressed()
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        
        setContentView(R.layout.activity_container_main)

        val fragmentArguments = Bundle()
        
        // Each extra is copied only when present, so the fragment can tell whether a key was
        // given. Defaults of false and 0 matter only when an extra exists with a different type.
        if (intent.hasExtra("comment")) {
            fragmentArguments.putParcelable("comment", intent.getParcelableExtra<Comment>("comment"))
        }
        if (intent.hasExtra("post")) {
            fragmentArguments.putParcelable("post", intent.getParcelableExtra<Post>("post"))
        }
        if (intent.hasExtra("is_admin")) {
            fragmentArguments.putBoolean("is_admin", intent.getBooleanExtra("is_admin", false))
        }
        if (intent.hasExtra("admin_level")) {
            fragmentArguments.putInt("admin_level", intent.getIntExtra("admin_level", 0))
        }
        if (intent.hasExtra("show_parent")) {
            fragmentArguments.putBoolean("show_parent", intent.getBooleanExtra("show_parent", false))
        }

        // The fragment is added only when the container is empty, which avoids duplicating the one
        // restored after recreation.
        if (supportFragmentManager.findFragmentById(ViewIds.fragmentContainer) == null) {
            supportFragmentManager.beginTransaction()
                .replace(ViewIds.fragmentContainer, TreeCommentsFragment().apply {
                    arguments = fragmentArguments
                })
                .commit()
        }
    }

    companion object {}

    /**
     * Up navigation bypasses onBackPressed and so skips the fragment's onBackPressedAction.
     */
    override fun onSupportNavigateUp(): Boolean {
        goBackOrFinish(this)
        return true
    }
}
