// In-memory stand-in for Realm's class of this name (io.realm.RealmQuery), for builds off-device.
package io.realm

/**
 * Conditions on the fields of one model class, matched against the stored objects by reflection.
 * Field names may go through linked objects with dots.
 */
class RealmQuery<E : RealmObject> internal constructor(private val realm: Realm, private val clazz: Class<E>) {
    private val conditions = ArrayList<(E) -> Boolean>()
    private var sortPath: FieldPath? = null
    private var sortOrder = Sort.ASCENDING

    /** Matches objects whose field equals [value]; integers match whatever their boxed type. */
    fun equalTo(fieldName: String, value: Any?): RealmQuery<E> {
        val path = FieldPath(clazz, fieldName)
        require(Values.canHold(path.type, value) || (value is Number && Values.isFloating(path.type))) {
            "Field '$fieldName' of type ${path.type.simpleName} cannot be compared with ${value?.javaClass?.simpleName ?: "null"}."
        }
        conditions.add { row -> Values.equal(path.valueOf(row), value) }
        return this
    }

    /** Conditions are joined with AND already; this only reads like the device API. */
    fun and(): RealmQuery<E> = this

    fun sort(fieldName: String, sortOrder: Sort): RealmQuery<E> {
        sortPath = FieldPath(clazz, fieldName)
        this.sortOrder = sortOrder
        return this
    }

    fun findAll(): RealmResults<E> = RealmResults(spec())

    fun findFirst(): E? = spec().evaluate().firstOrNull()

    /** Largest value of a numeric field among the matches (Long for integer fields), or null if none. */
    fun max(fieldName: String): Number? {
        val path = FieldPath(clazz, fieldName)
        val type = path.type
        require(Values.isIntegral(type) || Values.isFloating(type)) { "Field '$fieldName' is not a number." }
        val values = spec().evaluate().mapNotNull { path.valueOf(it) as Number? }
        if (values.isEmpty()) return null
        return if (Values.isIntegral(type)) values.maxOf { it.toLong() } else values.maxOf { it.toDouble() }
    }

    private fun spec(): QuerySpec<E> {
        realm.checkOpen()
        return QuerySpec(realm.store, clazz, conditions.toList(), sortPath, sortOrder)
    }
}
