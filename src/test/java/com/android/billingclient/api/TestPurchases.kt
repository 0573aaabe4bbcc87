package com.android.billingclient.api

/**
 * Test code alone: makes the billing stand-in report products as bought (purchased and
 * acknowledged), as Play would for an account that paid. The app reads them at its start, when its
 * billing queries the purchases; [clear] puts the stand-in back to unpaid.
 */
object TestPurchases {
    fun own(vararg productIds: String) {
        productIds.forEach { BillingClient.owned += Purchase(it) }
    }

    fun clear() = BillingClient.owned.clear()
}
