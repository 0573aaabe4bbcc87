/*
 * Empty interface; it declares no methods to implement.
 */
package ui.callback

interface ChangeAccountCallback
