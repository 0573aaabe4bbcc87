/*
 * Reports a click on a video, passing both the clicked view and the Video.
 */
package ui.callback

import android.view.View
import com.alsarex.kontakt.model.Video

interface VideoListener {

    /**
     * Воспроизвести видео
     */

    fun onVideoClick(view: View, video: Video)
}
