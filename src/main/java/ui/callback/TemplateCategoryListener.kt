/*
 * Reports a click on a template category together with the view that was clicked.
 */
package ui.callback

import android.view.View
import com.alsarex.kontakt.model.TemplateCategory

interface TemplateCategoryListener {
    fun onTemplateCategoryClick(view: View, templateCategory: TemplateCategory)
}
