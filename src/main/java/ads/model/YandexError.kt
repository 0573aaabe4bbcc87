/*
 * Ad error from Yandex; its adType is fixed to Yandex for every instance.
 */
package ads.model

class YandexError(override val code: Int, override val message: String) : AdError2 {
    override val adType: AdType = AdType.Yandex
}
