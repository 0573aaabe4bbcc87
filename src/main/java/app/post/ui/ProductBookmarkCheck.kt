/*
 * When invoked, removes the product from faves by its owner id and id.
 */
package app.post.ui

import com.alsarex.kontakt.model.Product
import app.vk.api.VKFave
import ui.callback.Result

class ProductBookmarkCheck(private val product: Product) : Function0<Result<Boolean>> {
    override fun invoke(): Result<Boolean> =
        VKFave.removeProduct(product.owner_id, product.id)
}
