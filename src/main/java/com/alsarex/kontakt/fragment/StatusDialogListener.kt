/*
 * Handles the status text dialog: cancel only closes it, while submitted text opens a sending
 * LoadingDialog and passes the text to APIManager.setStatus with a StatusChangeCallback.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import api.APIManager
import dialogs.DialogHelper
import com.alsarex.kontakt.R
import progress.LoadingDialog
import kotlin.jvm.internal.Ref

class StatusDialogListener(
    private val loading: Ref.ObjectRef<LoadingDialog>,
    private val fragment: GroupFragment
) : DialogHelper.TextInputListener {
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }

    override fun onTextInput(dialog: DialogInterface, text: String) {
        dialog.dismiss()
        // The new dialog goes into the shared ObjectRef, which StatusChangeCallback also receives.
        loading.element = LoadingDialog(fragment.activity)
        loading.element.show(
            fragment.getString(R.string.status_sending),
            LoadingDialog.ProgressTextColor.Black
        )
        // Without a loaded group, owner id 0 is sent.
        val ownerId = fragment.group?.id ?: 0
        APIManager.setStatus(text, ownerId, StatusChangeCallback(loading, fragment, text))
    }

}
