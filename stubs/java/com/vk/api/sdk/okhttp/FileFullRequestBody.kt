// Stand-in for the SDK's FileFullRequestBody (the body of an uploaded file) as the SDK release that the
// app was written for has it: any URI that the content resolver opens is sent, gallery content URIs
// as well as files. The release served here (2.2.3) refuses a URI whose path is no file on disk, and
// the app hands it the gallery's content URIs (UriFileResourceToUpload). Read as the SDK reads it.
package com.vk.api.sdk.okhttp

import android.content.Context
import android.net.Uri
import com.vk.api.sdk.exceptions.VKLocalIOException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URLConnection

class FileFullRequestBody(private val context: Context, private val fileUri: Uri) : RequestBody() {

    override fun contentType(): MediaType? =
        (URLConnection.guessContentTypeFromName(fileUri.lastPathSegment) ?: "application/octet-stream").toMediaTypeOrNull()

    override fun contentLength(): Long {
        val fd = context.contentResolver.openAssetFileDescriptor(fileUri, "r") ?: throw FileNotFoundException("Cannot open uri: $fileUri")
        return try { fd.length } finally { fd.close() }
    }

    override fun writeTo(sink: BufferedSink) {
        val input = try {
            context.contentResolver.openInputStream(fileUri) ?: throw FileNotFoundException("Cannot open uri: $fileUri")
        } catch (e: IOException) {
            throw VKLocalIOException(e)
        }
        input.use { it.copyTo(sink.outputStream()) }
        sink.flush()
    }

    companion object
}
