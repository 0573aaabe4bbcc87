/*
 * Handles a fetched VK user. The user, token, context and action callback go to
 * APIManager.postUserInfo, and the user's fields are also saved to Realm in an IO coroutine, which
 * posts UpdateAccountInfo from inside the transaction. An SDK failure becomes onError(null), so
 * the exception is dropped.
 */
package api

import api.APIManager.ActionCallback
import android.content.Context
import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveAccountFields
import com.alsarex.kontakt.events.UpdateAccountInfo
import com.alsarex.kontakt.model.User
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

internal class UserCallback(private val callback: ActionCallback?, private val token: String, private val context: Context) : VKApiCallback<User> {
    override fun success(user: User) {
        if (user != null) {
            APIManager.postUserInfo(token, context, callback, user)
            // This scope is created on the spot and is not awaited, so the Realm save and the
            // event run on their own after success returns.
            CoroutineScope(Dispatchers.IO).launch {
                RealmDatabaseManager.runTransaction(Realm.Transaction { realm ->
                    realm.saveAccountFields(user.id, user.fields)
                    EventBus.getDefault().post(UpdateAccountInfo())
                }, null, null)
            }
        } else {
            callback?.onError(null)
        }
    }

    override fun fail(error: VKApiExecutionException) {
        callback?.onError(null)
    }
}
