/*
 * Names which side's swipe buttons are showing, or that none are.
 */
package swipe

enum class ButtonsState {
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE
}
