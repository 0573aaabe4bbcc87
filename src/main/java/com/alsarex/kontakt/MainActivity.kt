package com.alsarex.kontakt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveAccountFields
import org.greenrobot.eventbus.EventBus
import com.alsarex.kontakt.events.UpdateAccountInfo
import com.alsarex.kontakt.model.User
import io.realm.Realm

class MainActivity {

    /**
     * Saves the loaded user's fields to realm on the IO dispatcher and posts [UpdateAccountInfo]
     */
    class LoadCountersCoroutine(private val user: User) {

        /**
         * The Realm write runs on the IO dispatcher, and with both callbacks null a failure is not
         * reported.
         */
        suspend fun run() {
            withContext(Dispatchers.IO) {
                RealmDatabaseManager
                        .runTransaction({ realm -> saveAccountInfo(user, realm) }, null, null)
            }
        }

        private fun saveAccountInfo(user: User,
                                    realm: Realm) {
            realm.saveAccountFields(user.id, user.fields)
            // The event is posted on every save, even when no field changed.
            EventBus.getDefault().post(UpdateAccountInfo())
        }
    }
}
