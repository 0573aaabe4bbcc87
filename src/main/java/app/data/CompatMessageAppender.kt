/*
 * Wraps a style object as a function that hands each message to it.
 */
package app.data

import androidx.core.app.u

private class CompatMessageAppender(
        private val style: u.g
) : (u.g.e) -> Unit {
    fun addMessage(message: u.g.e) {
        style.h(message)
    }
    /**
     * Lets the wrapper be passed wherever a message consumer function is expected.
     */
    override fun invoke(message: u.g.e) = addMessage(message)
}
