/*
 * LinearLayoutManager variant that turns off predictive item animations for any RecyclerView using
 * it.
 */
package com.alsarex.kontakt.utils

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

open class NpaLinearLayoutManager(context: Context) :
    LinearLayoutManager(context) {
    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }
}
