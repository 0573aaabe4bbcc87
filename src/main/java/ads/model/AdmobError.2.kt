package ads.model

/**
 * Code comes from LoadAdError, and 0 is also used when loading is refused locally.
 */
class AdmobError(
    override val code: Int,
    override val message: String
): AdError2
