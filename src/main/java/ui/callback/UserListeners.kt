/*
 * Joins the user click and user action listeners into one interface to implement.
 */
package ui.callback

interface UserListeners : UserClickListener, UserActionListener
