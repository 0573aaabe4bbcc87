/*
 * Closes a group action's loading dialog on either outcome, then reloads the group on success or
 * shows a short error toast on failure.
 */
package com.alsarex.kontakt.fragment

import android.view.View
import android.widget.Toast
import com.alsarex.kontakt.R
import api.APIManager
import com.vk.api.sdk.exceptions.VKApiExecutionException
import progress.LoadingDialog

class GroupActionCallback internal constructor(private val dialog: LoadingDialog, private val fragment: GroupFragment, private val view: View) : APIManager.ActionCallback() {
    override fun onSuccess() {
        dialog.dismiss()
        fragment.loadGroup()
    }

    override fun onError(e: VKApiExecutionException?) {
        dialog.dismiss()
        // No context means the fragment is detached, so the toast is skipped.
        fragment.context?.let {
            Toast.makeText(it, e?.toString() ?: fragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
        }
    }
}
