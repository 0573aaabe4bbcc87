/*
 * Counterpart of HidePhotoListener: it makes the fragment's photo view VISIBLE only once the
 * animation ends, not when it starts.
 */
package com.alsarex.kontakt.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class ShowPhotoListener(val fragment: GroupFragment): AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        fragment.mPhotoView.setVisibility(View.VISIBLE)
    }
}
