/*
 * Combines BaseActionCallback and Analytics into one callback type, adding no members.
 */
package ui.callback

interface ActionCallback
    : BaseActionCallback, Analytics
