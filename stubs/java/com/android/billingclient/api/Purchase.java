// Stand-in for Play Billing's Purchase: a purchase the user owns. It cannot be created, so no
// purchase is ever reported.
package com.android.billingclient.api;

import java.util.ArrayList;

public final class Purchase {
    private Purchase() {
    }

    public int getPurchaseState() {
        return PurchaseState.UNSPECIFIED_STATE;
    }

    public String getPurchaseToken() {
        return "";
    }

    public boolean isAcknowledged() {
        return false;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>();
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
