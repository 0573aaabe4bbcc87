/*
 * Hosts a TemplateCategoryFragment for one TemplateCategory taken from the launching intent. The
 * category is copied into the fragment's arguments under the same "category" key. Up navigation
 * goes to goBackOrFinish.
 */
package com.alsarex.kontakt.activity

import android.os.Bundle
import app.activity.RewardActivity
import app.kontakt.extensions.applySystemBarColors
import app.kontakt.extensions.applyTheme
import app.kontakt.extensions.goBackOrFinish
import app.settings.TemplateCategoryFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.R.id as ViewIds
import com.alsarex.kontakt.model.TemplateCategory

class TemplateCategoryActivity : RewardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container_main)

        val bundle = Bundle()
        // Without a category extra, the fragment receives an empty bundle.
        if (intent.hasExtra("category")) {
            bundle.putParcelable("category", intent.getParcelableExtra<TemplateCategory>("category"))
        }

        // A new fragment is created only on a fresh start. On recreation the fragment manager
        // restores the existing one, and its saved arguments are kept.
        if (supportFragmentManager.findFragmentById(ViewIds.fragmentContainer) == null) {
            supportFragmentManager.beginTransaction().replace(ViewIds.fragmentContainer, TemplateCategoryFragment().apply {
                arguments = bundle
            }).commit()
        }
    }

    companion object {}

    override fun onSupportNavigateUp(): Boolean {
        goBackOrFinish(this)
        return true
    }
}
