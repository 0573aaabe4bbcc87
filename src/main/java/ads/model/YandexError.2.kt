package ads.model

/**
 * Carries the AdRequestError code, with its description as the message.
 */
class YandexError(
    override val code: Int,
    override val message: String
): AdError2
