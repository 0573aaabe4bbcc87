package billing

/**
 * The listener for asynchronous result of [BillingManager.queryProductPrices].
 */
interface ProductQueryListener {
    /**
     * [BillingManager.queryProductPrices] was executed successfully.
     *
     * @param productPriceInfos list of [ProductPriceInfo] dataclass objects
     */
    fun onSuccess(productPriceInfos: List<ProductPriceInfo>)

    /**
     * Something went wrong at the [BillingManager.queryProductPrices].
     *
     * @param responseCode error code from Google billing library
     * @param debugMessage debug message that corresponds to the error.
     */
    fun onFailure(responseCode: Int, debugMessage: String)
}
