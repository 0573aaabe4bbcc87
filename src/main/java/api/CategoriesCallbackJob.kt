/*
 * Suspending helper that saves template categories to Realm on the IO dispatcher for the current
 * APIManager user and the given endpoint, then hands the already-fetched list to the callback.
 */
package api

import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveTemplateCategories
import com.alsarex.kontakt.model.TemplateCategory
import com.vk.api.sdk.VKApiCallback
import com.vk.sdk.api.model.VKList
import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun categoriesCallbackJob(
    callback: VKApiCallback<VKList<TemplateCategory>>?,
    list: VKList<TemplateCategory>,
    endpoint: String
) {
    withContext(Dispatchers.IO) {
        RealmDatabaseManager.runTransaction(Realm.Transaction { realm ->
            realm.saveTemplateCategories(1, APIManager.userId, endpoint)
        }, null, null)
    }
    // Runs after withContext returns, so it runs on the caller's dispatcher rather than on IO.
    callback?.success(list)
}
