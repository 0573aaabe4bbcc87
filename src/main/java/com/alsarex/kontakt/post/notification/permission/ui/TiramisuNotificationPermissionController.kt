/*
 * Hooks a POST_NOTIFICATIONS check into a lifecycle: construction registers the observer, and each
 * onStart calls launch on the requester whenever it reports the permission as not granted.
 */
package com.alsarex.kontakt.post.notification.permission.ui

import android.Manifest
import android.content.Context
import androidx.activity.result.ActivityResultCaller
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import permission.PermissionRequester

class TiramisuNotificationPermissionController(
    resultCaller: ActivityResultCaller,
    lifecycle: Lifecycle,
    private val context: Context
) : DefaultLifecycleObserver {

    /**
     * Created as a property initializer, so it exists before init adds the observer and before any
     * onStart can use it.
     */
    private val permissionRequester = PermissionRequester(
        resultCaller,
        Manifest.permission.POST_NOTIFICATIONS
    )

    init {
        lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        if (!permissionRequester.isGranted(context)) {
            permissionRequester.launch()
        }
    }
}
