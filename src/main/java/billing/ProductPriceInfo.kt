package billing

/**
 * Data class with information about a purchasable in-app product.
 * This is containing only the necessary data for the usage in this lib.
 */
data class ProductPriceInfo(
    val productId: String,
    val price: String,
)
