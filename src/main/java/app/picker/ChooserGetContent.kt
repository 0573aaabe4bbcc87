/*
 * Launches the standard content-picking intent through a system app chooser titled from a string
 * resource, so the user picks which app to use.
 */
package app.picker

import android.content.Context
import android.content.Intent
import com.alsarex.kontakt.R
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Wraps the parent contract's intent in an app chooser.
 */
class ChooserGetContent : ActivityResultContracts.GetContent() {

    override fun createIntent(context: Context, input: String): Intent {
        // The input is the MIME type that the parent contract puts on its intent.
        return Intent.createChooser(super.createIntent(context, input), context.getString(R.string.choose_an_app))
    }

}
