/*
 * A tappable card for a product attached to a post, showing a thumbnail, title and price. bind
 * loads the thumbnail through the given Glide RequestManager and picks the text colour from mode.
 * A tap opens the post screen for the product.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.kontakt.extensions.isDarkTextColor
import app.kontakt.extensions.startPostActivity
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Product
import com.bumptech.glide.RequestManager

class PostProductView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val imageView: AppCompatImageView
    private val titleView: TextView
    private val priceView: TextView

    init {
        inflate(context, com.alsarex.kontakt.R.layout.view_post_product, this)

        imageView = findViewById(com.alsarex.kontakt.R.id.product_image)
        titleView = findViewById(com.alsarex.kontakt.R.id.product_title)
        priceView = findViewById(com.alsarex.kontakt.R.id.product_price)
    }


    fun bind(product: Product, mode: Int, glide: RequestManager) {
        // The request is cloned, then loaded at 80% of the target size with no animation and
        // centerInside scaling.
        glide.asDrawable().clone()
                .load(product.thumb_photo)
                .sizeMultiplier(0.8f)
                .dontAnimate()
                .centerInside()
                .into(imageView)

        // Define text color
        val ta = context.theme.obtainStyledAttributes(intArrayOf(
                R.attr.mainTextColor
        ))
        // Mode 1 picks black or white from the dark-text check. Mode 0 and every other value use
        // the theme's mainTextColor, with white as the fallback.
        val textColor = when (mode) {
            0 -> ta.getColor(0, Color.WHITE)
            1 -> {
                if (isDarkTextColor(context)) Color.BLACK else Color.WHITE
            }
            else -> {
                ta.getColor(0, Color.WHITE)
            }
        }
        ta.recycle()
        titleView.setTextColor(textColor)
        priceView.setTextColor(textColor)

        titleView.text = product.title
        priceView.text = product.price.text
        // Each bind replaces the click listener, so a recycled view always opens the last bound
        // product.
        setOnClickListener { v -> onProductClick(this, product, v) }
    }

    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    private fun onProductClick(postProduct: PostProductView, product: Product, v: View) {
        postProduct.context.startPostActivity(product = product)
    }

    companion object

}
