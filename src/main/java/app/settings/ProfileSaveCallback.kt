/*
 * Receives the result of a profile save request on behalf of ProfileEditFragment. A changed result
 * shows a success message and reloads the profile. An unchanged result does nothing. A failure
 * shows the error text after a colon. Both paths skip the dialog when the fragment has no context.
 */
package app.settings

import com.alsarex.kontakt.R
import com.alsarex.kontakt.vk.api.model.VKApiSaveProfileInfoResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import progress.LoadingDialog

class ProfileSaveCallback(private val profileEdit: ProfileEditFragment) : VKApiCallback<VKApiSaveProfileInfoResponse> {
    /**
     * Сохранение профиля
     *
     * @param result Ответ на сохранение профиля.
     */
    override fun success(result: VKApiSaveProfileInfoResponse) {
        if (result.changed) {
            profileEdit.context?.let { context ->
                LoadingDialog(context).showMessage(profileEdit.getString(R.string.profile_data_success_changed))
            }
            // Reloading happens only after a change, so the form then shows the saved data.
            profileEdit.loadProfile()
        }
    }

    /**
     * @param error VKApiExecutionException с кодом и сообщением.
     */
    override fun fail(error: VKApiExecutionException) {
        profileEdit.context?.let { context ->
            LoadingDialog(context).showMessage(profileEdit.getString(R.string.an_error_occurred) + ": " + error.message)
        }
    }
}
