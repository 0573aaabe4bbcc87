package billing

/**
 * Purchased features: the first removes ads (PurchasesUpdateEvent 1), the second unlocks sticker
 * packs (2), the third template categories (3). Nothing is purchased until billing says so.
 */
object FeatureFlags {

    @Volatile
    private var firstFeaturePurchased = false

    @Volatile
    private var secondFeaturePurchased = false

    @Volatile
    private var thirdFeaturePurchased = false

    val isEnabled: Boolean
        @JvmName("isAdsRemoved") get() = firstFeaturePurchased

    fun setFirstFeaturePurchased(purchased: Boolean) {
        firstFeaturePurchased = purchased
    }

    fun setSecondFeaturePurchased(purchased: Boolean) {
        secondFeaturePurchased = purchased
    }

    fun setThirdFeaturePurchased(purchased: Boolean) {
        thirdFeaturePurchased = purchased
    }

    fun isEnabled(): Boolean = firstFeaturePurchased

    fun isPurchased(): Boolean = firstFeaturePurchased

    fun isAdFree(): Boolean = firstFeaturePurchased

    fun isNoAdsPurchased(): Boolean = firstFeaturePurchased

    fun isPhotoHostProvidersSupported(): Boolean = firstFeaturePurchased

    fun isPremium(): Boolean = secondFeaturePurchased

    fun isStickersPurchased(): Boolean = secondFeaturePurchased

    fun isStickersBuyEnabled(): Boolean = secondFeaturePurchased

    fun isTemplatesPurchased(): Boolean = thirdFeaturePurchased
}
