package com.android.billingclient.api

/**
 * Test code alone: the account buys products at Play (as with a promo code, outside the app). The
 * billing stand-in then reports them bought (purchased and acknowledged) to the running app's
 * listener and to every later purchase query; [clear] puts the stand-in back to unpaid.
 */
object TestPurchases {
    fun own(vararg productIds: String) {
        productIds.forEach {
            val purchase = Purchase(it)
            BillingClient.owned += purchase
            BillingClient.latest?.reportPurchase(purchase)
        }
    }

    fun clear() = BillingClient.owned.clear()
}
