/*
 * Reports a click on a Group, passing an ActionCallback along with it.
 */
package ui.callback

import com.alsarex.kontakt.model.Group

interface GroupClickListener {
    fun onGroupClick(group: Group, callback: ActionCallback)
}
