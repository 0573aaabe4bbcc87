package app.util

import android.content.Context
import api.APIManager
import okhttp3.Request
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.SocketTimeoutException

object FileDownloader {

    /**
     * Downloads file using APIManager's HTTP client from [fileUrl] and saves it to the [context]'s
     * cache directory with [fileName] name. Returns `null` if [context] or [fileUrl] is missing,
     * the server answers with an unsuccessful status or the request times out.
     */
    fun downloadFile(context: Context?, fileUrl: String?, fileName: String): File? {
        // An empty URL returns null without making any request.
        if (context == null || fileUrl == null || fileUrl.isEmpty()) {
            return null
        }

        try {
            val cacheDir = getCacheDirectory(context)

            // FileOutputStream truncates any existing cache file with the same name.
            val file = File(cacheDir, fileName)

            val request = Request.Builder()
                    .url(fileUrl)
                    .build()

            // execute() is a blocking call, so this must run off the main thread.
            val response = APIManager.getHttpClient().newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return null
            }
            val body = response.body
            val input = body?.byteStream()
            val bis = BufferedInputStream(input)
            val fos = FileOutputStream(file)
            val data = ByteArray(1024)

            var count: Int
            // Copies the stream in 1024-byte chunks until read returns -1 at the end of the
            // stream.
            try {
                count = bis.read(data)
                while (count != -1) {
                    fos.write(data, 0, count)
                    count = bis.read(data)
                }
            } finally {
                // Both streams are closed even if a write fails, which can leave a partial file
                // behind.
                fos.flush()
                fos.close()
                bis.close()
            }

            return file
        } catch (e: SocketTimeoutException) {
            return null
        }
    }

    fun getCacheDirectory(context: Context): File {
        return context.cacheDir
    }
}
