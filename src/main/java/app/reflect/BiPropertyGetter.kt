package app.reflect

import app.functional.Function2

/**
 * Property whose value is read from two receivers.
 */
interface BiPropertyGetter<D, E, V> : KProperty<V>, Function2<D, E, V> {

    /**
     * Getter of this property.
     */
    val getter: Getter<D, E, V>

    /**
     * Returns the value of this property for [receiver] and [extra].
     */
    fun getValue(receiver: D, extra: E): V

    /**
     * Getter function of a [BiPropertyGetter].
     */
    interface Getter<D, E, V> : FunctionDescriptor<V>, Function2<D, E, V>

}
