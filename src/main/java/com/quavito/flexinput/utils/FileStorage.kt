package com.quavito.flexinput.utils

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * Where voice messages are recorded: the app's music directory, or its files directory when no
 * external storage is mounted.
 */
class FileStorage private constructor() {

    fun getRecordingDirectory(context: Context): String =
            (context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: context.filesDir).path

    fun getStorageDirectory(context: Context): String = getRecordingDirectory(context) + File.separator

    fun getFilePath(context: Context, fileName: String): String = getStorageDirectory(context) + fileName

    companion object {
        @JvmField
        val instance = FileStorage()
    }
}
