/*
 * Single callback interface; implementers receive onClear with no arguments.
 */
package input

interface ClearListener {
    fun onClear()
}
