/*
 * Handles any tap in a popup menu by calling UserRelationApi.add for the given user, whichever
 * item was chosen, after storing a new k.c.a.g in fragment.statusDialog and calling a with the
 * loading text. On success it calls a() on that field and reloads the user, whatever the Boolean
 * result is. On failure it calls a(), logs under the tag UserFragment and shows a toast.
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

internal class SecondaryMenuItemListener(private val user: User, private val fragment: UserFragment, private val view: View) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        fragment.statusDialog = k.c.a.g(fragment.activity)
        fragment.statusDialog?.a(fragment.getString(R.string.loading), k.c.a.g.e.Black)
        UserRelationApi.add(user.id, callback = object : VKApiCallback<Boolean> {
            private fun onRelationChanged(succeeded: Boolean) {
                fragment.statusDialog?.a()
                fragment.reloadUser()
            }

            override fun fail(error: VKApiExecutionException) {
                android.util.Log.e("UserFragment", error.toString())
                fragment.statusDialog?.a()
                fragment.context?.let {
                    context ->
                    android.widget.Toast.makeText(context, error.message ?: fragment.context?.getString(R.string.an_error_occurred), android.widget.Toast.LENGTH_SHORT)
                        .show()
                }
            }

            override fun success(result: Boolean) {
                onRelationChanged(result)
            }
        })
        return false
    }
}
