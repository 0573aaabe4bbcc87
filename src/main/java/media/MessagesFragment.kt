/*
 * Loads the device's media through the MediaStore query in loadMedia and shows it in a
 * three-column grid. onCreate creates the SelectionCoordinator, and it must run before
 * onViewCreated, which hands the coordinator to the adapter. loadMedia runs once when the view is
 * created and again on each swipe-to-refresh. Each run rebuilds the full item list and replaces
 * everything the adapter holds, then stops the refresh spinner. onDestroy closes the coordinator,
 * so nothing may use it after the fragment is destroyed.
 */
package media

import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.mediastore.MediaStoreItem
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.quavito.flexinput.model.Attachment
import com.quavito.flexinput.model.KeyboardFilePhotoVideo
import com.quavito.flexinput.utils.SelectionCoordinator

/**
 * Grid of the device's photos (and videos when included), newest first. A tap toggles the item in
 * [selectionCoordinator]; every item it delivers is a [KeyboardFilePhotoVideo]. Subclasses supply
 * the layout and view ids.
 */
abstract class MessagesFragment : Fragment() {

    /**
     * Read only inside loadMedia, so a change takes effect at the next load or refresh, not on
     * rows already shown.
     */
    private var includeVideos = true

    /**
     * Null until onCreate runs; the non-null assertions here and in the subclass depend on
     * super.onCreate having been called first.
     */
    var selectionCoordinator: SelectionCoordinator<Attachment<Any>, Attachment<Any>>? = null
        private set

    private var refreshContainer: SwipeRefreshLayout? = null
    private var adapter: MediaAdapter? = null

    fun setIncludeVideos(includeVideos: Boolean) {
        this.includeVideos = includeVideos
    }

    abstract fun getLayoutResId(): Int

    abstract fun getRefreshContainerId(): Int

    abstract fun getRecyclerViewId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectionCoordinator = SelectionCoordinator()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutResId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(getRecyclerViewId())
        // Glide.with(this) ties the thumbnail requests to this fragment's lifecycle.
        val mediaAdapter = MediaAdapter(Glide.with(this), selectionCoordinator!!)
        adapter = mediaAdapter
        // The column count of 3 must match the divisor in onCreateViewHolder, or the cells stop
        // being square.
        recyclerView.layoutManager = GridLayoutManager(view.context, 3)
        recyclerView.adapter = mediaAdapter
        refreshContainer = view.findViewById(getRefreshContainerId())
        // A refresh reruns the whole query and replaces the list; it does not merge with the rows
        // already shown.
        refreshContainer?.setOnRefreshListener { loadMedia() }
        loadMedia()
    }

    override fun onDestroy() {
        selectionCoordinator?.close()
        super.onDestroy()
    }

    private fun loadMedia() {
        // A detached fragment has no context, so the load is skipped and the spinner is left as it
        // is.
        val context = context ?: return
        val items = ArrayList<MediaStoreItem>()
        val types = if (includeVideos) {
            arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(), MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())
        } else {
            arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString())
        }
        // Adds one "media_type = ?" clause per type, joined with OR. With videos included this
        // gives "media_type = ? OR media_type = ?". The types array supplies the bound values in
        // the same order.
        val selection = types.joinToString(" OR ") { "${MediaStore.Files.FileColumns.MEDIA_TYPE} = ?" }
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATE_ADDED
        )
        // Queries the external volume's Files table, newest first by DATE_ADDED. A null cursor
        // skips the loop, so the adapter is set to an empty list.
        context.contentResolver.query(
            MediaStore.Files.getContentUri("external"), projection, selection, types,
            "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Column indexes follow the projection's order: 0 is the id, 1 the media type, 2
                // the display name and 3 the date added.
                val id = cursor.getLong(0)
                val type = cursor.getInt(1)
                // A missing display name becomes an empty string instead of null.
                val name = cursor.getString(2) ?: ""
                // Videos get a URI under the video collection and every other type a URI under the
                // images collection. For example, video id 42 becomes the video content URI with
                // "/42" appended.
                val uri = if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id.toString())
                } else {
                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString())
                }
                items.add(MediaStoreItem(type, id, name, cursor.getInt(3), uri))
            }
        }
        // Each row becomes a KeyboardFilePhotoVideo built from its type, id, content URI and name,
        // and the result replaces the adapter's contents.
        adapter?.setItems(items.map { KeyboardFilePhotoVideo(it.type, it.id, it.contentUri, it.displayName, null) })
        // Runs after both the first load and a pull-to-refresh, so the spinner stops either way.
        refreshContainer?.isRefreshing = false
    }

    /**
     * Covers the casts of KeyboardFilePhotoVideo to Attachment<Any> that the coordinator's type
     * requires.
     */
    @Suppress("UNCHECKED_CAST")
    private class MediaAdapter(
        private val glide: RequestManager,
        selectionCoordinator: SelectionCoordinator<Attachment<Any>, Attachment<Any>>
    ) : RecyclerView.Adapter<MediaAdapter.ViewHolder>() {

        /**
         * Keeps the object returned by bind(this), not the coordinator passed in; the selection
         * checks and toggles below go through it.
         */
        private val selectionCoordinator = selectionCoordinator.bind(this)
        private val items = ArrayList<KeyboardFilePhotoVideo>()

        fun setItems(items: List<KeyboardFilePhotoVideo>) {
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Uses a third of the parent's measured width as the cell height, so 1080 px gives 360
            // px cells. Before the parent is measured the width is 0, and the height falls back to
            // wrap content.
            val size = parent.measuredWidth / 3
            val frame = FrameLayout(parent.context)
            frame.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (size > 0) size else ViewGroup.LayoutParams.WRAP_CONTENT)
            val image = ImageView(parent.context)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            frame.addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            return ViewHolder(frame, image)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            item.setThumbnail(glide, holder.image, holder.itemView.context.contentResolver, item.uri, item.type)
            // Selected items are drawn at half opacity and all others fully opaque.
            holder.itemView.alpha = if (selectionCoordinator.isSelected(item as Attachment<Any>, position)) 0.5f else 1.0f
            holder.itemView.setOnClickListener {
                // Reads the holder's position at click time rather than the bound one, because
                // rows can move after binding. NO_POSITION, seen while a layout is pending, is
                // ignored.
                val adapterPosition = holder.adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    selectionCoordinator.toggle(items[adapterPosition] as Attachment<Any>, adapterPosition)
                }
            }
        }

        class ViewHolder(itemView: View, val image: ImageView) : RecyclerView.ViewHolder(itemView)
    }
}
