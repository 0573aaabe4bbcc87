/*
 * Empty interface; implementing it adds no methods to a type.
 */
package ui.callback

interface Analytics
