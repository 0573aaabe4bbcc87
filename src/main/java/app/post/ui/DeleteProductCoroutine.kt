/*
 * Deletes a market product through MarketApi from a coroutine and reports the result with a toast
 * on the main thread. A failed call shows a generic error toast. A false result ends silently, and
 * a true result shows the product-deleted toast.
 */
package app.post.ui

import android.widget.Toast
import app.vk.api.MarketApi
import ui.callback.Result
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Product
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteProductCoroutine(product: Product) {
    // Any result that is not a Failure is cast to Success<Boolean>, so its boolean says whether
    // the item was deleted.
    val deleted = when (val result = MarketApi.deleteItem(product.owner_id, product.id)) {
        is Result.Failure -> {
            // Toasts must be shown on the main thread, and withContext switches there whatever
            // dispatcher the caller uses. If App.context is null, nothing is shown.
            withContext(Dispatchers.Main) {
                App.context?.let {
                    Toast.makeText(it, R.string.an_error_occurred, Toast.LENGTH_SHORT).show()
                }
            }
            return
        }
        else -> {
            (result as Result.Success<Boolean>).result
        }
    }
    if (!deleted) return
    withContext(Dispatchers.Main) {
        val res = if (deleted) R.string.product_deleted else R.string.product_not_deleted
        App.context?.let {
            Toast.makeText(it, res, Toast.LENGTH_SHORT).show()
        }
    }
}
