/*
 * Holds typed keys mapped to values for view model creation; Empty answers null for every key.
 */
package viewmodel

abstract class CreationExtras {

    val values = mutableMapOf<Key<*>, Any?>()

    abstract operator fun <T> get(key: Key<T>): T?

    interface Key<T>

    object Empty: CreationExtras() {

        override fun <T> get(key: Key<T>): T? {
            return null
        }
    }
}
