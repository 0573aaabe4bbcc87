/*
 * Draws up to four remote images inside a single View, using Fresco's MultiDraweeHolder instead of
 * child image views. Each setter loads its URI or URIs into a fresh holder, with one hierarchy per
 * image. Attach and detach events, including temporary ones, are forwarded to that holder, so
 * requests start and stop with the view. On each draw, the image count picks a layout from borders
 * and corners, each drawable gets its tile bounds and corner radii, and the view invalidates
 * itself again.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.DraweeHolder
import com.facebook.drawee.view.MultiDraweeHolder
import com.facebook.imagepipeline.image.ImageInfo

class MultiDraweeView : View {

    /**
     * Holds one DraweeHolder per image and is replaced by each setter. A null argument releases
     * the current holder and leaves it in place but empty; it stays null only if no image was ever
     * set.
     */
    private var controller: MultiDraweeHolder<GenericDraweeHierarchy>? = null
    /**
     * Hierarchies in the same order as the holders; the RoundingParams of each one is rewritten on
     * every draw.
     */
    private var images: ArrayList<GenericDraweeHierarchy> = ArrayList()

    // Image bounds for one to four images
    var borders: ArrayList<ArrayList<IntArray>> = ArrayList()
        get() {
            // Built from the current width and height, then cached until the size changes.
            // Index by count minus one; each entry is left, top, right, bottom. At
            // 200x100 with two images: [0,0,100,100] and [100,0,200,100]. Four images go clockwise
            // from top-left.
            if (field.size == 0) {
                val w = width
                val h = height
                field = arrayListOf(
                    arrayListOf(
                        intArrayOf(  0,   0, w, h)
                    ), arrayListOf(
                        intArrayOf(  0,   0, w/2, h),
                        intArrayOf(w/2, 0, w,   h)
                    ), arrayListOf(
                        intArrayOf(  0,   0, w/2, h),
                        intArrayOf(w/2, 0, w,   h/2),
                        intArrayOf(w/2, h/2, w,   h)
                    ), arrayListOf(
                        intArrayOf(  0,   0, w/2, h/2),
                        intArrayOf(w/2, 0, w,   h/2),
                        intArrayOf(w/2, h/2, w,   h),
                        intArrayOf(  0, h/2, w/2,   h)
                    )
                )
            }
            return field
        }

    // Corner radii of each image, by image count
    var corners: ArrayList<ArrayList<FloatArray>> = ArrayList()
        get() {
            // An empty list means the table has not yet been built for the current size. If it is
            // read before layout, zeros are cached until onSizeChanged clears it.
            if (field.size == 0) {
                val hw_ = (width/2).toFloat()
                val hh_ = (height/2).toFloat()
                val _0f = 0f
                field = arrayListOf(
                    arrayListOf(
                        floatArrayOf(
                            /*top-left*/  hw_, hh_,
                            /*top-right*/ hw_, hh_,
                            /*b-right*/   hw_, hh_,
                            /*b-left*/    hw_, hh_
                        )
                    ), arrayListOf(
                        floatArrayOf(hw_, hh_,    _0f, _0f,   _0f, _0f,  hw_, hh_),
                        floatArrayOf(_0f, _0f,    hw_, hh_,   hw_, hh_,  _0f, _0f)
                    ), arrayListOf(
                        floatArrayOf(hw_, hh_,    _0f, _0f,   _0f, _0f,  hw_, hh_),
                        floatArrayOf(_0f, _0f,    hw_, hh_,   _0f, _0f,  _0f, _0f),
                        floatArrayOf(_0f, _0f,    _0f, _0f,   hw_, hh_,  _0f, _0f)
                    ), arrayListOf(
                        floatArrayOf(hw_, hh_,    _0f, _0f,   _0f, _0f,  _0f, _0f),
                        floatArrayOf(_0f, _0f,    hw_, hh_,   _0f, _0f,  _0f, _0f),
                        floatArrayOf(_0f, _0f,    _0f, _0f,   hw_, hh_,  _0f, _0f),
                        floatArrayOf(_0f, _0f,    _0f, _0f,   _0f, _0f,  hw_, hh_)
                    )
                )
            }
            return field
        }

    companion object {
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Emptying both tables makes the next draw rebuild them from the new width and height.
        borders = ArrayList()
        corners = ArrayList()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        controller?.onAttach()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        controller?.onDetach()
    }

    /**
     * Drops each drawable's callback first, so images from the old holder stop invalidating this
     * view, then empties the holder.
     */
    fun releaseImages() {
        for (i in 0 until (controller?.size() ?: 0))
            controller?.get(i)?.topLevelDrawable?.callback = null
        controller?.clear()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        controller?.onDetach()
    }

    override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        controller?.onAttach()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Whenever anything draws, size is 1 to 4, because setImageUris caps at four and the other
        // setters add one image. So size-1 always indexes a valid table entry.
        val size = controller?.size() ?: 0
        for (i in 0 until size) {
            // The radii come from the corner table for this count and tile, and the params are
            // then set back on the hierarchy.
            val roundingParams = controller?.get(i)?.hierarchy?.roundingParams
            roundingParams?.setCornersRadii(corners[size-1][i])
            controller?.get(i)?.hierarchy?.roundingParams = roundingParams
            controller?.get(i)?.topLevelDrawable?.apply {
                // Pointing the callback at this view lets the drawable request redraws here;
                // verifyDrawable then accepts it through the holder.
                callback = this@MultiDraweeView
                setBounds(
                    borders[size-1][i][0], borders[size-1][i][1],
                    borders[size-1][i][2], borders[size-1][i][3]
                )
            }?.draw(canvas)
        }
        // Requests another frame after every draw, so the view keeps redrawing for as long as it
        // is drawn.
        invalidate()
    }

    /**
     * Shows one image by releasing the old holder, building a fresh one with a single hierarchy
     * and loading the string URI. A null URI just leaves the view blank.
     */
    fun setImageUri(uri: String?) {
        releaseImages()
        if (uri == null) return
        controller = MultiDraweeHolder()
        images.clear()
        val hierarchy = GenericDraweeHierarchyBuilder(resources).build()
        hierarchy.roundingParams = RoundingParams()
        images.add(hierarchy)
        val aDraweeHolder = DraweeHolder.create(images.first(), context)
        aDraweeHolder.controller = Fresco.newDraweeControllerBuilder()
            .setUri(uri)
            .setControllerListener(object : ControllerListener<ImageInfo> {
                override fun onSubmit(id: String?, callerContext: Any?) {}

                override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {}

                override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {}

                override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {}

                override fun onFailure(id: String?, throwable: Throwable?) {}

                override fun onRelease(id: String?) {}
            })
            .build()
        controller?.add(aDraweeHolder)
        // If the view is already attached, the holder is attached now; otherwise
        // onAttachedToWindow does it later.
        if (isAttachedToWindow) controller?.onAttach()
    }

    fun setImageUris(uris: ArrayList<String>?) {
        releaseImages()
        if (uris == null) return
        controller = MultiDraweeHolder()
        images = ArrayList()
        // URIs after the fourth are ignored. An empty list leaves an empty holder, and nothing is
        // drawn.
        val size = uris.size.coerceAtMost(4)
        for (i in 0 until size) {
            val hierarchy = GenericDraweeHierarchyBuilder(resources).build()
            hierarchy.roundingParams = RoundingParams()
            images.add(hierarchy)
        }
        // Holder i is created on hierarchy i, so the draw order matches the URI order. With three
        // URIs, the first fills the left half and the next two stack on the right.
        for (i in 0 until size) {
            val aDraweeHolder = DraweeHolder.create(images[i], context)
            aDraweeHolder.controller = Fresco.newDraweeControllerBuilder()
                .setUri(uris[i])
                .setControllerListener(object : ControllerListener<ImageInfo> {
                    override fun onSubmit(id: String?, callerContext: Any?) {}

                    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {}

                    override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {}

                    override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {}

                    override fun onFailure(id: String?, throwable: Throwable?) {}

                    override fun onRelease(id: String?) {}
                })
                .build()
            controller?.add(aDraweeHolder)
        }
        if (isAttachedToWindow) controller?.onAttach()
    }

    /**
     * Works the same as setImageUri but takes a Uri, passes the context as the caller context and
     * sets no listener.
     */
    fun setImageURI(uri: Uri?) {
        releaseImages()
        if (uri == null) return
        controller = MultiDraweeHolder()
        images.clear()
        val hierarchy = GenericDraweeHierarchyBuilder(resources).build()
        hierarchy.roundingParams = RoundingParams()
        images.add(hierarchy)
        val aDraweeHolder = DraweeHolder.create(images.first(), context)
        val controllerBuilder = Fresco.newDraweeControllerBuilder()
        controllerBuilder.setCallerContext(context)
        aDraweeHolder.controller = controllerBuilder.setUri(uri)
            .setOldController(aDraweeHolder.controller)
            .build()
        controller?.add(aDraweeHolder)
        if (isAttachedToWindow) controller?.onAttach()
    }

    override fun verifyDrawable(who: Drawable): Boolean {
        // While a holder is present, its answer is final; the superclass is asked only when no
        // image was ever set.
        return controller?.verifyDrawable(who) ?: super.verifyDrawable(who)
    }
}
