/*
 * Starts logout on click. It shows a LoadingDialog stored on the fragment and deletes the
 * account's Realm rows on the IO dispatcher. Then, back on the main thread, it runs LogOutAction,
 * which dismisses that dialog. The database step must finish first because it reads the user id
 * that LogOutAction resets to 0.
 */
package com.alsarex.kontakt.fragment

import app.settings.SettingsFragment
import android.view.View
import com.alsarex.kontakt.R
import app.data.RealmDatabaseManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import progress.LoadingDialog

class LogOutClickListener(val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.progressDialog = LoadingDialog(fragment.context)
        fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)

        val logOutAction = LogOutAction(this)

        CoroutineScope(Dispatchers.Main).launch {
            // Remove the account's stored data off the main thread, then reset the session
            withContext(Dispatchers.IO) {
                RealmDatabaseManager.runTransaction(UserDataClearTransaction)
            }

            logOutAction.invoke()
        }

    }
}
