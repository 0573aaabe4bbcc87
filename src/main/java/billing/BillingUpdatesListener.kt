package billing

import com.android.billingclient.api.Purchase

/**
 * Listener to the updates that happen when purchases list was updated or purchase was completed.
 */
interface BillingUpdatesListener {
    /**
     * This gets called in a result of purchases update (new purchase was completed).
     * Contains the purchases in the purchased state.
     *
     * @param purchases the purchased purchases.
     */
    fun onPurchasesResult(purchases: List<Purchase?>)

    /**
     * Called when the billing client setup finished successfully.
     */
    fun onBillingReady()
}
