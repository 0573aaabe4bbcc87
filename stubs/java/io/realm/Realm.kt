// In-memory stand-in for Realm's class of this name (io.realm.Realm), for builds off-device.
package io.realm

import android.content.Context
import java.io.Closeable

/**
 * A handle on the in-memory store named by a RealmConfiguration. As on device, instances are kept
 * per thread and configuration: getDefaultInstance on a thread that already has an open one returns
 * that instance again, and it closes when every caller has closed it. A store stands for a file in
 * the app's files directory (set by init): it lives for the process, and an app given a new data
 * directory, as a fresh install is, starts with empty stores.
 */
class Realm private constructor(
    val configuration: RealmConfiguration,
    internal val store: RealmStore,
    private val owner: Thread
) : Closeable {
    /** The body of a write transaction. */
    fun interface Transaction {
        fun execute(realm: Realm)

        fun interface OnSuccess {
            fun onSuccess()
        }

        fun interface OnError {
            fun onError(error: Throwable)
        }
    }

    @Volatile
    private var refCount = 1
    private var snapshot: RealmStore.Snapshot? = null

    val isClosed: Boolean get() = refCount <= 0

    internal fun checkOpen() {
        check(!isClosed) { "This Realm instance has already been closed, making it unusable." }
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        return RealmQuery(this, clazz)
    }

    /**
     * Makes a stored object of [clazz] whose primary key is [primaryKeyValue]; needs a write
     * transaction, and the key must not be taken yet.
     */
    fun <E : RealmObject> createObject(clazz: Class<E>, primaryKeyValue: Any?): E {
        checkOpen()
        check(snapshot != null) { "Cannot create an object outside of a write transaction." }
        val keyField = ModelInfo.of(clazz).keyFieldFor(primaryKeyValue)
        require(Values.canHold(keyField.type, primaryKeyValue)) {
            "Primary key field '${keyField.name}' of '${clazz.simpleName}' cannot hold $primaryKeyValue"
        }
        val constructor = clazz.getDeclaredConstructor()
        constructor.isAccessible = true
        val obj = constructor.newInstance()
        keyField.set(obj, Values.convert(keyField.type, primaryKeyValue))
        store.add(obj)
        return obj
    }

    /** Starts a write transaction, waiting while another thread holds one. */
    fun beginTransaction() {
        checkOpen()
        check(snapshot == null) { "The Realm is already in a write transaction." }
        snapshot = store.beginWrite(this)
    }

    fun commitTransaction() {
        checkOpen()
        checkNotNull(snapshot) { "Changes cannot be committed outside a write transaction." }
        snapshot = null
        store.endWrite()
    }

    private fun rollback() {
        val saved = snapshot ?: return
        store.rollback(saved)
        snapshot = null
        store.endWrite()
    }

    /**
     * Runs [transaction] in a write transaction on the calling thread and commits it. If it throws,
     * its changes are rolled back and the exception is rethrown.
     */
    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
        } catch (e: Throwable) {
            rollback()
            throw e
        }
        if (snapshot != null) commitTransaction()
    }

    /** Gives up one reference; the last one closes the instance and rolls back an open transaction. */
    override fun close() {
        synchronized(instances) {
            if (refCount <= 0) return
            refCount--
            if (refCount == 0) {
                rollback()
                instances.remove(Key(owner, store.name))
                store.openInstances--
            }
        }
    }

    private data class Key(val thread: Thread, val name: String)

    companion object {
        internal const val DEFAULT_REALM_NAME = "default.realm"

        private val instances = HashMap<Key, Realm>()

        @Volatile
        private var defaultConfiguration: RealmConfiguration? = null

        @Volatile
        private var directory = ""

        private fun fileOf(configuration: RealmConfiguration) = directory + "/" + configuration.realmFileName

        /** Keeps the app's files directory and sets the default configuration to "default.realm" unless one was already set. */
        @JvmStatic
        fun init(context: Context) {
            synchronized(instances) {
                directory = context.filesDir.path
                if (defaultConfiguration == null) defaultConfiguration = RealmConfiguration.Builder().build()
            }
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultConfiguration(): RealmConfiguration? = defaultConfiguration

        /**
         * The calling thread's instance on the default configuration. Without init or a default
         * configuration it opens "default.realm" instead of failing.
         */
        @JvmStatic
        fun getDefaultInstance(): Realm {
            val configuration = defaultConfiguration ?: RealmConfiguration.Builder().build()
            val thread = Thread.currentThread()
            synchronized(instances) {
                val key = Key(thread, fileOf(configuration))
                instances[key]?.let {
                    it.refCount++
                    return it
                }
                val store = RealmStore.forName(fileOf(configuration))
                val realm = Realm(configuration, store, thread)
                instances[key] = realm
                store.openInstances++
                return realm
            }
        }

        /** Empties the store of [configuration]; not allowed while instances on it are open. */
        @JvmStatic
        fun deleteRealm(configuration: RealmConfiguration): Boolean {
            synchronized(instances) {
                val store = RealmStore.forName(fileOf(configuration))
                check(store.openInstances == 0) {
                    "It's not allowed to delete the file associated with an open Realm. Remaining open instances: ${store.openInstances}"
                }
                store.clear()
                return true
            }
        }
    }
}
