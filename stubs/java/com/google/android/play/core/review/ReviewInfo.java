// Stand-in for Play Core's ReviewInfo: the token of a review request; carries nothing off-device.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
