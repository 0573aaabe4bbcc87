/*
 * Ad error tied to no ad network; its adType is fixed to None.
 */
package ads.model

class NoAdError(override val code: Int, override val message: String) : AdError2 {
    override val adType: AdType = AdType.None
}
