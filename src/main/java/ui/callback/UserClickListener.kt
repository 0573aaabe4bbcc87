/*
 * Reports a click on a User, passing an ActionCallback along with it.
 */
package ui.callback

import com.alsarex.kontakt.model.User

interface UserClickListener {
    fun onUserClick(user: User, callback: ActionCallback)
}
