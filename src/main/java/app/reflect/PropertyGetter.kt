package app.reflect

import app.functional.Function1

/**
 * Property whose value is read from a single receiver.
 */
interface PropertyGetter<T, V> : KProperty<V>, Function1<T, V> {

    /**
     * Getter of this property.
     */
    val getter: Getter<T, V>

    /**
     * Returns the value of this property for [receiver].
     */
    fun get(receiver: T): V

    /**
     * Getter function of a [PropertyGetter].
     */
    interface Getter<T, V> : FunctionDescriptor<V>, Function1<T, V>

}
