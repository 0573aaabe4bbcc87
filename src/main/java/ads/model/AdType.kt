/*
 * Identifies which ad network an error came from, or None for no network.
 */
package ads.model

enum class AdType {
    Admob, Yandex, None
}
