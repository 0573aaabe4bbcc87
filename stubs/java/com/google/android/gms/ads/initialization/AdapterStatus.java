// Stand-in for Google Mobile Ads' AdapterStatus: the state and description of one adapter.
package com.google.android.gms.ads.initialization;

public final class AdapterStatus {
    private final State initializationState;
    private final String description;

    public AdapterStatus(State initializationState, String description) {
        this.initializationState = initializationState;
        this.description = description;
    }

    public State getInitializationState() {
        return initializationState;
    }

    public String getDescription() {
        return description;
    }

    public enum State {
        NOT_READY,
        READY
    }
}
