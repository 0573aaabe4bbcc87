/*
 * Ad error from AdMob; its adType is fixed to Admob for every instance.
 */
package ads.model

class AdmobError(override val code: Int, override val message: String) : AdError2 {
    override val adType: AdType = AdType.Admob
}
