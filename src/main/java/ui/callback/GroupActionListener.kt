/*
 * Hands a Group and an ActionCallback to whatever handles an action on that group.
 */
package ui.callback

import com.alsarex.kontakt.model.Group

interface GroupActionListener {
    fun onGroupAction(group: Group, callback: ActionCallback)
}
