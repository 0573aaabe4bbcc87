/*
 * Its only constructor is private, so only code inside the class body can call it.
 */
package app.marker

abstract class GuardedBase<T> private constructor()
