// Internal in-memory store shared by the stand-ins for Realm's classes (Realm, RealmQuery,
// RealmResults, RealmObject), for builds off-device. Realm has no public class of this name.
package io.realm

import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore

/**
 * The objects of one configuration name, per model class and per primary key. Stored objects are
 * the live ("managed") instances handed to callers, so field writes through their setters are the
 * stored data. One write transaction at a time; beginning one snapshots all objects so that a
 * failed transaction can be rolled back.
 */
internal class RealmStore private constructor(val name: String) {
    private val tables = HashMap<Class<*>, LinkedHashMap<Any, RealmObject>>()
    private val writeLock = Semaphore(1)

    /** The instance holding the write transaction, if any. */
    @Volatile
    var writer: Realm? = null
        private set

    /** Bumped whenever objects are added or removed, so live results know to query again. */
    @Volatile
    var version = 0L
        private set

    /** Open Realm instances on this store (guarded by Realm's instance lock). */
    var openInstances = 0

    class Snapshot internal constructor(
        val tables: Map<Class<*>, LinkedHashMap<Any, RealmObject>>,
        val values: IdentityHashMap<RealmObject, Array<Any?>>
    )

    private class ListCopy(val list: MutableList<Any?>, val items: List<Any?>)

    fun beginWrite(realm: Realm): Snapshot {
        writeLock.acquire()
        synchronized(this) {
            writer = realm
            val copy = HashMap<Class<*>, LinkedHashMap<Any, RealmObject>>()
            val values = IdentityHashMap<RealmObject, Array<Any?>>()
            for ((clazz, table) in tables) {
                copy[clazz] = LinkedHashMap(table)
                val fields = ModelInfo.of(clazz).fields.values.toList()
                for (obj in table.values) {
                    values[obj] = Array(fields.size) { i ->
                        val value = fields[i].get(obj)
                        @Suppress("UNCHECKED_CAST")
                        if (value is MutableList<*>) ListCopy(value as MutableList<Any?>, ArrayList(value)) else value
                    }
                }
            }
            return Snapshot(copy, values)
        }
    }

    fun endWrite() {
        writer = null
        writeLock.release()
    }

    /** Puts back the objects and field values held when the transaction began. */
    fun rollback(snapshot: Snapshot) {
        synchronized(this) {
            for (table in tables.values) {
                for (obj in table.values) {
                    if (!snapshot.values.containsKey(obj)) {
                        obj.realmStore = null
                        obj.realmRemoved = true
                    }
                }
            }
            tables.clear()
            for ((clazz, table) in snapshot.tables) {
                tables[clazz] = table
                val fields = ModelInfo.of(clazz).fields.values.toList()
                for (obj in table.values) {
                    obj.realmStore = this
                    obj.realmRemoved = false
                    val saved = snapshot.values[obj] ?: continue
                    for (i in fields.indices) {
                        val value = saved[i]
                        if (value is ListCopy) {
                            value.list.clear()
                            value.list.addAll(value.items)
                            fields[i].set(obj, value.list)
                        } else {
                            fields[i].set(obj, value)
                        }
                    }
                }
            }
            version++
        }
    }

    fun checkInWrite() {
        checkNotNull(writer) { "Cannot modify managed objects outside of a write transaction." }
    }

    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> objects(clazz: Class<E>): List<E> = synchronized(this) {
        tables[clazz]?.values?.toList() as List<E>? ?: emptyList()
    }

    fun add(obj: RealmObject) {
        synchronized(this) {
            val info = ModelInfo.of(obj.javaClass)
            val keyField = info.keyField
            val key: Any = if (keyField != null) keyOf(keyField.get(obj)) else Any()
            val table = tables.getOrPut(obj.javaClass) { LinkedHashMap() }
            require(!table.containsKey(key)) {
                "Primary key value already exists: ${keyField?.get(obj)} (${obj.javaClass.simpleName}.${keyField?.name})"
            }
            table[key] = obj
            obj.realmStore = this
            obj.realmKey = key
            obj.realmRemoved = false
            version++
        }
    }

    fun remove(obj: RealmObject) {
        synchronized(this) {
            val table = tables[obj.javaClass]
            val key = obj.realmKey
            if (table != null && key != null && table[key] === obj) table.remove(key)
            obj.realmStore = null
            obj.realmRemoved = true
            version++
        }
    }

    fun clear() {
        synchronized(this) {
            for (table in tables.values) {
                for (obj in table.values) {
                    obj.realmStore = null
                    obj.realmRemoved = true
                }
            }
            tables.clear()
            version++
        }
    }

    companion object {
        private val stores = HashMap<String, RealmStore>()
        private object NullKey

        fun forName(name: String): RealmStore = synchronized(stores) { stores.getOrPut(name) { RealmStore(name) } }

        /** Integer keys compare by value whatever their boxed type (Int, Long, Short, Byte). */
        fun keyOf(value: Any?): Any = when (value) {
            null -> NullKey
            is Int, is Long, is Short, is Byte -> (value as Number).toLong()
            else -> value
        }
    }
}

/** The persisted fields of a model class, found by reflection, and the field used as its key. */
internal class ModelInfo private constructor(val clazz: Class<*>) {
    val fields: Map<String, Field>

    /** The @PrimaryKey field, or the field chosen by the first createObject call (see keyFieldFor). */
    @Volatile
    var keyField: Field?
        private set

    init {
        val found = LinkedHashMap<String, Field>()
        val chain = ArrayList<Class<*>>()
        var c: Class<*>? = clazz
        while (c != null && c != RealmObject::class.java && c != Any::class.java) {
            chain.add(0, c)
            c = c.superclass
        }
        for (k in chain) {
            for (f in k.declaredFields) {
                if (Modifier.isStatic(f.modifiers) || Modifier.isTransient(f.modifiers) || f.isSynthetic) continue
                f.isAccessible = true
                found[f.name] = f
            }
        }
        fields = found
        keyField = found.values.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
    }

    fun field(name: String): Field =
        fields[name] ?: throw IllegalArgumentException("Invalid query: field '$name' not found in class '${clazz.simpleName}'.")

    /**
     * The field that receives a primary key value given to createObject. Classes without a
     * @PrimaryKey field use, in this order, a field named uniqueId or id, or else the first field
     * whose type can hold the value; the choice is then kept as that class's key.
     */
    fun keyFieldFor(value: Any?): Field = synchronized(this) {
        keyField?.let { return it }
        val chosen = listOfNotNull(fields["uniqueId"], fields["id"]).firstOrNull { Values.canHold(it.type, value) }
            ?: fields.values.firstOrNull { Values.canHold(it.type, value) }
            ?: throw IllegalArgumentException("'${clazz.simpleName}' has no primary key field for value $value")
        keyField = chosen
        return chosen
    }

    companion object {
        private val cache = ConcurrentHashMap<Class<*>, ModelInfo>()
        fun of(clazz: Class<*>): ModelInfo = cache.getOrPut(clazz) { ModelInfo(clazz) }
    }
}

/** Value conversions and comparisons used by queries, sorting and primary keys. */
internal object Values {
    private val integral = setOf<Class<*>>(
        Int::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!, Short::class.javaPrimitiveType!!,
        Byte::class.javaPrimitiveType!!, Integer::class.java, java.lang.Long::class.java,
        java.lang.Short::class.java, java.lang.Byte::class.java
    )
    private val floating = setOf<Class<*>>(
        Float::class.javaPrimitiveType!!, Double::class.javaPrimitiveType!!,
        java.lang.Float::class.java, java.lang.Double::class.java
    )

    fun isIntegral(type: Class<*>) = type in integral
    fun isFloating(type: Class<*>) = type in floating

    fun canHold(type: Class<*>, value: Any?): Boolean = when (value) {
        null -> !type.isPrimitive
        is Int, is Long, is Short, is Byte -> isIntegral(type)
        is Float, is Double -> isFloating(type)
        is Boolean -> type == Boolean::class.javaPrimitiveType || type == java.lang.Boolean::class.java
        else -> type.isInstance(value)
    }

    /** Converts an integer to the boxed type a field of [type] holds (Int key into an int field, etc.). */
    fun convert(type: Class<*>, value: Any?): Any? {
        if (value !is Number) return value
        return when (type) {
            Int::class.javaPrimitiveType, Integer::class.java -> value.toInt()
            Long::class.javaPrimitiveType, java.lang.Long::class.java -> value.toLong()
            Short::class.javaPrimitiveType, java.lang.Short::class.java -> value.toShort()
            Byte::class.javaPrimitiveType, java.lang.Byte::class.java -> value.toByte()
            Float::class.javaPrimitiveType, java.lang.Float::class.java -> value.toFloat()
            Double::class.javaPrimitiveType, java.lang.Double::class.java -> value.toDouble()
            else -> value
        }
    }

    fun equal(a: Any?, b: Any?): Boolean = when {
        a == null || b == null -> a == null && b == null
        a is Number && b is Number ->
            if (isWhole(a) && isWhole(b)) a.toLong() == b.toLong() else a.toDouble() == b.toDouble()
        else -> a == b
    }

    /** Orders values of one field; null sorts before everything else. */
    @Suppress("UNCHECKED_CAST")
    fun compare(a: Any?, b: Any?): Int = when {
        a == null || b == null -> if (a == null) (if (b == null) 0 else -1) else 1
        a is Number && b is Number ->
            if (isWhole(a) && isWhole(b)) a.toLong().compareTo(b.toLong()) else a.toDouble().compareTo(b.toDouble())
        a is Comparable<*> -> (a as Comparable<Any>).compareTo(b)
        else -> 0
    }

    private fun isWhole(n: Number) = n is Int || n is Long || n is Short || n is Byte
}

/** A field name, possibly dotted through linked objects ("owner.id"), resolved against a model class. */
internal class FieldPath(clazz: Class<*>, val path: String) {
    private val steps: List<Field>

    init {
        val names = path.split('.')
        val list = ArrayList<Field>()
        var current: Class<*> = clazz
        for ((i, name) in names.withIndex()) {
            val f = ModelInfo.of(current).field(name)
            list.add(f)
            if (i < names.size - 1) {
                require(RealmObject::class.java.isAssignableFrom(f.type)) { "Invalid query: field '$name' in '$path' is not a link to an object." }
                current = f.type
            }
        }
        steps = list
    }

    val type: Class<*> get() = steps.last().type

    fun valueOf(obj: Any): Any? {
        var current: Any? = obj
        for (f in steps) {
            current = f.get(current ?: return null)
        }
        return current
    }
}

/** What a query selects: class, conditions and order. Evaluated each time live results change. */
internal class QuerySpec<E : RealmObject>(
    val store: RealmStore,
    val clazz: Class<E>,
    val conditions: List<(E) -> Boolean>,
    val sortPath: FieldPath?,
    val sortOrder: Sort
) {
    fun evaluate(): List<E> {
        val rows = store.objects(clazz).filter { row -> conditions.all { it(row) } }
        val path = sortPath ?: return rows
        val comparator = Comparator<E> { a, b -> Values.compare(path.valueOf(a), path.valueOf(b)) }
        return rows.sortedWith(if (sortOrder == Sort.DESCENDING) comparator.reversed() else comparator)
    }

    fun sorted(fieldName: String, order: Sort) = QuerySpec(store, clazz, conditions, FieldPath(clazz, fieldName), order)
}
