// Stand-in for Play Billing's PurchasesResponseListener: receives a purchase query's answer, which
// off-device is always an empty list.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
