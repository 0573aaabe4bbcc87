/*
 * Joins the group click and group action listeners into one interface to implement.
 */
package ui.callback

interface GroupListeners : GroupClickListener, GroupActionListener
