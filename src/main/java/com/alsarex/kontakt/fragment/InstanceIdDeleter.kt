/*
 * Runnable that deletes the Firebase instance ID, logging any exception under the
 * "SettingsFragment" tag instead of rethrowing it.
 */
package com.alsarex.kontakt.fragment

import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId

internal object InstanceIdDeleter : Runnable {
    override fun run() {

        try {
            FirebaseInstanceId.getInstance().deleteInstanceId()
        } catch (e: Exception) {
            Log.e("SettingsFragment", e.toString())
        }
    }
}
