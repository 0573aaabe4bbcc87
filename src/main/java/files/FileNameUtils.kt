package files

import androidx.annotation.DrawableRes
import app.kontakt.extensions.getFileIconRes

object FileNameUtils {

    /** The extension with its dot, e.g. ".pdf" for "report.pdf"; null when the name has no dot. */
    fun getExtension(name: String?): String? {
        val dot = name?.lastIndexOf('.') ?: -1
        return if (dot < 0) null else name!!.substring(dot)
    }

    /** The icon for an extension given with its dot, as [getExtension] returns it. */
    @DrawableRes
    fun getIconRes(extension: String): Int = extension.removePrefix(".").getFileIconRes()
}
