/*
 * Immutable pair of ints that supports destructuring, as in val (a, b) = pair.
 */
package app.util

class IntPair(val first: Int, val second: Int) {
    operator fun component1() = first

    operator fun component2() = second
}
