/*
 * When invoked, adds the product to faves by its owner id and id.
 */
package app.post.ui

import app.vk.api.VKFave
import com.alsarex.kontakt.model.Product
import ui.callback.Result

class ProductBookmarkSet(private val product: Product) : Function0<Result<Boolean>> {
    override fun invoke(): Result<Boolean> =
        VKFave.addProduct(product.owner_id, product.id)
}
