// Stands in for t9.Task, the (obfuscated) task type that FirebaseInstanceId.getInstanceId()
// returns. Only what the app calls is here: c() adds a completion listener, o() tells whether the
// task succeeded, j() gives its failure and getResult() its value. Tasks here are already complete when made.
package t9;

public class Task<T> {

    /** Called once the task is complete. */
    public interface OnComplete<T> {
        void onComplete(Task<T> task);
    }

    private final Exception exception;

    private Task(Exception exception) {
        this.exception = exception;
    }

    /** A task that has already failed with the given exception. */
    public static <T> Task<T> failed(Exception exception) {
        return new Task<>(exception);
    }

    /** Adds a completion listener; the task is already complete, so it is called at once. */
    public Task<T> c(OnComplete<T> listener) {
        listener.onComplete(this);
        return this;
    }

    /** Whether the task succeeded. */
    public boolean o() {
        return exception == null;
    }

    /** The value of a task that succeeded; none is made here, so null. */
    public T getResult() {
        return null;
    }

    /** The failure, or null when the task succeeded. */
    public Exception j() {
        return exception;
    }
}
