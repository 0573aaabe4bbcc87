package app.data

import android.content.Context
import app.kontakt.extensions.openDefaultRealm
import com.alsarex.kontakt.database.migrations.DatabaseMigration
import io.realm.o0
import io.realm.w0
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object RealmDatabaseManager {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor(DbThreadFactory())
    var isInitialized = false
        private set
    private var lastError: Throwable? = null

    /**
     * Blocks the caller until the single database thread finishes; both callbacks then run on the
     * calling thread. onError fires only when the task itself throws, such as while opening.
     */
    fun runTransaction(transaction: o0.a, onSuccess: (() -> Unit)? = null, onError: ((Throwable) -> Unit)? = null) {
        val task = Runnable {
            openDefaultRealm().use { realm ->
                // A failing transaction is recorded here instead of failing the task
                try {
                    realm.m1(transaction)
                } catch (e: Throwable) {
                    lastError = e
                }
            }
        }
        val result = executor.submit(task)
        try {
            result.get()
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
        o0.x1(context)
        val configuration = w0.a()
                .d("com.alsarex.kontakt.realm")
                .e(5)
                .c(DatabaseMigration())
                .a()
        o0.E1(configuration)
        // Stays false if any configuration step throws.
        isInitialized = true
    }

}
