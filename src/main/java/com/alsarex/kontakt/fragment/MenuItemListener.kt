/*
 * Handles taps in a popup menu for one user: item id 1 calls UserRelationApi.add and id 2 calls
 * UserRelationApi.remove with that user's id, and any other id does nothing. Before either request
 * it stores a new k.c.a.g in fragment.statusDialog and calls a on it with the loading text. Both
 * callbacks later call a() on that same field, then either reload the user through the fragment or
 * log the error and show it in a toast.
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

internal class MenuItemListener(private val user: User, private val fragment: UserFragment, private val view: View) :
    PopupMenu.OnMenuItemClickListener {
    /**
     * Always returns false, so the click is reported as not consumed whichever branch ran.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == 1) {
            // Assigned before the request starts, so the callbacks, which read
            // fragment.statusDialog when they run, reach this instance.
            fragment.statusDialog = k.c.a.g(fragment.activity)
            fragment.statusDialog?.a(fragment.getString(R.string.loading), k.c.a.g.e.Black)
            UserRelationApi.add(user.id, callback = object : VKApiCallback<Boolean> {
                override fun success(result: Boolean) {
                    onRelationChanged(result)
                }

                private fun onRelationChanged(succeeded: Boolean) {
                    fragment.statusDialog?.a()
                    // Reloads whatever the result Boolean is, so a false result still refreshes
                    // the fragment.
                    fragment.reloadUser()
                }

                override fun fail(error: VKApiExecutionException) {
                    android.util.Log.e("UserFragment", error.toString())
                    fragment.statusDialog?.a()
                    // The toast is skipped when the fragment has no context, while the log line
                    // and the a() call still happen.
                    fragment.context?.let {
                        context ->
                        android.widget.Toast.makeText(context, error.toString()
                            ?: context.getString(R.string.an_error_occurred), android.widget.Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            })
        } else if (item.itemId == 2) {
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
                        android.widget.Toast.makeText(context, error.toString() ?: fragment.getString(R.string.an_error_occurred), android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
        return false
    }
}
