package app.picker

import android.content.Context
import android.content.Intent
import com.alsarex.kontakt.R
import contract.b_2

/**
 * Wraps the parent contract's intent in an app chooser.
 */
class ChooserGetContent : b_2() {

    /**
     * createChooser makes the system show an app picker, titled choose_an_app, even when a default
     * handler exists.
     */
    override fun a(context: Context, input: String): Intent {
        return Intent.createChooser(super.a(context, input), context.getString(R.string.choose_an_app))
    }

}
