// Stands in for com.google.firebase.iid.FirebaseInstanceId, the push instance id. There is no push
// service here: the id request always ends as failed, and deleting the id does nothing.
package com.google.firebase.iid;

import java.io.IOException;

import t9.Task;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** A task that has already failed: no instance id or token is ever issued here. */
    public Task<String> getInstanceId() {
        return Task.failed(new IOException("no push service on this device"));
    }

    /** Nothing to delete, so this returns at once. */
    public void deleteInstanceId() throws IOException {
    }
}
