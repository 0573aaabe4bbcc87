/*
 * Any item picked from the group's popup menu shows a loading dialog and asks the API to leave the
 * group. The reply dismisses the dialog, then reloads the group or shows an error toast.
 */
package com.alsarex.kontakt.fragment

import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import com.alsarex.kontakt.R
import api.APIManager
import app.vk.api.GroupsApi
import com.alsarex.kontakt.model.Group
import com.vk.api.sdk.exceptions.VKApiExecutionException
import progress.LoadingDialog

internal class GroupMenuClickListener(private val group: Group, private val fragment: GroupFragment, private val view: View) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // A new dialog is created for each click and is dismissed only from the callback.
        val loadingDialog = LoadingDialog(fragment.activity)
        loadingDialog.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
        GroupsApi.leave(group.id, object :
            APIManager.ActionCallback() {
            override fun onSuccess() {
                loadingDialog.dismiss()
                fragment.loadGroup()
            }

            override fun onError(e: VKApiExecutionException?) {
                loadingDialog.dismiss()
                fragment.context?.let {
                    // A null exception falls back to the generic localized message.
                    Toast.makeText(it, e?.toString() ?: fragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                }
            }
        })
        // Returning false reports the click as not consumed by this listener.
        return false
    }
}
