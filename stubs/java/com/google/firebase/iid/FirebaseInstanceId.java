// Stands in for com.google.firebase.iid.FirebaseInstanceId, the push instance id. There is no push
// service here: the id request always ends as failed, and deleting the id does nothing.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** A task that has already failed: no instance id or token is ever issued here. */
    public Task<String> getInstanceId() {
        return Tasks.forException(new IOException("no push service on this device"));
    }

    /** Nothing to delete, so this returns at once. */
    public void deleteInstanceId() throws IOException {
    }
}
