package contract

import android.content.Context
import android.content.Intent

/**
 * A contract that builds the [Intent] to launch for an input and turns the returned result
 * into an output.
 *
 * @param I the type of input needed to launch the result
 * @param O the result type produced by this contract
 */
abstract class ActivityResultContract<I, O> {

    /**
     * Creates the intent to launch for `input`.
     *
     * @param context context
     * @param input input
     * @return intent to launch
     */
    abstract fun createIntent(context: Context, input: I): Intent

    /**
     * Parses the result code and the returned intent into the output.
     *
     * @param resultCode the result code
     * @param intent the returned intent. Null if there is no result data.
     * @return result parsed from `resultCode` and `intent`
     */
    abstract fun parseResult(
            resultCode: Int,
            intent: Intent?
    ): O

    /**
     * Returns a result right away, without launching an activity.
     *
     * @param context a [Context] to help providing the result
     * @param input the same input that would be passed to [createIntent]
     * @return a [Result] if you want to return immediately or null if you want to launch
     * an activity for result. The default implementation returns null.
     */
    open fun getSynchronousResult(
            context: Context,
            input: I
    ): Result<O>? {
        // Null means no answer is known yet, so the caller launches the intent from createIntent
        // and waits for parseResult. Subclasses override this to answer at once, for example when
        // every requested permission is already granted, and then no activity is started.
        return null
    }

    /**
     * Output of a contract that is available without launching an activity.
     *
     * @param T output type of the associated contract
     */
    class Result<T>(val value: T)
}
