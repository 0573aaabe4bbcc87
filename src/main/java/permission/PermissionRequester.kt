/*
 * Wraps the Activity Result API to ask for one runtime permission and run a granted or denied
 * callback with the user's answer. The launcher is registered at construction, so the object must
 * be created while the activity or fragment is still being set up, before it starts; isGranted
 * checks the current state without prompting.
 */
package permission

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.core.content.ContextCompat

class PermissionRequester(resultCaller: ActivityResultCaller, private val permission: String) {

    private val launcher = resultCaller.registerForActivityResult(RequestPermission()) { isGranted ->
        handleResult(isGranted)
    }

    /**
     * If the matching action was never set, the answer is ignored.
     */
    private fun handleResult(isGranted: Boolean) {
        when(isGranted) {
            true -> grantedAction?.invoke()
            false -> deniedAction?.invoke()
        }
    }

    fun isGranted(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun launch() {
        launcher.launch(permission)
    }

    private var grantedAction: (() -> Unit)? = null
    private var deniedAction: (() -> Unit)? = null

    fun setDeniedAction(action:() -> Unit) {
        deniedAction = action
    }

    fun setGrantedAction(action:() -> Unit) {
        grantedAction = action
    }
}
