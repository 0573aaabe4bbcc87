package app.util

/**
 * A plain class, not a data class, so equality is by reference.
 */
class IntPair(val first: Int, val second: Int)
