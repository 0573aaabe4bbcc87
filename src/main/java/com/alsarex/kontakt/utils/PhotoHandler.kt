/*
 * Drives camera capture of a photo or a short video. takePhoto or recordVideo stores the caller's
 * context, launchers and callbacks, checks permissions, and then either starts the camera intent
 * or asks for permissions through the caller's launcher. The caller must route permission results
 * into permissionResultListener and activity results into activityResultListener, and both read
 * the state left by the last start call. A photo is written by the camera into a
 * FileProvider-shared temp file, copied into MediaStore images, passed through the UriPicker, and
 * the picked Uri goes to the photo callback. A video Uri goes straight to the video callback.
 */
package com.alsarex.kontakt.utils

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.FileProvider
import app.picker.UriPicker
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date

class PhotoHandler {

    fun interface ActivityResultListener {
        fun onActivityResult(result: ActivityResult)
    }

    fun interface PermissionResultListener {
        fun onPermissionsResult(results: Map<String, Boolean>)
    }

    interface PermissionFailedListener {
        fun onCameraDenied()
        fun onStorageDenied()
    }

    /**
     * captureMode selects which intent startCapture builds and how onActivityResult reads the
     * result; NONE means no capture was started, so both do nothing.
     */
    private companion object {
        const val CAPTURE_MODE_NONE = 0
        const val CAPTURE_MODE_PHOTO = 1
        const val CAPTURE_MODE_VIDEO = 2
    }
    /**
     * Handed to the owner of the permission launcher; it forwards the granted map to
     * onPermissionsResult, which may then start the capture.
     */
    val permissionResultListener = PermissionResultListener { results ->
        onPermissionsResult(results)
    }

    /**
     * Reads fields set by takePhoto or recordVideo, including the lateinit launcher and, for
     * photos, photoUri. It does nothing if the context has been collected or no mode is set.
     */
    private val startCapture: () -> Unit = {
        val context = contextRef?.get()
        if (context != null && captureMode != CAPTURE_MODE_NONE) {
            val intent = if (captureMode == CAPTURE_MODE_PHOTO) {
                Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    // The camera app writes the full-size image to photoUri, and the grants on the
                    // next line let every matching camera activity write to that content Uri.
                    putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    grantPermissionsToIntentActivities(context, this, photoUri)
                }
            } else {
                Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
                    // Limits recordings to 15 seconds. No output Uri is given, so the recording
                    // app picks the location and returns the Uri in the result Intent's data.
                    putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15)
                }
            }
            activityResultLauncher.launch(intent)
        }
    }
    val activityResultListener = ActivityResultListener { result ->
        onActivityResult(result)
    }
    /**
     * Weak so this handler does not keep an Activity alive; once the context is collected,
     * startCapture and onActivityResult silently return.
     */
    private var contextRef: WeakReference<Context>? = null
    private var captureMode = CAPTURE_MODE_NONE
    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>
    private var onEditResult: ((Uri) -> Unit)? = null
    private var onVideoResult: ((Uri) -> Unit)? = null
    private var photoFile: File? = null
    private var editStoryCaller: UriPicker? = null
    private lateinit var photoUri: Uri
    private var permissionFailedListener: PermissionFailedListener? = null


    /**
     * A non-OK photo result stops before the UriPicker is called, and a missing result Intent
     * stops a video before onVideoResult. notifyEditedUri is passed as the UriPicker's callback,
     * so the picked Uri reaches onEditResult.
     */
    private fun onActivityResult(result: ActivityResult) {
        val context = contextRef?.get() ?: return
        when (captureMode) {
            CAPTURE_MODE_NONE -> return
            CAPTURE_MODE_PHOTO -> {
                val savedUri = handleCameraResult(result.resultCode, context) ?: return
                editStoryCaller?.pickUri(context, savedUri, ::notifyEditedUri)
            }

            else -> {
                val videoData = result.data ?: return
                val savedUri = handleVideoResult(result.resultCode, videoData) ?: return
                onVideoResult?.invoke(savedUri)
            }
        }
    }

    private fun notifyEditedUri(editedUri: Uri) {
        onEditResult?.invoke(editedUri)
    }

    /**
     * Saves the taken photo to gallery and returns the uri of that photo
     * */
    private fun saveImageToGallery(context: Context): Uri? {
        val resolver: ContentResolver = context.contentResolver
        val contentValues = ContentValues()
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, photoFile?.name ?: "")
        // Only the name's ending decides the MIME type. Names from createImageFile end in .jpg and
        // are stored as image/jpeg; a null photoFile also gives jpeg.
        val extension = photoFile?.name?.endsWith("png") ?: false
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/${if (extension) "png" else "jpeg"}")
        // DATE_ADDED is in seconds since the epoch, hence the millisecond clock divided by 1000.
        contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        if (uri == null) {
            Log.d("PhotoHandler", "Error while inserting photo to gallery")
            return null
        }
        // use closes the output stream, and the inner use closes the file stream, whether or not
        // the copy completes.
        resolver.openOutputStream(uri)?.use { stream ->
            photoFile?.also {
                FileInputStream(it).use { input -> input.copyTo(stream) }
            }
            stream.flush()
        }
        return uri
    }

    /**
     * Get the  uri of the saved photo to gallery returns null if there is an
     * error while saving the image to gallery
     * */
    private fun handleCameraResult(resultCode: Int, context: Context): Uri? {
        // Any result other than RESULT_OK, including a cancel, yields null, so no gallery entry is
        // created.
        if (resultCode != Activity.RESULT_OK) return null
        return saveImageToGallery(context)
    }

    private fun handleVideoResult(resultCode: Int, videoData: Intent): Uri? {
        // Null for non-OK results, or when the recording app puts no Uri in the result Intent.
        return if (resultCode == Activity.RESULT_OK) videoData.data else null
    }

    /**
     * Checks whether an activity can handle video capture.
     * */
    private fun isVideoCaptureAvailable(): Boolean {
        val context = contextRef?.get() ?: return false
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        // resolveActivity returns null when no installed app handles the action, so recordVideo
        // then returns without requesting permissions.
        return intent.resolveActivity(context.packageManager) != null
    }

    /**
     * Creates a jpg image file in the app's external pictures directory.
     *
     * @throws IOException If there is an error while creating the empty file
     * */
    @Throws(IOException::class)
    private fun createImageFile(context: Context): File {
        // The timestamp only prefixes the name. createTempFile appends a unique part, so two
        // photos taken in the same second still get different files shaped like
        // JPEG_yyyyMMdd_HHmmss_<unique>.jpg.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // getExternalFilesDir can return null when external storage is unavailable, and
        // createTempFile then falls back to the default temporary directory.
        val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "JPEG_${timeStamp}_",
            ".jpg",
            storageDir
        )
    }

    private fun getRequiredPermissions(): List<String> {
        val permissions = mutableListOf(Manifest.permission.CAMERA)
        // Storage permissions are added only on API 28 and below; on newer versions the list holds
        // only CAMERA.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissions += Manifest.permission.WRITE_EXTERNAL_STORAGE
            permissions += Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return permissions
    }

    private fun grantPermissionsToIntentActivities(context: Context, intent: Intent, uri: Uri) {
        val resInfoList: List<ResolveInfo> =
            context.packageManager
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        // Each activity that can handle the capture intent gets read and write access to the
        // FileProvider Uri, so whichever camera app runs can write the image into it.
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            context.grantUriPermission(
                packageName, uri,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }

    private fun onPermissionsResult(results: Map<String, Boolean>) {
        // all on an empty map is true, so an empty result also starts the capture.
        val allPermissionsGranted = results.values.all { it }
        if (allPermissionsGranted) {
            startCapture()
            return
        }
        results.forEach { (permission, granted) ->
            if (granted) return@forEach
            // A READ_EXTERNAL_STORAGE denial has no branch, so only CAMERA and
            // WRITE_EXTERNAL_STORAGE denials reach the listener, once per denied permission.
            when (permission) {
                Manifest.permission.CAMERA -> permissionFailedListener?.onCameraDenied()
                Manifest.permission.WRITE_EXTERNAL_STORAGE -> permissionFailedListener?.onStorageDenied()
            }
        }
    }

    /**
     * Every callback and the launcher are stored before any early return. It returns without
     * calling back when no camera app exists or the temp file cannot be created. With permissions
     * already held it launches the camera at once; otherwise the caller must feed the permission
     * answer to permissionResultListener, which then starts the capture.
     */
    fun takePhoto(
        context: Context,
        editStoryCaller: UriPicker,
        permissionFailedListener: PermissionFailedListener,
        permissionRequester: ActivityResultLauncher<Array<String>>,
        activityResultLauncher: ActivityResultLauncher<Intent>,
        onResult: (Uri) -> Unit,
    ) {
        captureMode = CAPTURE_MODE_PHOTO
        contextRef = WeakReference(context)
        this.editStoryCaller = editStoryCaller
        this.permissionFailedListener = permissionFailedListener
        onEditResult = onResult
        this.activityResultLauncher = activityResultLauncher

        if (Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(context.packageManager) == null) return
        photoFile = try {
            createImageFile(context)
        } catch (e: IOException) {
            Log.e("PhotoHandler", "error while creating the file")
            null
        }
        photoFile?.also {
            // The authority must match a FileProvider registered under that name, or getUriForFile
            // throws IllegalArgumentException.
            photoUri = FileProvider.getUriForFile(
                context,
                "com.alsarex.kontakt.fileprovider",
                it
            )
            val permissions = getRequiredPermissions()
            val allPermissionsGranted = permissions.all { permission ->
                androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
            }
            if (allPermissionsGranted) {
                startCapture()
            } else {
                permissionRequester.launch(permissions.toTypedArray())
            }
        }
    }

    /**
     * Same flow as takePhoto, but it needs only CAMERA and creates no file. onResult receives the
     * recording app's Uri directly, without the UriPicker step.
     */
    fun recordVideo(
        context: Context,
        permissionFailedListener: PermissionFailedListener,
        permissionRequester: ActivityResultLauncher<Array<String>>,
        activityResultLauncher: ActivityResultLauncher<Intent>,
        onResult: (Uri) -> Unit,
    ) {
        captureMode = CAPTURE_MODE_VIDEO
        contextRef = WeakReference(context)
        this.permissionFailedListener = permissionFailedListener
        this.activityResultLauncher = activityResultLauncher
        onVideoResult = onResult

        if (!isVideoCaptureAvailable()) return
        val cameraGranted = androidx.core.content.ContextCompat
            .checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

        if (cameraGranted) {
            startCapture()
        } else {
            permissionRequester.launch(arrayOf(Manifest.permission.CAMERA))
        }
    }
}
