// In-memory stand-in for Realm's class of this name (io.realm.RealmResults), for builds off-device.
package io.realm

/**
 * The objects a query matched. Like on device the results are live: after objects of the store are
 * created or deleted (also through these results) the query runs again on the next access, so an
 * index loop that deletes results[i] sees the row leave. Iterators walk a snapshot taken when they
 * are made. Changes to field values alone do not re-run the query.
 */
class RealmResults<E : RealmObject> internal constructor(private val query: QuerySpec<E>) : AbstractList<E>() {
    private var rows: List<E> = emptyList()
    private var rowsVersion = -1L

    private fun rows(): List<E> = synchronized(this) {
        val version = query.store.version
        if (version != rowsVersion) {
            rows = query.evaluate()
            rowsVersion = version
        }
        rows
    }

    override val size: Int get() = rows().size

    override fun get(index: Int): E = rows()[index]

    override fun iterator(): Iterator<E> = rows().iterator()

    /** The same objects ordered by [fieldName] instead. */
    fun sort(fieldName: String, sortOrder: Sort): RealmResults<E> = RealmResults(query.sorted(fieldName, sortOrder))

    /** Deletes every matched object; needs an open write transaction. True if anything was deleted. */
    fun deleteAllFromRealm(): Boolean {
        query.store.checkInWrite()
        val current = rows()
        for (obj in current) query.store.remove(obj)
        return current.isNotEmpty()
    }
}
