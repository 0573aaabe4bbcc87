/*
 * Starts from a copy of another extras' values map, then reads and sets entries by key; a missing
 * key reads as null.
 */
package viewmodel

class MutableCreationExtras(initialExtras: CreationExtras = CreationExtras.Empty): CreationExtras() {

    init {
        values.putAll(initialExtras.values)
    }

    override fun <T> get(key: Key<T>): T? {
        return values[key] as T?
    }

    operator fun <T> set(key: Key<T>, value: T) {
        values[key] = value
    }
}
