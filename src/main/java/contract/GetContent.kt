package contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * An [ActivityResultContract] to prompt the user to pick a piece of content and receive a
 * [Uri] to access it.
 */
open class GetContent : ActivityResultContract<String, Uri?>() {
    final override fun getSynchronousResult(
            context: Context,
            input: String
    ): ActivityResultContract.Result<Uri?>? {
        return null
    }

    final override fun parseResult(
            resultCode: Int,
            intent: Intent?
    ): Uri? {
        // Any code other than RESULT_OK, such as a cancel, yields null even if an intent came
        // back; so does a null intent or one without data.
        return intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }

    override fun createIntent(context: Context, input: String): Intent {
        return Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(input)
    }

}
