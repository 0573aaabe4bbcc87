/*
 * Common shape for ad errors: a numeric code, a message and the ad source.
 */
package ads.model

sealed interface AdError2 {
    val code: Int
    val message: String
    val adType: AdType
}
