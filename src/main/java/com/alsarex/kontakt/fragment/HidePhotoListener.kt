/*
 * Hides the fragment's photo view with GONE once its animation ends, so it stops taking layout
 * space.
 */
package com.alsarex.kontakt.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class HidePhotoListener(val fragment: GroupFragment): AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        fragment.mPhotoView.setVisibility(View.GONE)
    }
}
