package billing

/**
 * Interface for listening to the result of the purchase flow launched by [BillingManager].
 */
fun interface PurchaseResultListener {
    /**
     * A functional interface, so callers can pass a lambda taking two string lists.
     */
    fun onResult(first: List<String>, second: List<String>)
}
