// Stands in for com.firebase.jobdispatcher.GooglePlayDriver, the driver that hands jobs to Google
// Play services. Here it only holds the context; no job is handed anywhere.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }
}
