/*
 * Hands a User and an ActionCallback to whatever handles an action on that user.
 */
package ui.callback

import com.alsarex.kontakt.model.User

interface UserActionListener {
    fun onUserAction(user: User, callback: ActionCallback)
}
