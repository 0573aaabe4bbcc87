/*
 * Extension helpers for activities, contexts, fragments and views: reading the theme id, coloring
 * the app bar, opening screens through intents, saving or copying documents, building a comment's
 * views, formatting counters, and checking storage permission and offline mode. Most helpers stand
 * alone and do their work at once or through a callback. Two share state with other code:
 * isOffline caches a setting in UnreadCounters.beOffline, and layoutCollage fills the source's
 * collage object list with pairs of an attachment and a Post.KLayoutSize holding its size,
 * margins, index and corner flags. layoutCollage computes each item's width at full height, groups
 * the items into rows, then stretches or shrinks each row to fill the given width.
 */
package app.kontakt.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.collection.SparseArrayCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.util.AppUtils
import app.util.DownloadHelper
import app.util.DownloadRequest
import app.data.UnreadCounters
import app.util.PrefsHelper
import app.vk.api.DocsApi
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.TreeCommentsActivity
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.ui.view.CommentFooterView
import com.alsarex.kontakt.ui.view.CommentHeaderView
import com.alsarex.kontakt.ui.view.CommentView
import com.alsarex.kontakt.ui.view.ExpandableTextView
import com.bumptech.glide.RequestManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKAttachments
import java.io.File
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.ceil
import app.ui.AttachmentView
import ui.callback.AttachmentListener
import ui.callback.CollageSource
import ui.callback.VideoListener

/** Returns the theme resource id of the [Activity], or 0 if it can't be read */
fun Activity.getThemeId(): Int {
    return try {
        // Finds the getThemeResId method on Context by reflection and invokes it on this activity.
        // Any failure lands in the catch, such as a missing method, denied access or a return
        // value that is not an Int, which logs it and returns 0. Callers must read 0 as an unknown
        // theme.
        val method = Context::class.java.getMethod("getThemeResId")
        method.isAccessible = true
        method.invoke(this) as Int
    } catch (e: Exception) {
        Log.e("Activity.getThemeId", e.toString())
        0
    }
}

/** Colors the app bar, or the toolbar and tabs when there is no app bar */
fun Context.applyAppBarColor(
    appBarLayout: AppBarLayout? = null,
    toolbar: Toolbar? = null,
    tabLayout: TabLayout? = null
) {
    val color = getToolbarColor()
    // When there is an app bar, only the bar takes the color, and the toolbar and tabs are made
    // transparent so the color shows through once. Without an app bar, each given view is painted
    // directly and a null one is skipped.
    if (appBarLayout != null) {
        appBarLayout.setBackgroundColor(color)
        toolbar?.setBackgroundColor(Color.TRANSPARENT)
        tabLayout?.setBackgroundColor(Color.TRANSPARENT)
    } else {
        toolbar?.setBackgroundColor(color)
        tabLayout?.setBackgroundColor(color)
    }
}

/** Opens the comments tree of a post */
fun Context.openTreeComments(comment: Comment?, post: Post?, showParent: Boolean = false) {
    val intent = Intent(this, TreeCommentsActivity::class.java)
    // The "comment" extra is added only when the comment is non-null, so the receiving activity
    // finds no such extra at all rather than a null value.
    intent.putExtra("show_parent", showParent)
    intent.putExtra("post", post)
    if (comment != null) {
        intent.putExtra("comment", comment)
    }
    startActivity(intent)
}

fun Activity.saveDocument(doc: Doc) {
    // On API 28 and lower this needs both read and write storage permission. Without it the method
    // only requests permission and returns, so the user must start the save again after granting
    // it.
    if (hasStoragePermission()) {
        val url = doc.url
        var fileName = doc.title
        // A null or empty title falls back to the file name taken from the document URL.
        if (fileName == null || fileName.isEmpty()) {
            fileName = url.extractFileName()
        }
        // Collapse runs of dots into a single dot
        val stringBuilder = StringBuilder()
        var i = 0
        // Each pass appends the character at i, then skips the whole run of dots that starts at i,
        // or one character when there is no dot. So "a...b.txt" becomes "a.b.txt".
        while (i < fileName.length) {
            var dots = 0
            var j = i
            while (j < fileName.length && fileName[j] == '.') {
                j++
                dots++
            }
            stringBuilder.append(fileName[i])
            i += Math.max(dots, 1)
        }
        fileName = stringBuilder.toString()
        // The toast shows only when the download helper returns Success; any other result is
        // silent. The toast uses the application context from App, and nothing shows if that
        // context is null.
        if (DownloadHelper.enqueueDownload(this, DownloadRequest(doc.url, fileName, doc.title)) is DownloadHelper.MediaResult.Success) {
            App.context?.let {
                Toast.makeText(it, it.getString(R.string.saved_on_device) + " " + fileName, Toast.LENGTH_SHORT).show()
            }
        }
    } else {
        requestStoragePermission()
    }
}

/** Returns the action bar height of the current theme in pixels, or -1 */
fun Context.getActionBarSize(): Int {
    // Resolves actionBarSize from the current theme, with -1 as the default when the attribute has
    // no value. The TypedArray is recycled before returning.
    val array = obtainStyledAttributes(intArrayOf(R.attr.actionBarSize))
    val dimensionPixelSize = array.getDimensionPixelSize(0, -1)
    array.recycle()
    return dimensionPixelSize
}

/** Adds comment view to [LinearLayoutCompat] */
fun LinearLayoutCompat.addCommentView(
    comment: Comment,
    position: Int,
    postDate: String?,
    glide: RequestManager,
    depth: Int,
    maxDepth: Int,
    lines: Int,
    headerActionListener: WeakReference<Any>?,
    commentActionListener: WeakReference<CommentView.CommentActionListener>?,
    expandableTextListener: WeakReference<ExpandableTextView.ExpandableTextListener>?,
    onPhotoClickListener: WeakReference<PhotosAdapter.OnPhotoClickListener>?,
    videoListener: WeakReference<VideoListener>?,
    attachmentListener: WeakReference<AttachmentListener>?
) {
    // The normal padding dimension, cut to whole pixels, pads all four sides of the header.
    val dimension = resources.getDimension(R.dimen.padding_normal).toInt()

    // Add header
    val commentHeaderView = CommentHeaderView(context)
    // The header is added before bindCommentView runs and the footer after it, so anything that
    // call adds to this layout sits between them.
    commentHeaderView.layoutParams =
        LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.MATCH_PARENT,
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        )
    commentHeaderView.setPadding(dimension, dimension, dimension, dimension)
    commentHeaderView.bind(comment, glide)
    // Listeners arrive as weak references, so these views do not keep the objects behind them
    // reachable. A null reference means no listener.
    commentHeaderView.listener = headerActionListener
    commentHeaderView.commentListener = commentActionListener
    addView(commentHeaderView)

    // Add content
    bindCommentView(
        context.isAutoPlayGifs(),
        comment,
        glide,
        depth,
        maxDepth,
        lines,
        expandableTextListener,
        onPhotoClickListener,
        videoListener,
        attachmentListener
    )

    // Add footer
    val commentFooterView = CommentFooterView(context)
    commentFooterView.layoutParams =
        LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.MATCH_PARENT,
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        )
    // The footer also gets the position and the post date, and it shares the comment action
    // listener given to the header.
    commentFooterView.bind(comment, position, postDate, commentActionListener)
    addView(commentFooterView)
}

/** Copies the document to the user's documents */
fun Activity.copyDocument(doc: Doc) {
    val activity = this
    // Sends an add request with the document's owner id, id and access key. On success the
    // returned Int is not used beyond showing the toast.
    DocsApi.add(doc.owner_id, doc.id, doc.access_key, object : VKApiCallback<Int> {
        override fun success(result: Int) {
            Toast.makeText(activity, R.string.docs_copied_successfully, Toast.LENGTH_SHORT).show()
        }

        override fun fail(error: VKApiExecutionException) {
            // The toast shows the exception's text, and the string resource only takes its place
            // when that text is null.
            val message: String? = error.toString()
            Toast.makeText(
                activity,
                message ?: activity.getString(R.string.an_error_occurred),
                Toast.LENGTH_SHORT
            ).show()
        }
    })
}

fun Activity.goBackOrFinish() = navigateBack()

/** Handles the back arrow according to the user's setting */
fun Activity.navigateBack() {
    // Reads a scoped setting that defaults to 1. Only the value 2 acts like the system back
    // button. Any other value finishes this activity and then opens the main activity with the
    // stored stack start, which defaults to -1.
    if (PrefsHelper.getScopedInt(this, "back_arrow_behaviour", 1) == 2) {
        onBackPressed()
    } else {
        val stackStart = PrefsHelper.getInt(this, "activity_stack_start", -1)
        finish()
        openMainActivity(stackStart)
    }
}

/** Formats a counter in a short form such as 1.2K or 3M */
fun Int.formatCount(): String {
    // Zero and negative values return an empty string, so a counter shows nothing rather than "0".
    // Traced outputs: 999 gives "999", 1500 gives "1.5K", 15400 gives "15K", 1050000 gives "1M"
    // and 2340000 gives "2.3M".
    return if (this <= 0) {
        ""
    } else if (this < 1000) {
        this.toString()
    } else if (this < 10000) {
        // English symbols keep the decimal separator a dot on any device locale. The "#" digit
        // drops a zero decimal, so 2000 gives "2K", and 9999 rounds up to "10K".
        val decimalFormat = DecimalFormat("#.#K", DecimalFormatSymbols.getInstance(Locale.ENGLISH))
        decimalFormat.format(this / 1000.0)
    } else if (this in 1000000 until 1100000) {
        String.format(Locale.ENGLISH, "%dM", Math.round(this / 1000000.0))
    } else if (this >= 1100000) {
        val decimalFormat = DecimalFormat("#.#M", DecimalFormatSymbols.getInstance(Locale.ENGLISH))
        decimalFormat.format(this / 1000000.0)
    } else {
        // The only range left is 10,000 to 999,999, which is rounded to whole thousands.
        String.format(Locale.ENGLISH, "%dK", Math.round(this / 1000.0))
    }
}

/** Opens user profile */
fun Context.openUserProfile(id: Int) {
    // User with placeholder names
    val user = User(id, getString(R.string.profile_name), getString(R.string.profile_last_name))

    // start UserActivity with user object
    startActivityWithParcelables(
        UserActivity::class.java, mapOf("com.alsarex.kontakt.adapter.user" to user)
    )
}

/** Adds document previews to [ViewGroup] */
fun ViewGroup.addFilePreviews(invertedColors: Boolean, files: List<File>?) {
    // A null or empty list adds no views.
    if (files != null && !files.isEmpty()) {
        for (file in files) {
            // Adds one AttachmentView per file, in list order, each bound with the same color
            // inversion flag.
            val gifAttachmentView = AttachmentView(context)
            gifAttachmentView.bindFile(invertedColors, file)
            this.addView(gifAttachmentView)
        }
    }
}

/** Copies the document to the user's documents */
fun Fragment.copyDocument(doc: Doc) {
    // The toast uses the fragment's context as it is when the callback runs. If that context is
    // null by then, for example after the fragment is detached, the result is dropped without a
    // toast.
    val fragment = this
    DocsApi.add(doc.owner_id, doc.id, doc.access_key, object : VKApiCallback<Int> {
        override fun success(result: Int) {
            fragment.context?.let {
                Toast.makeText(it, R.string.docs_copied_successfully, Toast.LENGTH_SHORT).show()
            }
        }

        override fun fail(error: VKApiExecutionException) {
            fragment.context?.let {
                val message: String? = error.toString()
                Toast.makeText(
                    it,
                    message ?: it.getString(R.string.an_error_occurred),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    })
}

/** Storage permissions are only needed up to API 28 */
fun Activity.hasStoragePermission(): Boolean {
    var granted = true
    // From API 29 on, the check is skipped and the method returns true. At 28 and below, read and
    // write storage must both be granted.
    if (Build.VERSION.SDK_INT <= 28) {
        val canWrite = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
        val canRead = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
        if (!canRead || !canWrite) {
            granted = false
        }
    }
    return granted
}

/** Whether offline mode is on; the setting is read once and cached */
fun Context.isOffline(): Boolean {
    // beOffline is a cache shared across the process. -1 means the setting has not been read yet;
    // after the first read it holds 1 or 0 from "be_offline". Later changes to the setting are not
    // seen until something sets it back to -1.
    if (UnreadCounters.beOffline == -1) {
        UnreadCounters.beOffline = if (PrefsHelper.getScopedBoolean(applicationContext, "be_offline", false)) 1 else 0
    }
    return UnreadCounters.beOffline == 1
}

/** Расчитывает макет для коллажа */
fun CollageSource.layoutCollage(widthMax: Int, heightMax: Int, spacing: Int) {
    // Every item is first sized at the full height heightMax. Its natural width is heightMax times
    // its width-to-height ratio, and its key is that ratio as a rounded whole percent.
    val heightRatioAll = heightMax.toDouble()
    var widthAll = 0

    // Clears the earlier results so each call rebuilds the list. New pairs are appended row by row
    // and left to right within a row.
    getCollageObject().clear()

    // Variables
    val sizeArray = IntArray(getCollagePhotos().size + getCollageVideos().size + getCollageGifs().size)
    // sizeArray holds one percent key per item: photos first, then videos, then GIFs.
    // dataSetObjects and dataSetIndexes map each key to FIFO queues of the items and of their
    // sizeArray indexes, so items whose ratios round to the same percent share one bucket.
    val dataSetObjects = SparseArrayCompat<ArrayList<VKAttachments.VKApiAttachment>>()
    val dataSetIndexes = SparseArrayCompat<ArrayList<Int>>()

    // Фото
    run {
        var listIt = 0
        var sizeArrayInd = 0
        while (listIt < getCollagePhotos().size) {
            val itPhoto = getCollagePhotos()[listIt]
            // Each photo entry must be a Photo, or this cast throws ClassCastException. Example:
            // heightMax 200 and proportionWH 1.5 give width 300 and key 150.
            itPhoto as Photo
            val widthRatioImg = (heightRatioAll * itPhoto.proportionWH).toInt()
            val widthRatioPercent = Math.round(widthRatioImg * 100.0 / heightRatioAll).toInt()

            sizeArray[sizeArrayInd] = widthRatioPercent
            widthAll += widthRatioImg

            val list = dataSetObjects.get(widthRatioPercent)
            if (list == null) {
                val newList = ArrayList<VKAttachments.VKApiAttachment>()
                newList.add(itPhoto)
                dataSetObjects.put(widthRatioPercent, newList)
            } else {
                list.add(itPhoto)
                dataSetObjects.put(widthRatioPercent, list)
            }
            val listDataIds = dataSetIndexes.get(widthRatioPercent)
            if (listDataIds == null) {
                val newList = ArrayList<Int>()
                newList.add(sizeArrayInd)
                dataSetIndexes.put(widthRatioPercent, newList)
            } else {
                listDataIds.add(sizeArrayInd)
                dataSetIndexes.put(widthRatioPercent, listDataIds)
            }
            listIt += 1
            sizeArrayInd += 1
        }
    }

    // Видео
    run {
        var listIt = 0
        var sizeArrayInd = 0
        while (listIt < getCollageVideos().size) {
            val itVideo = getCollageVideos()[listIt]
            itVideo as Video
            // Videos always use a 16:9 ratio. At heightMax 200 that gives width 355 and key
            // round(177.5) = 178. A photo whose key is also 178 shares that bucket and, being
            // queued first, is taken first.
            val widthRatioImg = (heightRatioAll * (16 / 9.0)).toInt()
            val widthRatioPercent = Math.round((widthRatioImg.toDouble() * 100 / heightRatioAll)).toInt()

            // The index is offset by the photo count, so the videos follow the photos in
            // sizeArray.
            sizeArray[sizeArrayInd + getCollagePhotos().size] = widthRatioPercent
            widthAll += widthRatioImg

            val list = dataSetObjects.get(widthRatioPercent)
            if (list == null) {
                val newList = ArrayList<VKAttachments.VKApiAttachment>()
                newList.add(itVideo)
                dataSetObjects.put(widthRatioPercent, newList)
            } else {
                list.add(itVideo)
                dataSetObjects.put(widthRatioPercent, list)
            }
            val listDataIds = dataSetIndexes.get(widthRatioPercent)
            if (listDataIds == null) {
                val newList = ArrayList<Int>()
                newList.add(sizeArrayInd + getCollagePhotos().size)
                dataSetIndexes.put(widthRatioPercent, newList)
            } else {
                listDataIds.add(sizeArrayInd + getCollagePhotos().size)
                dataSetIndexes.put(widthRatioPercent, listDataIds)
            }
            listIt += 1
            sizeArrayInd += 1
        }
    }

    // GIFs
    run {
        var listIt = 0
        var sizeArrayInd = 0
        while (listIt < getCollageGifs().size) {
            val itGif = getCollageGifs()[listIt]
            itGif as Doc
            // A GIF document whose preview sizes give no aspect ratio is treated as 1.5. The same
            // default is used again when the rows are laid out, so both passes agree on its width.
            val widthRatioImgProp = itGif.photo.getSizesAspectRatio() ?: 1.5
            val widthRatioImg = heightRatioAll * widthRatioImgProp
            val widthRatioPercent = Math.round(widthRatioImg * 100 / heightRatioAll).toInt()

            // The offset is photos plus videos, so the GIFs fill the end of sizeArray.
            sizeArray[sizeArrayInd + (getCollagePhotos().size + getCollageVideos().size)] = widthRatioPercent
            widthAll += widthRatioImg.toInt()

            val list = dataSetObjects.get(widthRatioPercent)
            if (list == null) {
                val newList = ArrayList<VKAttachments.VKApiAttachment>()
                newList.add(itGif)
                dataSetObjects.put(widthRatioPercent, newList)
            } else {
                list.add(itGif)
                dataSetObjects.put(widthRatioPercent, list)
            }
            val listDataIds = dataSetIndexes.get(widthRatioPercent)
            if (listDataIds == null) {
                val newList = ArrayList<Int>()
                newList.add(sizeArrayInd + (getCollagePhotos().size + getCollageVideos().size))
                dataSetIndexes.put(widthRatioPercent, newList)
            } else {
                listDataIds.add(sizeArrayInd + (getCollagePhotos().size + getCollageVideos().size))
                dataSetIndexes.put(widthRatioPercent, listDataIds)
            }
            listIt += 1
            sizeArrayInd += 1
        }
    }

    // The row count is the total natural width divided by widthMax, rounded up. Widths of 300 and
    // 200 with widthMax 600 give one row, and a total of 1300 gives three. The keys and this count
    // go to AppUtils.splitSequence, and each returned row is read as a list of keys.
    val rows = ceil(widthAll / widthMax.toDouble()).toInt()
    val collageRows = AppUtils.splitSequence(sizeArray, rows)
    var marginTop = 0
    for ((indForArray, row) in collageRows.withIndex()) {
        // An empty row is skipped without adding spacing, but it still counts in collageRows.size
        // when the bottom corners are chosen.
        if (row.isNotEmpty()) {
            // Update top margin
            if (indForArray > 0) {
                // A spacing gap goes above each drawn row after index 0. With heightMax 200 and
                // spacing 4, the second row starts at 204.
                marginTop += spacing
            }

            // Calculate all width
            var currentWidth = 0
            for (it in row) {
                var widthTmp = 0
                // Reads the first queued item of the key without removing it, only to get its
                // natural width. The item itself is dequeued later in the cell loop.
                val obj = dataSetObjects.get(it)?.get(0)
                // collagePhotos
                if (obj is Photo) {
                    widthTmp = (heightRatioAll * obj.proportionWH).toInt()
                }
                // collageVideos
                else if (obj is Video) {
                    widthTmp = (heightRatioAll * (16 / 9.0)).toInt()
                }
                // collageGifs
                else if (obj is Doc) {
                    val widthRatioImg = (heightRatioAll * (obj.photo.getSizesAspectRatio() ?: 1.5)).toInt()
                    widthTmp = widthRatioImg
                }
                // Add width
                currentWidth += widthTmp
            }

            // Calculate width for each
            val widthRatioToSub = (widthMax - currentWidth - spacing * (row.size - 1)) / row.size.toDouble()

            // widthRatioToSub is the leftover width (widthMax minus the natural widths minus the
            // gaps) split evenly over the cells and added to each one. It is negative when the row
            // is too wide, which shrinks every cell. Example: widthMax 600, spacing 4 and widths
            // 300 and 200 give (600 - 500 - 4) / 2 = 48, so the cells are 348 and 248 wide.
            var marginLeft = 0
            // For row
            for ((indForCell, it) in row.withIndex()) {
                val queue = dataSetObjects.get(it)
                if (queue != null && !queue.isEmpty()) {
                    // Dequeues the next item for this key, so a key that repeats across cells
                    // hands out its items in the order they were queued.
                    val obj = queue.removeAt(0)
                    // collagePhotos
                    if (obj is Photo) {
                        val kLayoutParam = Post.KLayoutSize()
                        // Set width
                        kLayoutParam.width = (heightRatioAll * obj.proportionWH + widthRatioToSub).toInt()
                        // Set height
                        kLayoutParam.height = heightMax

                        // Set margins
                        if (indForCell > 0) {
                            marginLeft += spacing
                        }
                        // leftMargin is the running sum of the earlier cell widths plus one
                        // spacing per gap. In the example the second cell starts at 348 + 4 = 352
                        // and ends at 600, give or take the truncation of fractional widths.
                        kLayoutParam.leftMargin = marginLeft
                        kLayoutParam.topMargin = marginTop
                        // Update left margin
                        marginLeft += kLayoutParam.width
                        // Set position in list
                        if (dataSetIndexes.get(it) != null) {
                            if (dataSetIndexes.get(it)!!.size > 0) {
                                // positionInList comes from the matching index queue, so it is the
                                // item's place in sizeArray. The count set next is the size of the
                                // photo list only, not of the whole collage.
                                kLayoutParam.positionInList = dataSetIndexes.get(it)!!.removeAt(0)
                            }
                        }
                        // Set count of collagePhotos
                        kLayoutParam.count = getCollagePhotos().size
                        // Is corners
                        kLayoutParam.leftTopCorner = (indForArray == 0 && indForCell == 0)
                        // Corner flags mark cells on the outer corners, meaning the first or last
                        // cell of the first or last row.
                        kLayoutParam.rightTopCorner = (indForArray == 0 && indForCell == row.size - 1)
                        kLayoutParam.rightBottomCorner = (indForArray == (collageRows.size - 1) && indForCell == row.size - 1)
                        kLayoutParam.leftBottomCorner = (indForArray == (collageRows.size - 1) && indForCell == 0)

                        // Add doc and params
                        getCollageObject().add(Pair(obj, kLayoutParam))
                    }
                    // collageVideos
                    else if (obj is Video) {
                        val kLayoutParam = Post.KLayoutSize()
                        // Set width
                        kLayoutParam.width = (heightRatioAll * (16 / 9.0) + widthRatioToSub).toInt()
                        // Set height
                        kLayoutParam.height = heightMax

                        // Set margins
                        if (indForCell > 0) {
                            marginLeft += spacing
                        }
                        kLayoutParam.leftMargin = marginLeft
                        kLayoutParam.topMargin = marginTop
                        // Update left margin
                        marginLeft += kLayoutParam.width
                        // Set position in list
                        if (dataSetIndexes.get(it) != null) {
                            if (dataSetIndexes.get(it)!!.size > 0) {
                                kLayoutParam.positionInList = dataSetIndexes.get(it)!!.removeAt(0)
                            }
                        }
                        // Set count of collageVideos
                        kLayoutParam.count = getCollageVideos().size
                        // Is corners
                        kLayoutParam.leftTopCorner = (indForArray == 0 && indForCell == 0)
                        kLayoutParam.rightTopCorner = (indForArray == 0 && indForCell == row.size - 1)
                        // Videos never get the bottom corner flags, even in the last row.
                        kLayoutParam.rightBottomCorner = false
                        kLayoutParam.leftBottomCorner = false

                        // Add doc and params
                        getCollageObject().add(Pair(obj, kLayoutParam))
                    }
                    // collageGifs
                    else if (obj is Doc) {
                        val kLayoutParam = Post.KLayoutSize()
                        // Set width
                        kLayoutParam.width = (heightRatioAll * (obj.photo.getSizesAspectRatio() ?: 1.5) + widthRatioToSub).toInt()
                        // Set height
                        kLayoutParam.height = heightMax

                        // Set margins
                        if (indForCell > 0) {
                            marginLeft += spacing
                        }
                        kLayoutParam.leftMargin = marginLeft
                        kLayoutParam.topMargin = marginTop
                        // Update left margin
                        marginLeft += kLayoutParam.width
                        // Set position in list
                        if (dataSetIndexes.get(it) != null) {
                            if (dataSetIndexes.get(it)!!.size > 0) {
                                kLayoutParam.positionInList = dataSetIndexes.get(it)!!.removeAt(0)
                            }
                        }
                        // Set count of collageGifs
                        kLayoutParam.count = getCollageGifs().size
                        // Is corners
                        kLayoutParam.leftTopCorner = (indForArray == 0 && indForCell == 0)
                        kLayoutParam.rightTopCorner = (indForArray == 0 && indForCell == row.size - 1)
                        // Bottom corners are set only for documents whose isGif is false;
                        // otherwise they follow the same first-or-last-cell rule as photos.
                        kLayoutParam.rightBottomCorner = (!obj.isGif && indForArray == (collageRows.size - 1) && indForCell == row.size - 1)
                        kLayoutParam.leftBottomCorner = (!obj.isGif && indForArray == (collageRows.size - 1) && indForCell == 0)

                        // Add doc and params
                        getCollageObject().add(Pair(obj, kLayoutParam))
                    }
                }
            }
            // Update margins
            marginTop += heightMax
        }
    }
}
