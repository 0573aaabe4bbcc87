/*
 * Job target for VkFirebaseMessagingService: onStartJob only logs and returns false, which tells
 * the dispatcher the work is already finished, and onStopJob returning false asks for no retry.
 */
package com.alsarex.kontakt.push

import android.util.Log
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService

class VkPushJobService : JobService() {

    companion object {
        private const val TAG = "VkPushJobService"
    }

    override fun onStartJob(jobParameters: JobParameters): Boolean {
        Log.d(TAG, "Performing long running task in scheduled job")
        return false
    }

    override fun onStopJob(jobParameters: JobParameters): Boolean {
        return false
    }
}
