package callbacks

import android.view.View
import upload.UploadListener

interface MediaListener {
    fun onMediaClick(view: View, position: Int, item: Any?, extra: Any?, uploadListener: UploadListener?)
}
