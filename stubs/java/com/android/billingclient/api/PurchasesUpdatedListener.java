// Stand-in for Play Billing's PurchasesUpdatedListener: receives the end of a purchase flow, which
// off-device is always USER_CANCELED with no purchases.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
