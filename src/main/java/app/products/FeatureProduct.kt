package app.products

/**
 * An in-app product. The price is empty until billing reports one.
 */
open class FeatureProduct(val id: String) {
    val productType = "inapp"
    var price = ""
}

/**
 * Removes ads.
 */
object FirstFeatureProduct : FeatureProduct("feature_1")

/**
 * Unlocks sticker packs.
 */
object SecondFeatureProduct : FeatureProduct("feature_2")

/**
 * Unlocks template categories.
 */
object ThirdFeatureProduct : FeatureProduct("feature_3")

object FirstDonationProduct : FeatureProduct("donation_1")

object SecondDonationProduct : FeatureProduct("donation_2")

object ThirdDonationProduct : FeatureProduct("donation_3")

object ProductIds {
    fun all(): List<FeatureProduct> = listOf(
        FirstFeatureProduct, SecondFeatureProduct, ThirdFeatureProduct,
        FirstDonationProduct, SecondDonationProduct, ThirdDonationProduct
    )
}
