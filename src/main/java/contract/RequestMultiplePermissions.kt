/*
 * Requests a set of permissions through the androidx request-permissions intent action. It answers
 * at once when nothing needs asking, and otherwise maps each returned permission name to whether
 * it was granted.
 */
package contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * An [ActivityResultContract] to request permissions.
 */
class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {

    override fun createIntent(context: Context, input: Array<String>): Intent {
        return createIntent(input)
    }

    override fun getSynchronousResult(context: Context, input: Array<String>): Result<Map<String, Boolean>>? {
        // An empty request resolves immediately to an empty map. If every permission is already
        // held, each one maps to true and no activity launches; any missing permission returns
        // null so the request goes ahead.
        if (input.isEmpty()) return ActivityResultContract.Result(emptyMap())
        val allGranted = input.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (allGranted) {
            val map = input.associate { it to true }
            return Result(map)
        }
        return null
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        if (resultCode != Activity.RESULT_OK) return emptyMap()
        if (intent == null) return emptyMap()
        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
        if (grantResults == null || permissions == null) return emptyMap()
        // Names and results pair by position, and zip stops at the shorter array, so unmatched
        // entries are dropped: [A, B] with [GRANTED] gives {A=true}.
        val grantState = grantResults.map { result -> result == PackageManager.PERMISSION_GRANTED }
        return permissions.asList().zip(grantState).toMap()
    }

    companion object {
        fun createIntent(input: Array<out String>): Intent {
            return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                    .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
        }
    }
}
