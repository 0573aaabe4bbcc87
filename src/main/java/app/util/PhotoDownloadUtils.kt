/*
 * Saves the image from a Photo's last `src` entry into the device's public Downloads folder.
 * `download` first asks `DownloadHelper` to enqueue the file. On any error except "1", including
 * missing permission, it falls back to `downloadImage`. That path loads a bitmap with Glide,
 * re-encodes it by file extension into a temp file in app-private storage, and copies that file
 * into Downloads through `copyFileToDownloads`. Both paths share one success block, which shows a
 * toast with the saved path on the main thread; a failed fallback shows an error toast instead.
 */
package app.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Photo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.kontakt.extensions.extractFileName
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.Locale

object PhotoDownloadUtils {

    /**
     * From Q onward, this inserts a `MediaStore.Downloads` row with the name, a wildcard image
     * MIME type and the byte size, then writes to the returned uri. Before Q, it builds a
     * `FileProvider` uri for a same-named file in the public Downloads directory. It returns null
     * only when the insert returns null, and in that case nothing is written.
     */
    private fun copyFileToDownloads(context: Context, downloadedFile: File, downloadedFileName: String): Uri? {
        val resolver = context.contentResolver
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues()
            contentValues.apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, downloadedFileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/*")
                put(MediaStore.MediaColumns.SIZE, downloadedFile.length())
            }
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
        } else {
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            FileProvider.getUriForFile(context, "com.alsarex.kontakt.fileprovider",
                File(downloadsDir.absolutePath, downloadedFileName))
        }
        uri?.let {
            resolver.openOutputStream(it).use { out ->
                val buffer = ByteArray(1024)
                val inputStream = BufferedInputStream(FileInputStream(downloadedFile.absoluteFile))
                var bytesRead: Int
                // `read` returns -1 at end of stream, and `also` keeps the count so each write
                // covers only the bytes just read. For example, a 2500-byte file is written as
                // 1024, 1024 and 452 bytes.
                while (inputStream.read(buffer, 0, 1024).also { bytesRead = it } != -1) {
                    out?.write(buffer, 0, bytesRead)
                }
                out?.flush()
                inputStream.close()
            }
        }
        return uri
    }

    private fun saveWithPermission(context: Context, photo: Photo, callback: ui.callback.ErrorSuccessCallback<String>) {
        // `src` is null when `photo.src` or its last entry's `src` is null, and `fileName` then
        // stays null too.
        val src = photo.src?.last()?.src.run { this }
        val fileName = src?.extractFileName()

        // Each `MediaResult` is mapped onto the callback. `Success` asserts `fileName` is
        // non-null, so it throws if `src` was null but the enqueue still reported success.
        when (val res = DownloadHelper.enqueueDownload(context, DownloadRequest(src, fileName, photo.text))) {
            DownloadHelper.MediaResult.Success -> callback.onSuccess(fileName!!)
            DownloadHelper.MediaResult.PermissionDenied -> callback.onError("No permissions")
            is DownloadHelper.MediaResult.Error -> callback.onError(res.reason)
        }
    }

    /**
     * Returns without calling either callback when `App.context` is null or the last `src` is null
     * or empty, so the caller sees no result at all in those cases.
     */
    private fun downloadImage(photo: Photo, callback: ui.callback.ErrorSuccessCallback<String>) {
        val context = App.context ?: return
        val scope = CoroutineScope(Dispatchers.IO)

        photo.src?.last()?.src?.let { src ->
            if (src.isEmpty()) {
                return
            }

            // The Glide request is started from an IO coroutine, and the result arrives in the
            // `CustomTarget` callbacks below.
            scope.launch {
                Glide
                    .with(context)
                    .asBitmap()
                    .load(src)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            val appContext = App.context ?: return
                            val byteArrayOutputStream = ByteArrayOutputStream()

                            val fileName = src.extractFileName()

                            // The encoder is picked from the lowercased name suffix. "a.PNG" and
                            // unknown suffixes become PNG, where the quality argument is ignored;
                            // "x.jpg" or "x.jpeg" become JPEG at quality 100; "webp" becomes WEBP,
                            // with the format constant depending on the API level.
                            when {
                                fileName.lowercase(Locale.getDefault()).endsWith("png") -> {
                                    resource.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream)
                                }
                                fileName.lowercase(Locale.getDefault()).endsWith("jpeg") || fileName.lowercase(Locale.getDefault()).endsWith("jpg") -> {
                                    resource.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                                }
                                fileName.lowercase(Locale.getDefault()).endsWith("webp") -> {
                                    // From R onward, the plain `WEBP` constant is deprecated, so
                                    // `WEBP_LOSSLESS` is used there instead.
                                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                                        @Suppress("DEPRECATION")
                                        resource.compress(Bitmap.CompressFormat.WEBP, 100, byteArrayOutputStream)
                                    }
                                    else {
                                        resource.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, byteArrayOutputStream)
                                    }
                                }
                                else-> {
                                    // If PNG encoding throws, an empty error is reported and
                                    // nothing is written to disk.
                                    try {
                                        resource.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream)
                                    } catch (e : java.lang.Exception) {
                                        callback.onError("")
                                        return
                                    }
                                }
                            }
                            val byteArrayInputStream = byteArrayOutputStream.toByteArray().inputStream()

                            // The temp copy lives in `filesDir` with a "temp_" prefix, so a later
                            // save of the same name overwrites it.
                            val temporaryFileOutput = File(appContext.filesDir.absolutePath, "temp_${fileName}")

                            temporaryFileOutput.outputStream().use { byteArrayInputStream.copyTo(it) }

                            // The Downloads copy takes the plain `fileName`, without the "temp_"
                            // prefix.
                            val uri = copyFileToDownloads(context = appContext, downloadedFile = temporaryFileOutput, downloadedFileName = fileName)
                            // A null uri is reported as an empty error, which in `download` leads
                            // to the error toast.
                            uri ?: return callback.onError("")
                            callback.onSuccess(fileName)
                        }

                        // The bitmap is fully consumed inside `onResourceReady` and no reference
                        // to it is kept, so there is nothing to release here.
                        override fun onLoadCleared(placeholder: Drawable?) {
                        }

                        // A failed Glide load reports an empty error, which the caller turns into
                        // the generic error toast.
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            callback.onError("")
                        }
                    })
            }
        }
    }

    fun download(context: Context, photo: Photo) {
        // Builds the shown path from the Downloads directory name and the file name, so "cat.jpg"
        // becomes "Download/cat.jpg". The toast is posted on Main because success can arrive from
        // a background thread. The block returns null when `App.context` is null.
        val successBlock: (fileName: String) -> Job? = { fileName ->
            App.context?.let { context ->
                val actualPath = Environment.DIRECTORY_DOWNLOADS + "/" + fileName
                val scope = CoroutineScope(Dispatchers.Main)
                scope.launch {
                    Toast.makeText(
                        context,
                        context.getString(R.string.saved_on_device) + " " + actualPath,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        saveWithPermission(context, photo, object : ui.callback.ErrorSuccessCallback<String>() {
            override fun onError(error: String) {
                // Error "1" is only logged, with no fallback and no toast. Every other message,
                // including "No permissions", starts the Glide fallback.
                if (error == "1") {
                    Log.d("photoDownload", "null context when getting image from network")
                } else {
                    Log.d("photoDownload", error)
                    // Fall back to loading the image through Glide
                    downloadImage(photo, object : ui.callback.ErrorSuccessCallback<String>() {
                        // Any fallback failure shows the same generic error toast on the main
                        // thread, whatever the message.
                        override fun onError(error: String) {
                            App.context?.let { context ->
                                val scope = CoroutineScope(Dispatchers.Main)
                                scope.launch {
                                    Toast.makeText(
                                        context,
                                        R.string.an_error_occurred,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }

                        override fun onSuccess(result: String) {
                            successBlock(result)
                        }
                    })
                }
            }

            // A successful enqueue reuses the same toast as the fallback path.
            override fun onSuccess(result: String) {
                successBlock(result)
            }
        })
    }

}
