/*
 * Single-method callback that receives an Intent; it can be written as a lambda.
 */
package app.launch

import android.content.Intent

fun interface IntentCallback {
    fun handle(intent: Intent)
}
