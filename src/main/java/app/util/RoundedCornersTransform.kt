/*
 * Glide bitmap transformation that rounds each corner with its own radius. The four radii feed
 * every identity hook Glide uses for caching: the disk cache key, equals and hashCode. This way,
 * images rounded with different radii are cached separately.
 */
package app.util

import android.graphics.Bitmap
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.bumptech.glide.util.Util
import java.nio.ByteBuffer
import java.security.MessageDigest

class RoundedCornersTransform(
    private val topLeft: Float,
    private val topRight: Float,
    private val bottomRight: Float,
    private val bottomLeft: Float
) : BitmapTransformation() {

    companion object {
        /**
         * Fixed prefix hashed before the radii, so this transformation's key differs from others
         * that hash similar float bytes.
         */
        private val ID_BYTES =
            "com.bumptech.glide.load.resource.bitmap.RoundedCornersTransform".toByteArray(Key.CHARSET)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        // 16 bytes hold the four radii as 4-byte floats, in constructor order.
        messageDigest.update(
            ByteBuffer.allocate(16)
                .putFloat(topLeft)
                .putFloat(topRight)
                .putFloat(bottomRight)
                .putFloat(bottomLeft)
                .array()
        )
    }

    /**
     * outWidth and outHeight are ignored, so the bitmap is rounded at its incoming size.
     */
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        return TransformationUtils.roundedCorners(pool, toTransform, topLeft, topRight, bottomRight, bottomLeft)
    }

    override fun equals(other: Any?): Boolean {
        return other is RoundedCornersTransform &&
                topLeft == other.topLeft &&
                topRight == other.topRight &&
                bottomRight == other.bottomRight &&
                bottomLeft == other.bottomLeft
    }

    override fun hashCode(): Int {
        val topLeftHash = Util.hashCode(topLeft)
        val topRightHash = Util.hashCode(topRight)
        val bottomRightHash = Util.hashCode(bottomRight)
        val bottomLeftHash = Util.hashCode(bottomLeft)
        // Because the corner hashes are summed, swapped radii hash alike; equals still tells them
        // apart.
        return Util.hashCode(-69092558, topLeftHash + topRightHash + bottomRightHash + bottomLeftHash)
    }
}
