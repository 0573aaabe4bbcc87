// Stands in for com.firebase.jobdispatcher.FirebaseJobDispatcher. Jobs are built as usual but
// schedule() runs nothing: there is no scheduler off the device here.
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Accepts the job and drops it; it never runs. */
    public void schedule(Job job) {
    }
}
