/*
 * Subclasses WebView so that, on Android versions below API 23, both constructors hand the parent
 * a context built from an empty Configuration instead of the caller's context.
 */
package com.alsarex.common

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebView

class LollipopFixedWebView : WebView {

    constructor(context: Context) : super(applyLegacyConfiguration(context))

    constructor(context: Context, attrs: AttributeSet) : super(applyLegacyConfiguration(context), attrs)

    companion object ContextHelper {
        // Below API 23 the WebView gets a context with a default configuration
        @SuppressLint("NewApi")
        private fun applyLegacyConfiguration(context: Context): Context {
            var context = context
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Configuration() is created empty, so this context does not carry the caller's
                // configuration values.
                context = context.createConfigurationContext(Configuration())
            }
            // On API 23 and above, the caller's context is returned unchanged.
            return context
        }
    }
}
