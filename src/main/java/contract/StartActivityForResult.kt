package contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult

/**
 * An [ActivityResultContract] that takes an [Intent] as the input and returns an
 * [androidx.activity.result.ActivityResult] as the output.
 */
class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
    override fun createIntent(context: Context, input: Intent): Intent {
        // The caller's intent is launched as given, and the raw code and data come back unparsed
        // in parseResult.
        return input
    }

    override fun parseResult(
            resultCode: Int,
            intent: Intent?
    ): ActivityResult {
        return ActivityResult(resultCode, intent)
    }

    companion object
}
