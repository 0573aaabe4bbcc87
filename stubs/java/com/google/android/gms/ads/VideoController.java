// Stand-in for Google Mobile Ads' VideoController: keeps a mute flag; there is never video content,
// so the lifecycle callbacks are never called.
package com.google.android.gms.ads;

public final class VideoController {
    private boolean muted = true;

    public VideoController() {
    }

    public void mute(boolean mute) {
        this.muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean hasVideoContent() {
        return false;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }
}
