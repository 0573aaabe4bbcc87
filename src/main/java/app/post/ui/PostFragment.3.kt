package app.post.ui

import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.layoutPostTreeInContext
import app.vk.api.MarketApi
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.PostAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.SubComment
import com.alsarex.kontakt.vk.api.model.VKApiProductGetResponse
import com.quavito.flexinput.fragment.FlexInputFragment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.callback.Result

class PostFragment : Fragment() {

    private fun layoutPost(w: Int, h: Int) {
        val activity = activity
        val post = post
        // Does nothing until the fragment is attached and a post is set.
        if (activity != null && post != null) {
            layoutPostTreeInContext(post, activity, w, h)
        }
    }

    private suspend fun applyCommentUpdate(
        adapter: PostAdapter,
        tempComment: Comment,
        commentId: Int,
        isReply: Boolean,
        comment: Comment,
        views: Int,
        votes: Int,
        context: FragmentActivity,
        score: Int
    ) {
        // The adapter is touched only after this IO block returns.
        withContext(Dispatchers.IO) {
            updateCommentState(isReply, views, votes, comment, context, score)
        }

        val items = adapter.items
        // Matches either the temporary comment by identity or any row that already carries the
        // server id, so the confirmed comment replaces that row instead of being added twice.
        val tempIndex = items.indexOfFirst { item ->
            (item is Comment && (tempComment === item || item.id == commentId)) ||
            (item is SubComment && (tempComment === item.comment || item.id == commentId))
        }

        if (tempIndex >= 0) {
            val finalItem = if (isReply) SubComment(1, comment) else comment
            items[tempIndex] = finalItem
            adapter.notifyItemChanged(tempIndex)
        } else {
            val insertPosition = if (isReply) {
                var parentIndex = -1
                // Finds the parent row, then skips past its existing replies, so a new reply lands
                // at the end of that thread. With the parent at 3 and replies at 4 and 5, the
                // reply goes in at 6.
                for (i in items.indices) {
                    val item = items[i]
                    val matches = (item is Comment && item.id == comment.reply_to_comment) ||
                        (item is SubComment && item.id == comment.reply_to_comment)
                    if (matches) {
                        parentIndex = i + 1
                        while (parentIndex < items.size && items[parentIndex] is SubComment) {
                            parentIndex++
                        }
                        break
                    }
                }
                if (parentIndex >= 0) {
                    items.add(parentIndex, SubComment(1, comment))
                    adapter.notifyItemInserted(parentIndex)
                    parentIndex
                } else {
                    // If the parent row is not in the list, the reply is appended at the end
                    // rather than dropped.
                    items.add(SubComment(1, comment))
                    adapter.notifyItemInserted(items.lastIndex)
                    items.lastIndex
                }
            } else {
                items.add(comment)
                adapter.notifyItemInserted(items.lastIndex)
                items.lastIndex
            }
            // Only new rows are scrolled to. A row replaced in place keeps the current scroll
            // position.
            layoutManager.scrollToPosition(insertPosition)
        }
    }

    private suspend fun refreshProduct(productRef: Ref.ObjectRef<Product>) {
        var product = productRef.element
        // Item ids have the form "ownerId_id". For example, owner -1 and id 5 give "-1_5".
        val itemId = "${product.owner_id}_${product.id}"
        val result = MarketApi.getItemsById(listOf(itemId))

        when (result) {
            is Result.Success -> {
                val response = (result as Result.Success<VKApiProductGetResponse>).result
                val firstProduct = response.items.firstOrNull()
                // An empty result is treated as an error, and the product reference is left
                // unchanged.
                if (firstProduct == null) {
                    Log.d("PostFragment", "get product, empty product list")
                    App.appContext()?.let { ctx ->
                        Toast.makeText(ctx, ctx.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                    }
                    return
                }
                product = firstProduct
                // Writes back through the reference so the caller sees the refreshed product.
                productRef.element = product
                setProduct(product)

                val adapter = adapter as? PostAdapter ?: return
                post = mapProduct(product)
                adapter.setPost(post!!)

                // Slot 0 holds the product. An existing product row is replaced, otherwise one is
                // inserted, and the notify call below must match which of these happened.
                var isFirstInsert = true
                val items = adapter.items
                if (items.isEmpty()) {
                    items.add(0, product)
                } else if (items.firstOrNull() is Product) {
                    items[0] = product
                    isFirstInsert = false
                } else {
                    items.add(0, product)
                }

                withContext(Dispatchers.Main) {
                    if (isFirstInsert) {
                        adapter.notifyItemInserted(0)
                    } else {
                        adapter.notifyItemChanged(0)
                    }
                    onLoadComplete()
                    setBusy(true)
                }
            }
            is Result.Failure -> {
                val ex = result.exception
                // VK error 15: access denied
                if (ex != null && ex.code == 15) {
                    setPendingScroll(true)
                    val adapter = adapter as? PostAdapter ?: return
                    val items = adapter.items
                    items.clear()
                    items.add(PostAdapter.AccessErrorItem())

                    withContext(Dispatchers.Main) {
                        val ctx = context
                        val placeholder = ctx?.getString(R.string.post_comments_closed)
                        if (ctx != null && placeholder != null) {
                            inputFragment?.e5(false, placeholder)
                        }
                        adapter.notifyDataSetChanged()
                    }
                } else {
                    Log.e("PostFragment", "get product error: ${result.error}")
                    App.appContext()?.let { ctx ->
                        Toast.makeText(ctx, ctx.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                    }
                }
                // Runs after either failure branch, but not when the adapter is not a PostAdapter.
                withContext(Dispatchers.Main) {
                    onLoadComplete()
                }
            }
        }
    }

    private val inputFragment: FlexInputFragment?
        get() = null

    private fun updateCommentState(
        isReply: Boolean,
        views: Int,
        votes: Int,
        comment: Comment,
        context: FragmentActivity,
        score: Int
    ): Unit = throw NotImplementedError()

    private fun mapProduct(product: Product): Post = throw NotImplementedError()

    private fun setProduct(product: Product?) {}

    private fun setBusy(busy: Boolean) {}

    fun onLoadComplete() {}

    private fun setPendingScroll(pending: Boolean) {}

    private val adapter: RecyclerView.Adapter<*>?
        get() = null

    private var post: Post? = null

    private val layoutManager: RecyclerView.LayoutManager
        get() = throw NotImplementedError()
}
