/*
 * Supplies ViewPager pages that each show one photo from a PhotoManager, chosen by the optional
 * post, message or comment and the page position, and loaded with Glide into a PhotoView. The page
 * count is read from the source on every call. getCount, instantiateItem and destroyItem each
 * compare the source's overall photo size with the last value seen, and call notifyDataSetChanged
 * when it differs.
 */
package app.adapter

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import app.ui.PhotoView
import app.ui.SpinnerDrawable
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.bumptech.glide.RequestManager
import ui.callback.PhotoManager

class PhotoPagerAdapter(
    var glide: RequestManager, private var photoSource: PhotoManager?,
    private val post: Post? = null,
    private val message: Message? = null,
    private val comment: Comment? = null,
    var clickListener: View.OnClickListener? = null
) : PagerAdapter() {

    /**
     * It is -1 until the first check stores a size from photoSource, and it stays -1 while
     * photoSource is null.
     */
    private var revision: Int = -1

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
        photoSource?.let {
            if (revision != it.getPhotosSize()) {
                revision = it.getPhotosSize()
                notifyDataSetChanged()
            }
        }
    }

    override fun getCount(): Int {
        photoSource?.let {
            if (revision != it.getPhotosSize()) {
                revision = it.getPhotosSize()
                notifyDataSetChanged()
            }
        }
        // A null source yields zero pages.
        return photoSource?.getPhotosSize(post, message, comment) ?: 0
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val photoView = PhotoView(container.context)
        val photo = photoSource?.getPhoto(post, message, comment, position)
        // If no photo is returned, an empty PhotoView is still added, so the pager gets a page for
        // this position.
        photo?.let { vPhoto ->
            glide.load(vPhoto.getMaxPhoto())
                .placeholder(SpinnerDrawable(container.context))
                .dontTransform()
                .into(photoView)
        }
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        photoSource?.let {
            if (revision != it.getPhotosSize()) {
                revision = it.getPhotosSize()
                notifyDataSetChanged()
            }
        }
        // A confirmed single tap passes the photo view to clickListener; the double-tap callbacks
        // return false, so this listener leaves double taps unconsumed.
        photoView.setOnDoubleTapListener(object : GestureDetector.OnDoubleTapListener {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                clickListener?.onClick(photoView)
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                return false
            }

            override fun onDoubleTapEvent(e: MotionEvent): Boolean {
                return false
            }

        })
        return photoView
    }

    /**
     * instantiateItem returns the page view itself as its key, so the identity check matches each
     * page with its view.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`
}
