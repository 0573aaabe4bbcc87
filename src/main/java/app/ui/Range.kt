/*
 * Holds an integer span and the step used to walk it.
 */
package app.ui

data class Range(
        val min: Int,
        val max: Int,
        private val defaultIncrement: Int
) {
    /**
     * If the span is shorter than the default increment, the step drops to 1. For example, 0..5
     * with increment 10 gives a step of 1, while 0..100 with increment 10 gives a step of 10.
     */
    val step: Int = if (max - min < defaultIncrement) 1 else defaultIncrement
}
