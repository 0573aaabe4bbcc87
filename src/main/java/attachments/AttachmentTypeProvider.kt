package attachments

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import app.kontakt.extensions.attachmentTabs

/**
 * Tabs of the attachment picker: each gives its icon, its description and the fragment it shows.
 */
object AttachmentTypeProvider {

    abstract class AttachmentType(@DrawableRes val icon: Int, @StringRes val contentDesc: Int) {
        abstract fun createFragment(): Fragment
    }

    @JvmField
    val defaults = Defaults()

    class Defaults {
        fun all(): Array<AttachmentType> = attachmentTabs
    }
}
