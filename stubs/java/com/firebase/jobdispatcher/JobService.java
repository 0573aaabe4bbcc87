// Stands in for com.firebase.jobdispatcher.JobService, the base class of a service that runs
// dispatched jobs. The stand-in dispatcher never runs a job, so these are never called by it.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    /** Starts the job; true while work is still going on. */
    public abstract boolean onStartJob(JobParameters job);

    /** Stops the job; true if it should be tried again later. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
