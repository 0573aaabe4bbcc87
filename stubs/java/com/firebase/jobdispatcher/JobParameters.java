// Stands in for com.firebase.jobdispatcher.JobParameters, what a JobService is given for a job.
// The app only passes it along, so it has no members.
package com.firebase.jobdispatcher;

public interface JobParameters {
}
