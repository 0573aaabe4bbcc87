// Stand-in for Play Core's OnFailureListener: receives a task's exception.
package com.google.android.play.core.tasks;

public interface OnFailureListener {
    void onFailure(Exception exception);
}
