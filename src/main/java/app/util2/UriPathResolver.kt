package app.util2

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object UriPathResolver {

    fun getPath(context: Context?, uri: Uri): String? {
        if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }
        val cursor = context?.contentResolver?.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
            ?: return null
        cursor.use {
            if (it.moveToFirst()) {
                val index = it.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (index >= 0) {
                    return it.getString(index)
                }
            }
        }
        return null
    }
}
