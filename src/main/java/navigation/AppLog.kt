/*
 * Supplies one fixed log tag, the same string on every call.
 */
package navigation

object AppLog {
    fun tag(): String = "App"
}
