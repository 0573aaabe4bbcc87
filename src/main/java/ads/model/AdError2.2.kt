package ads.model

/**
 * Common error shape, so callbacks need not know which network failed.
 */
interface AdError2 {
    val message: String
    val code: Int
}
