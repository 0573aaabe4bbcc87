/*
 * Handles any tap in a popup menu by calling UserRelationApi.remove for the given user, whichever
 * item was chosen. It first puts a new k.c.a.g in fragment.statusDialog and calls a with the
 * loading text. On success it calls a() on that field and reloads the user. On failure it calls
 * a(), logs under the tag UserFragment and shows the error in a toast if the fragment still has a
 * context.
 */
package com.alsarex.kontakt.fragment

import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import com.alsarex.kontakt.R
import com.alsarex.kontakt.api.users.UserRelationApi
import com.alsarex.kontakt.model.User
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

internal class PrimaryMenuItemListener(private val user: User, private val fragment: UserFragment, private val view: View) :
    PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        fragment.statusDialog = k.c.a.g(fragment.activity)
        fragment.statusDialog?.a(fragment.getString(R.string.loading), k.c.a.g.e.Black)
        UserRelationApi.remove(user.id, object : VKApiCallback<Boolean> {
            override fun success(result: Boolean) {
                onRelationChanged(result)
            }
            private fun onRelationChanged(succeeded: Boolean) {
                fragment.statusDialog?.a()
                fragment.reloadUser()
            }
            override fun fail(error: VKApiExecutionException) {
                android.util.Log.e("UserFragment", error.toString())
                fragment.statusDialog?.a()
                fragment.context?.let { context ->
                    android.widget.Toast.makeText(context, error.toString() ?: fragment.getString(R.string.an_error_occurred)
                    , android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        })
        // Returning false leaves the click unconsumed.
        return false
    }
}
