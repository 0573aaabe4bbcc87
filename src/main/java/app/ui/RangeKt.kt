/*
 * Integer division truncates the count, so 0..25 with step 10 gives 2.
 */
package app.ui

fun Range.stepCount() = (max - min) / step
