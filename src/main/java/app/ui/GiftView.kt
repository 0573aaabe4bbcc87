/*
 * Shows a single gift image inside a vertical layout and sizes it as a square from the screen
 * dimensions. `bind` loads the thumbnail with a spinner placeholder and then works out the
 * square's size and left margin. Image clicks go through this view: `setOnImageClickListener`
 * stores the caller's listener and `onClick` forwards each click to it.
 */
package app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.LinearLayoutCompat
import app.kontakt.extensions.getActionBarSize
import app.util.DisplayUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Gift
import com.bumptech.glide.RequestManager

class GiftView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayoutCompat(context, attrs, defStyle), View.OnClickListener {

    private val imageView: ImageView
    var mListener: View.OnClickListener? = null
    /**
     * The value 100 marks the width as not yet measured. The first `bind` that sees it replaces it
     * with the screen width minus the edge margins, and any other value set by a caller is used as
     * it is.
     */
    var layoutWidth: Int = 100
    var horizontalMargin = 32

    private companion object {}

    init {
        imageView = inflate(context, R.layout.view_gift, this)
                .findViewById(R.id.gift)
        orientation = LinearLayoutCompat.VERTICAL
    }

    fun bind(
            gift: Gift,
            glide: RequestManager
    ) {
        glide.load(gift.thumb256)
                .placeholder(SpinnerDrawable(context))
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .into(imageView)

        val metrics = resources.displayMetrics
        if (layoutWidth == 100) {
            horizontalMargin = resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                    resources.getDimensionPixelSize(R.dimen.right_edge_margin)
            layoutWidth = metrics.widthPixels - horizontalMargin
        }
        // As an example, a 1080 px wide screen with 64 px of edge margins gives a `layoutWidth` of
        // 1016 and an `imageWidth` of 508.
        val imageWidth = layoutWidth / 2 // deals with only half of the screen

        val statusBarHeight = DisplayUtils.getStatusBarHeight(context);
        val actionBarHeight =
                resources.getDimensionPixelSize(R.dimen.left_edge_margin) +
                        resources.getDimensionPixelSize(R.dimen.right_edge_margin) +
                        statusBarHeight +
                        context.getActionBarSize() +
                        DisplayUtils.getActionBarHeight(context);
        // The available height is the screen height minus the edge margins, the status bar and the
        // two action-bar sizes added above.
        var imageHeight = metrics.heightPixels - actionBarHeight

        var width = imageWidth
        var height = imageWidth * 256 / 256
        var leftMargin = 0
        var topMargin = 0

        // When the available height is positive but shorter than the square, the square shrinks to
        // that height and is centred horizontally. For example, with `imageWidth` 508 and
        // `imageHeight` 400, the image becomes 400 × 400 with a left margin of (508 − 400) / 2 =
        // 54. A height of zero or less keeps the full square.
        if (imageHeight in 1 until height) {
            width = imageHeight * 256 / 256
            height = imageHeight
            leftMargin = (imageWidth - width) / 2
            if (leftMargin < 0) {
                leftMargin = 0
            }
        }

        // Set aspect ratio
        val layoutParams = LinearLayoutCompat
                .LayoutParams(width, height)
                .apply {
                    setMargins(leftMargin, topMargin, 0, 0)
                }

        imageView.layoutParams = layoutParams
    }

    /**
     * The image view's click handler is this view, so replacing `mListener` changes the target
     * without touching the image view again.
     */
    fun setOnImageClickListener(listener: View.OnClickListener) {
        mListener = listener
        imageView.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        mListener?.onClick(view)
    }

}
