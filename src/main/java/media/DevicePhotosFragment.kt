package media

import android.os.Bundle
import com.alsarex.kontakt.R
import com.alsarex.kontakt.attachments.AttachmentReceiver

/**
 * The attachment picker's page of the device's photos and videos: the items picked here join the
 * attachments of the input that the picker belongs to.
 */
class DevicePhotosFragment : MessagesFragment() {

    override fun getLayoutResId(): Int = R.layout.fragment_album

    override fun getRefreshContainerId(): Int = R.id.refreshContainer

    override fun getRecyclerViewId(): Int = R.id.recyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (parentFragment?.parentFragment as? AttachmentReceiver)?.collection?.bindSelection(selectionCoordinator!!)
    }
}
