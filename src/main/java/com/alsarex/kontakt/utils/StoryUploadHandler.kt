/*
 * Runs the story upload flow for an activity: it starts and binds an upload service, asks the user
 * for a photo or video source, sends photos through an editing picker, shows a progress dialog and
 * reports the result or error. attach must run before pickAndUpload, because the source callbacks
 * read the weak activity reference and the lateinit pickers. The two result launchers are
 * registered when the handler is built and pass results to the listeners of the latest
 * PhotoHandler. Once connected, the service gets uploadCallback as its only listener. On success
 * that callback caches the story, stops the service and hands every cached story to the
 * ResultListener.
 */
package com.alsarex.kontakt.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import app.data.StoryCache
import dialogs.DialogHelper
import app.dialogs.LoadingDialog
import app.picker.UriPicker
import app.util.PrefsHelper
import app.util.UploadController
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.result.ActivityResultObserver
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.presentation.ui.activity.result.StoryGalleryPickerObserver
import com.alsarex.kontakt.services.UploadStoryService
import com.vk.api.sdk.exceptions.VKApiExecutionException
import org.json.JSONObject
import java.lang.ref.WeakReference
import ui.callback.RetryCallback

/**
 * Handler that manages story uploading: service binding, source selection,
 * photo editing, progress dialog and error handling.
 */
class StoryUploadHandler(resultCaller: ActivityResultCaller) : ActivityResultObserver {

    /**
     * Held weakly so the handler does not keep the activity alive; every use returns early once it
     * has been collected or cleared by onDestroy.
     */
    private var activityRef: WeakReference<Activity>? = null
    private var uploadService: UploadStoryService? = null
    private var uploadController: UploadController? = null
    /**
     * Set as soon as bindService is called, before any connection arrives, so onDestroy knows
     * whether to unbind.
     */
    private var serviceBound = false
    /**
     * Assigned only in attach; reading it before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var editStoryCaller: UriPicker
    private lateinit var storyGalleryPickerObserver: StoryGalleryPickerObserver
    private var photoHandler: PhotoHandler? = null
    private var loadingDialog: LoadingDialog? = null
    private var resultListener: ResultListener? = null
    /**
     * Both listeners come from the most recent PhotoHandler, so each camera request replaces the
     * previous one's targets.
     */
    private var permissionResultListener: PhotoHandler.PermissionResultListener? = null
    private var activityResultListener: PhotoHandler.ActivityResultListener? = null

    /**
     * Property initializers run at construction, which meets the ActivityResultCaller rule that
     * launchers are registered before the caller is started.
     */
    private val permissionLauncher = resultCaller.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { map ->
        permissionResultListener?.onPermissionsResult(map)
    }
    private val editLauncher = resultCaller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        activityResultListener?.onActivityResult(activityResult)
    }

    /**
     * Called once per successful upload with the new story and the full nested story list read
     * from StoryCache.
     */
    fun interface ResultListener {
        fun onUploaded(story: Story, stories: KList<KList<Story>>)
    }

    inner class MediaPickerCallback : DialogHelper.StorySourceListener {

        private fun onPhotoPicked(photoUri: Uri) {
            val activity = activityRef?.get() ?: return
            // A gallery photo is uploaded only after the editor returns an edited uri; a cancelled
            // edit uploads nothing.
            editStoryCaller.pickUri(activity, photoUri) { editedPhotoUri ->
                onEditedPhoto(editedPhotoUri)
            }
        }

        private fun onEditedPhoto(editedPhotoUri: Uri) {
            uploadController?.startUploadingPhoto(editedPhotoUri)
            // The dialog opens after the upload has been requested, with the photo title rather
            // than the video compression title.
            showProgressDialog(false)
        }

        private fun onVideoPicked(videoUri: Uri) {
            uploadController?.startUploadingVideo(videoUri)
            showProgressDialog(true)
        }

        private val permissionDeniedHandler = PermissionDeniedHandler()

        inner class PermissionDeniedHandler : PhotoHandler.PermissionFailedListener {
            private fun showPermissionDenied(cameraPermission: Boolean) {
                val messageId = if (cameraPermission)
                    R.string.camera_permission_denied
                else R.string.files_permission_denied
                // Uses the application instance, so the toast can still appear when the activity
                // reference is gone.
                val context = App.getInstance() ?: return
                Toast.makeText(context, messageId, Toast.LENGTH_LONG).show()
            }

            override fun onCameraDenied() {
                showPermissionDenied(true)
            }

            override fun onStorageDenied() {
                showPermissionDenied(false)
            }
        }


        override fun onGalleryPhoto() {
            // The activity itself is not needed here; the check only stops picking after the
            // activity has been detached.
            activityRef?.get() ?: return
            storyGalleryPickerObserver.pickImage { uri -> onPhotoPicked(uri) }
        }

        override fun onCameraPhoto() {
            val activity = activityRef?.get() ?: return
            // A fresh PhotoHandler is made for each request, and its listeners are stored before
            // takePhoto so the shared launchers deliver results to it.
            PhotoHandler()
                .also {
                    permissionResultListener = it.permissionResultListener
                    activityResultListener = it.activityResultListener
                    photoHandler = it
                }
                .takePhoto(
                    activity,
                    editStoryCaller,
                    permissionDeniedHandler,
                    permissionLauncher,
                    editLauncher
                ) { editedPhotoUri ->
                    uploadController?.startUploadingPhoto(editedPhotoUri)
                    showProgressDialog(false)
                }
        }

        override fun onGalleryVideo() {
            val context = activityRef?.get() ?: return
            if (checkVideoSupport(context)) {
                storyGalleryPickerObserver.pickVideo { uri -> onVideoPicked(uri) }
            }
        }

        override fun onCameraVideo() {
            val activity = activityRef?.get() ?: return
            if (checkVideoSupport(activity)) {
                PhotoHandler().also {
                    permissionResultListener = it.permissionResultListener
                    activityResultListener = it.activityResultListener
                    photoHandler = it
                }.recordVideo(
                    activity,
                    permissionDeniedHandler,
                    permissionLauncher,
                    editLauncher
                ) { videoUri ->
                    uploadController?.startUploadingVideo(videoUri)
                    showProgressDialog(true)
                }
            }
        }

        /**
         * On API 23 and above this always returns true. On API 22 it returns true unless an
         * earlier error code -8 set the saved flag. Otherwise it shows a dialog and returns false;
         * for example API 22 with the flag set, or API 21, blocks video.
         */
        private fun checkVideoSupport(activity: Activity): Boolean {
            return when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> true
                !PrefsHelper.getBoolean(activity, "invalid_format_of_video", false) &&
                        Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP -> true
                else -> {
                    DialogHelper.showConfirmDialog(
                        activity,
                        activity.getString(R.string.an_error_occurred),
                        activity.getString(R.string.story_video_upload_version_no_support),
                        activity.getString(R.string.ok)
                    )
                    false
                }
            }
        }
    }

    private val uploadCallback = object : RetryCallback<Story> {

        override fun success(result: Story) {
            // The story is cached before the listener runs, so cache.getStories() already includes
            // it.
            val cache = StoryCache
            cache.addStory(result)
            // The service is stopped after each success, but the binding stays until onDestroy.
            stopUploadService()
            loadingDialog?.let {
                if (it.isShowing) it.dismiss()
            }
            loadingDialog = null
            resultListener?.onUploaded(result, cache.getStories())
        }

        override fun fail(error: VKApiExecutionException) {
            handleUploadError(error)
        }

        override fun onRetry() {
            val context = activityRef?.get() ?: return
            loadingDialog?.updateTitle(context.getString(R.string.story_uploading))
            // A retry restarts the bar at zero under the photo upload title, even when a video
            // dialog was showing.
            loadingDialog?.updateProgress(0)
        }

        override fun onProgress(sent: Int, totalCount: Int) {
            // Progress can be reported off the main thread, so the update is posted to the UI
            // thread. The bar shows sent divided by 10; for example sent 730 gives 73.
            activityRef?.get()?.runOnUiThread {
                loadingDialog?.updateProgress(sent / 10)
            }
        }
    }

    private val mediaPickerCallback = MediaPickerCallback()

    /**
     * Error handling closes the dialog first, then maps the error to a user-facing message.
     */
    private fun handleUploadError(error: VKApiExecutionException) {
        loadingDialog?.let {
            if (it.isShowing) it.dismiss()
        }
        loadingDialog = null

        // 0 means a generic toast, 1 a codec dialog and 2 a file-size dialog.
        var errorType = 0
        val errorJson = error.message?.let {
            // Everything from the first brace onward is parsed as JSON; for example "upload failed
            // {...}" keeps only the "{...}" part.
            val index = it.indexOf('{')
            if (index != -1) it.substring(index)
            else null
        }
        if (errorJson != null) {
            // Bad JSON or missing keys fall into the catch and leave errorType at 0.
            try {
                val jsonObject = JSONObject(errorJson)
                val errorCode = jsonObject.getInt("error_code")
                val message = jsonObject.getString("error")
                when (errorCode) {
                    UploadStoryService.UPLOAD_STORY_ERROR_CODE -> {
                        errorType = if (message == "invalid video codec") 1
                        else if (message == "file is too large") 2
                        else 0
                    }
                    -8 -> {
                        // Error code -8 counts as a codec error and sets the saved flag that
                        // checkVideoSupport reads on API 22.
                        errorType = 1
                        try {
                            activityRef?.get()?.let {
                                PrefsHelper.putBoolean(it, "invalid_format_of_video", true)
                            }
                        } catch (ignored: Throwable) {
                        }
                    }
                }
            } catch (ignored: Throwable) {
            }
        }

        if (errorType == 0) {
            val text = error.message
            // A message of exactly "Interrupted" shows no toast, although it is still logged
            // below.
            if (text != "Interrupted") {
                activityRef?.get()?.runOnUiThread {
                    activityRef?.get()?.let {
                        Toast.makeText(it, error.toString(), Toast.LENGTH_LONG).show()
                    }
                }
            }
        } else {
            // If the activity is already gone, this returns before the Log.e call, so the error is
            // not logged.
            val context = activityRef?.get() ?: return
            val errorDescription = when (errorType) {
                1 -> context.getString(R.string.story_video_upload_codec_error)
                2 -> context.getString(R.string.story_video_upload_size_error)
                else -> ""
            }
            val title = context.getString(R.string.an_error_occurred)
            activityRef?.get()?.runOnUiThread {
                activityRef?.get()?.let {
                    DialogHelper.showConfirmDialog(
                        it,
                        title,
                        errorDescription,
                        context.getString(R.string.ok)
                    )
                }
            }
        }

        Log.e("StoryUploadHandler", error.toString())
    }

    /**
     * Each call replaces loadingDialog. Its button cancels the upload through the controller and
     * then closes the dialog.
     */
    private fun showProgressDialog(isVideo: Boolean) {
        val context = activityRef?.get() ?: return
        loadingDialog = LoadingDialog(
            context,
            if (!isVideo) context.getString(R.string.story_uploading)
            else context.getString(R.string.video_compression),
            View.OnClickListener {
                uploadController?.cancelUploading()
                loadingDialog?.let {
                    if (it.isShowing) it.dismiss()
                }
                loadingDialog = null
            })
        loadingDialog?.show()
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast assumes the binder comes from UploadStoryService; any other binder would
            // throw ClassCastException.
            val binder = service as UploadStoryService.UploadPhotoStoryServiceBinder
            uploadService = binder.service
            // The service object itself serves as the UploadController.
            uploadController = uploadService
            uploadController?.run {
                // Clearing listeners first keeps repeated connections from adding uploadCallback
                // more than once.
                removeAllListeners()
                addListener(uploadCallback)
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            uploadService = null
            uploadController = null
        }
    }

    /** Starts and binds [UploadStoryService]. Returns `false` if no activity is attached. */
    private fun bindUploadService(): Boolean {
        val context = activityRef?.get() ?: return false
        // Because the service is started as well as bound, it keeps running after unbinding until
        // stopUploadService calls stopService.
        context.startService(Intent(context, UploadStoryService::class.java))
        context.bindService(
            Intent(context, UploadStoryService::class.java),
            serviceConnection, Context.BIND_AUTO_CREATE
        )
        // Reaching this point always reports success, whatever bindService returned.
        serviceBound = true
        return true
    }

    private fun stopUploadService() {
        activityRef?.get()?.let { context ->
            context.stopService(Intent(context, UploadStoryService::class.java))
        }
    }

    /**
     * Must run before pickAndUpload, and again for a new activity after onDestroy has cleared the
     * reference.
     */
    fun attach(activity: Activity, editStoryCaller: UriPicker, galleryPicker: StoryGalleryPickerObserver) {
        this.activityRef = WeakReference(activity)
        this.editStoryCaller = editStoryCaller
        this.storyGalleryPickerObserver = galleryPicker
    }

    /**
     * Binds the story upload service and shows the source chooser dialog.
     */
    fun pickAndUpload(resultListener: ResultListener) {
        val activity = activityRef?.get() ?: return
        // Binding happens before the dialog is shown, so the controller is usually connected by
        // the time a source is chosen.
        if (!bindUploadService()) return
        // Stored only after the bind succeeds, replacing any earlier listener.
        this.resultListener = resultListener
        DialogHelper.showStorySourceDialog(activity, mediaPickerCallback)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        // Stopping dismisses only the dialog; the upload keeps running, and later progress updates
        // find no dialog.
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Listeners are removed before unbinding, so a running upload no longer calls back into
        // this handler.
        uploadController?.removeAllListeners()
        if (serviceBound) {
            activityRef?.get()?.unbindService(serviceConnection)
            serviceBound = false
        }
        activityRef = null
        uploadController = null
        photoHandler = null
    }
}
