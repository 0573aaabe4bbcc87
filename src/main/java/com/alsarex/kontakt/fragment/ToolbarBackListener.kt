/*
 * Treats a click on the attached view as a back press on the held activity.
 */
package com.alsarex.kontakt.fragment

import android.view.View
import androidx.appcompat.app.AppCompatActivity

internal class ToolbarBackListener(private val activity: AppCompatActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.onBackPressed()
    }
}
