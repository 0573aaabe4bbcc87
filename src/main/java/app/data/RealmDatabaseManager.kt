package app.data

import android.content.Context
import app.kontakt.extensions.openDefaultRealm
import app.lock.AppLockManager
import com.alsarex.kontakt.database.migrations.DatabaseMigration
import io.realm.Realm
import io.realm.RealmConfiguration
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object RealmDatabaseManager {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor(DbThreadFactory())
    var isInitialized = false
        private set
    private var lastError: Throwable? = null

    /**
     * Blocks the caller until the single database thread finishes; both callbacks then run on the
     * calling thread. onError fires when the task or the transaction throws, such as while opening.
     */
    fun runTransaction(transaction: Realm.Transaction, onSuccess: (() -> Unit)? = null, onError: ((Throwable) -> Unit)? = null) {
        val task = Runnable {
            openDefaultRealm().use { realm ->
                // A failing transaction is recorded here instead of failing the task
                try {
                    realm.executeTransaction(transaction)
                } catch (e: Throwable) {
                    lastError = e
                }
            }
        }
        val result = executor.submit(task)
        try {
            result.get()
            lastError?.let { throw it }
            onSuccess?.invoke()
        } catch (e: Throwable) {
            e.printStackTrace()
            onError?.invoke(e)
        } finally {
            // Cleared after every run, success or failure.
            lastError = null
        }
    }

    fun initialize(context: Context) {
        Realm.init(context)
        val configuration = RealmConfiguration.Builder()
                .name("com.alsarex.kontakt.realm")
                .schemaVersion(5)
                .migration(DatabaseMigration())
                .build()
        Realm.setDefaultConfiguration(configuration)
        // Stays false if any configuration step throws.
        isInitialized = true
    }

    fun isPinLockEnabled(): Boolean = AppLockManager.getInstance().getAppLock().isPasscodeSet()

}
