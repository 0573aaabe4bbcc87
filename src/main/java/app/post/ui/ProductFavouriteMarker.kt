/*
 * When invoked, marks the product as a favorite in place.
 */
package app.post.ui

import com.alsarex.kontakt.model.Product

class ProductFavouriteMarker(private val product: Product) : Function0<Unit> {
    override fun invoke() {
        product.isFavorite = true
    }
}
