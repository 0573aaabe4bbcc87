/*
 * Hands a file download to the system DownloadManager, saving it under the public Downloads
 * directory, and reports the outcome as a MediaResult instead of throwing. enqueueDownload runs a
 * fixed sequence: permission check, URL check, request setup, DownloadManager lookup and enqueue.
 * Each failing step returns early with PermissionDenied or an Error carrying a reason string.
 */
package app.util

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import com.alsarex.kontakt.App

object DownloadHelper {
    sealed interface MediaResult {
        object Success : MediaResult
        object PermissionDenied : MediaResult
        class Error(val reason: String) : MediaResult
    }

    private fun hasStoragePermission(ctx: Context): Boolean {
        // Above Android 9 (API 28) no runtime permission is checked and this returns true; on 9
        // and below both read and write external storage must be granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) return true
        val write =
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val read =
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        return read && write
    }

    fun enqueueDownload(context: Context, media: DownloadRequest): MediaResult {
        if (!hasStoragePermission(context)) return MediaResult.PermissionDenied

        val source = media.url
        // Null or blank URLs are rejected before parsing, so DownloadManager.Request never sees an
        // empty Uri.
        if (source.isNullOrBlank()) return MediaResult.Error("Empty source")
        val uri = Uri.parse(media.url) ?: return MediaResult.Error("Incorrect uri given")
        val title = media.fileName

        val downloadManagerRequest = DownloadManager.Request(uri)
        try {
            // Setting the destination can throw, for example when external storage is unavailable;
            // that exception becomes an Error rather than propagating.
            downloadManagerRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title)
        } catch (ex: Exception) {
            ex.printStackTrace()
            return MediaResult.Error("Can't find external Downloads directory, exception = $ex")
        }
        downloadManagerRequest
            .setTitle(title)
            .setDescription(media.description)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        // Media-scanner registration is requested only below Android 10 (API 29).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            downloadManagerRequest.allowScanningByMediaScanner()


        // The service comes from the application context, not the context argument, so a null
        // application context also ends in an Error.
        val downloadManager = (App.getAppContext()?.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager)
            ?: return MediaResult.Error("There is no DownloadManager")

        return try {
            downloadManager.enqueue(downloadManagerRequest)
            MediaResult.Success
        } catch (ex: Exception) {
            MediaResult.Error(ex.toString())
        }
    }
}
