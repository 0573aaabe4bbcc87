/*
 * Declares the two callbacks BillingManager uses to report acknowledgement outcomes: one for
 * already-acknowledged purchases, one for client acknowledgement results.
 */
package billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * Receives the results of acknowledging purchases in [BillingManager].
 */
internal interface PurchaseAcknowledgeListener {
    fun onPurchaseAcknowledged(purchase: Purchase, billingResult: BillingResult, listener: PurchaseResultListener?)
    fun onPurchaseConsumed(purchase: Purchase, billingResult: BillingResult, listener: PurchaseResultListener?)
}
