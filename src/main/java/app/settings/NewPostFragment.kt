/*
 * Composes a new wall post or edits an existing one, with text in an EditText and attachments
 * collected by a child FlexInputFragment. Arguments and saved state supply the target wall, admin
 * rights and edit data, and a settings dialog writes the post flags back through the Listener
 * callbacks. Pressing send calls updateSendState, which checks content and the attachment limit
 * and sorts attachments into a PostParams. Local files then upload in a fixed chain, videos, then
 * photos, then documents, each adding its results to PostParams.attachments. Last, sendPost calls
 * WallApi to create or edit the post, and a callback shows a toast and closes the activity on
 * success.
 */
package app.settings

import attachments.AttachmentAdapter
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.events.UpdateRecentEmojiEvent
import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.model.Link
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.docs.DocsSaveResponse
import com.alsarex.kontakt.vk.api.requests.docs.VKDocsUpload
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosUpload
import com.alsarex.kontakt.vk.api.requests.video.VKVideoUpload
import com.bumptech.glide.Glide
import com.quavito.flexinput.fragment.FlexInputFragment
import com.quavito.flexinput.model.Attachment
import com.quavito.flexinput.model.KeyboardSharingFilePhoto
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.VKApiProgressListener
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKAttachments
import com.vk.sdk.api.model.VKList
import dialogs.DialogHelper
import app.dialogs.PostSettingsDialog
import app.emoji.EmojiStickerPagerFragment
import app.kontakt.extensions.tintSwitch
import app.kontakt.extensions.attachmentTabs
import app.kontakt.extensions.addAttachmentsToInput
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isFastSendEnabled
import app.kontakt.extensions.saveRecentEmoji
import app.kontakt.extensions.getToolbarColor
import input.AttachmentActionListener
import input.AttachmentsNoOp
import input.ClearListener
import input.EmojiSelectListener
import upload.UploadListener
import io.realm.Realm
import files.FileUploadHandlerStub
import keyboard.InputController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.callback.Result
import app.util2.UriPathResolver
import app.data.RealmDatabaseManager
import tasks.AbstractTask
import outgoing.OutgoingAttachments
import app.util.AppUtils
import app.util.AttachmentSorter
import app.util.TimeUtils
import app.vk.api.WallApi
import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

class NewPostFragment : Fragment(), PostSettingsDialog.Listener {

    companion object

    /**
     * Adapts the system input method manager to the InputController interface that
     * FlexInputFragment uses to show and hide the soft keyboard.
     */
    private class KeyboardHandler internal constructor(
            private val imm: InputMethodManager,
            private val newPostFragment: NewPostFragment) : InputController {

        /**
         * Asks for the keyboard without forcing it (SHOW_IMPLICIT); a null field is ignored.
         */
        override fun showKeyboard(editText: EditText?) {
            if (editText == null) {
                return
            }
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }

        /**
         * Uses the window token of the FlexInput view, because hideSoftInputFromWindow needs a
         * token and not a view.
         */
        override fun hideKeyboard() {
            imm.hideSoftInputFromWindow(newPostFragment.flexInput?.view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * These views are bound in onCreateView, so any code that touches them must run after that
     * point in the lifecycle.
     */
    private lateinit var mToolbar: Toolbar
    private lateinit var mNewPostText: EditText
    private lateinit var mDateDelayedView: TextView
    private lateinit var mFromGroupLayout: ConstraintLayout
    private lateinit var mFromGroupSwitchButton: SwitchCompat

    /**
     * Looked up from childFragmentManager under R.id.attachments_input and reassigned in several
     * places; it stays null until onViewCreated has found or added the fragment.
     */
    private var flexInput: FlexInputFragment? = null

    /**
     * Post flags set through the PostSettingsDialog.Listener callbacks, kept across recreation in
     * onSaveInstanceState, and read by sendPost when the request is built.
     */
    private var onlyForFriends = false

    private var fromGroup = false

    private var isDelayed = false
    private var twitter = false
    private var facebook = false
    private var closeComments = false
    private var markAsAds = false
    private var signed = false
    /**
     * Scheduled publish time, with 0 meaning none; it is only sent when isDelayed is also true.
     */
    private var delayedDate: Long = 0

    /**
     * At most one of userId and groupId is used as the owner: userId wins when non-zero, otherwise
     * groupId is negated, so groupId 42 gives owner -42.
     */
    private var userId: Int = 0
    private var groupId: Int = 0
    /**
     * Starts at -1 so that "no type given" differs from the value 1 that the toolbar title checks
     * for.
     */
    private var groupType: Int = -1
    private var isAdmin = false
    private var adminLevel = 0
    private var isEdit = false
    private var post: Post? = null

    /**
     * Content shared in from outside, read once from the arguments and put into the input in
     * onViewCreated.
     */
    private var textArg: String? = null
    private var imageUri: Uri? = null
    private var imageUris: ArrayList<Parcelable>? = null

    /**
     * Counts until the eleventh item and stops there, so any list of more than 10 gives true; with
     * 11 attachments it returns on the eleventh pass.
     */
    private fun hasAttachmentsOverLimit(attachments: List<Attachment<*>>): Boolean {
        var count = 0

        for (attachment in attachments) {
            count++

            if (count > 10) {
                return true
            }
        }

        return false
    }

    /**
     * Runs when the user sends and is the single entry point for publishing. It validates content,
     * then either sends directly or starts the upload chain, and reports every early stop to the
     * FlexInput upload callback through onError.
     */
    private fun updateSendState(isEdit: Boolean) {
        // The callback is taken from whatever flexInput held before the fragment is looked up
        // again on the next line.
        val sendListener = flexInput?.getUploadCallback()

        flexInput = childFragmentManager.findFragmentById(R.id.attachments_input) as FlexInputFragment
        val attachments = flexInput?.getAttachments()

        // Make sure we have content.
        val postText = mNewPostText.text?.toString()?.trim()
        // Text counts only after trimming, so a post of spaces alone with no attachments is
        // rejected.
        if (postText.isNullOrEmpty() && attachments.isNullOrEmpty()) {
            sendListener?.onError()

            return
        }

        // And check if we can send them.
        if (attachments != null && hasAttachmentsOverLimit(attachments)) {
            val context = context
            if (context != null)
                DialogHelper.showConfirmDialog(context, getString(R.string.an_error_occurred),
                        getString(R.string.wall_cant_send_attachments), getString(R.string.ok),
                        DialogInterface.OnClickListener({ dialog, _ ->
                            dialog.dismiss()
                        }))

            sendListener?.onError()
            return
        }

        // Shown only once both checks have passed, so the earlier returns leave the input in its
        // normal state.
        flexInput?.showUploadingState()

        // Extract owner ID for attachments
        var ownerId: Int? = null
        // Same owner rule as in onViewCreated: the user's wall is positive and a group wall is the
        // negated group id; with neither set the owner stays null.
        if (userId != 0)
            ownerId = userId
        else if (groupId != 0)
            ownerId = -groupId

        // With no attachments, the post carries only the text and goes straight to sendPost, which
        // rejects it again if the text is empty.
        if (attachments.isNullOrEmpty()) {
            // Just create post params from text
            val postParams = PostParams(
                    isEdit,
                    ownerId,
                    postText)

            sendPost(postParams, sendListener)

            return
        }

        // The upload process begins here.

        // Sort attachments
        val attachmentsList = Attachments()
        val links = VKList<Link>()
        val mVideoFiles = arrayListOf<File>()
        val mPhotoFiles = arrayListOf<File>()
        val mDocFiles = arrayListOf<File>()
        val mVideoAttachments = arrayListOf<Attachment<*>>()
        val mPhotoAttachments = arrayListOf<Attachment<*>>()
        val mDocAttachments = arrayListOf<Attachment<*>>()
        val mVoiceAttachments = mutableListOf<Any?>()

        // Splits the raw attachments into typed lists: ready-made attachments into
        // attachmentsList, local files into the per-type file lists with their matching Attachment
        // entries, and links into links.
        AttachmentSorter.collectAttachments(
                context,
                attachments,
                attachmentsList,
                mVideoFiles, mPhotoFiles, mDocFiles,
                mVideoAttachments, mPhotoAttachments, mDocAttachments,
                links, null
        )

        // Keeps every attachment whose data value is not in mVoiceAttachments; this list feeds the
        // second emptiness check below.
        val mAttachmentsWithoutFiles = attachments.filter { !mVoiceAttachments.contains(it.data) }

        // Only a non-null empty text takes this branch; a null text makes the first test false, so
        // the send goes on even when every list is empty.
        if (postText?.isEmpty() == true
                && links.isEmpty() && mPhotoFiles.isEmpty() && mDocFiles.isEmpty()
                && mPhotoAttachments.isEmpty() && mAttachmentsWithoutFiles.isEmpty()) {
            // We have not enough stuff to publish
            sendListener?.onError()

            return
        }

        // The file lists and attachment lists are passed as pairs, and the upload methods index
        // both with the same counter, so entry i of photoFiles belongs to entry i of
        // photoAttachments.
        val postParams = PostParams(
                isEdit,
                ownerId,
                postText,
                null,
                links = links,
                attachments = attachmentsList,
                videoFiles = mVideoFiles,
                photoFiles = mPhotoFiles,
                docFiles = mDocFiles,
                videoAttachments = mVideoAttachments,
                photoAttachments = mPhotoAttachments,
                docAttachments = mDocAttachments
        )

        // Size checks decide the path: with nothing sorted into any list the post is sent as is,
        // and otherwise uploadAttachments starts the chain, which still sends directly when no
        // local files are present.
        if (attachmentsList.size <= 0
                && links.size <= 0
                && mPhotoFiles.size <= 0
                && mDocFiles.size <= 0
                && mVideoFiles.size <= 0) {
            sendPost(postParams, sendListener)
        } else {
            uploadAttachments(postParams, sendListener)
        }
    }

    /**
     * Starts the chain at the first type that has files, each with a fresh zero index. Since
     * videos lead to photos and photos to documents, starting at photos only skips videos, which
     * are known to be empty.
     */
    private fun uploadAttachments(postParams: PostParams, uiListener: UploadListener?) {
        when {
            postParams.videoFiles.isNotEmpty() ->
                uploadVideos(postParams, AtomicInteger(0), uiListener)
            postParams.photoFiles.isNotEmpty() ->
                uploadPhotos(postParams, AtomicInteger(0), uiListener)
            postParams.docFiles.isNotEmpty() ->
                uploadDocs(postParams, AtomicInteger(0), uiListener)
            else -> {
                sendPost(postParams, uiListener)
            }
        }
    }

    /**
     * Stores the time and shows it formatted in the date label, or hides and clears the label when
     * the value is 0 or less. It writes to mDateDelayedView, so it may only run after
     * onCreateView.
     */
    private fun setDelayedDate(value: Long) {
        delayedDate = value
        var monthString = ""
        if (value > 0) {
            val day = TimeUtils.getDayOfMonth(value)
            val month = TimeUtils.getMonthOfYear(delayedDate)
            val year = TimeUtils.getYear(delayedDate)
            val hour = TimeUtils.getHourOfDay(delayedDate)
            val minutes = TimeUtils.getMinuteOfHour(delayedDate)
            // The month number from TimeUtils is used directly as an index into the R.array.months
            // string array.
            val monthNames = context?.resources?.getStringArray(R.array.months)
            if (monthNames != null) {
                monthString = monthNames[month].lowercase()
            }

            mDateDelayedView.visibility = View.VISIBLE
            // The format arguments go in this order: day, lower-case month name, year, hour,
            // minutes; the pattern itself lives in R.string.wall_delayed_date.
            mDateDelayedView.text = String.format(getString(R.string.wall_delayed_date), day,
                    monthString, year, hour, minutes)
        } else  {
            mDateDelayedView.visibility = View.GONE
            mDateDelayedView.text = ""
        }
    }

    /**
     * Reads launch arguments first, then lets saved state override them. The delayed date is not
     * restored here because setDelayedDate needs the view; onViewCreated restores it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments as Bundle
        if (arguments != null) {
            if (args.containsKey("NewPostActivity.user_id"))
                userId = args.getInt("NewPostActivity.user_id")

            if (args.containsKey("NewPostActivity.group_id"))
                groupId = args.getInt("NewPostActivity.group_id")

            if (args.containsKey("NewPostActivity.group_type"))
                groupType = args.getInt("NewPostActivity.group_type")

            if (args.containsKey("is_admin"))
                isAdmin = args.getBoolean("is_admin")

            if (args.containsKey("admin_level"))
                adminLevel = args.getInt("admin_level")

            if (args.containsKey("is_edit"))
                isEdit = args.getBoolean("is_edit")

            if (args.containsKey("post"))
                post = args.getParcelable("post")

            // The shared text and image keys are removed after reading, so they are consumed once
            // and the second read of the arguments in onViewCreated does not pick them up again.
            if (args.containsKey("text")) {
                textArg = args.getString("text")
                args.remove("text")
            }

            if (args.containsKey("imageUri")) {
                imageUri = args.getParcelable("imageUri")
                args.remove("imageUri")
            }

            if (args.containsKey("imageUris")) {
                imageUris = args.getParcelableArrayList<Parcelable>("imageUris")
                args.remove("imageUris")
            }
        }

        closeComments = post?.can_open_comments ?: closeComments

        // A non-null bundle means the fragment is being recreated, so the values the user had
        // changed take precedence over the launch arguments.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id")
            groupId = savedInstanceState.getInt("group_id")
            groupType = savedInstanceState.getInt("group_type")
            isAdmin = savedInstanceState.getBoolean("is_admin")

            if (savedInstanceState.containsKey("admin_level"))
                adminLevel = savedInstanceState.getInt("admin_level")

            isEdit = savedInstanceState.getBoolean("is_edit")

            if (savedInstanceState.containsKey("post"))
                post = savedInstanceState.getParcelable("post")

            onlyForFriends = savedInstanceState.getBoolean("only_for_friends")
            fromGroup = savedInstanceState.getBoolean("from_group")
            isDelayed = savedInstanceState.getBoolean("is_delayed")
            twitter = savedInstanceState.getBoolean("twitter")
            facebook = savedInstanceState.getBoolean("facebook")
            closeComments = savedInstanceState.getBoolean("close_comments")
            markAsAds = savedInstanceState.getBoolean("mark_as_ads")
            signed = savedInstanceState.getBoolean("signed")
        }

        // Keeps this instance across configuration changes, together with its fields and any
        // upload chain it has started.
        retainInstance = true
        setHasOptionsMenu(true)
    }

    /**
     * The keys written here must match those read in onCreate, onViewCreated and the settings
     * bundle built in onSettings.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt("user_id", userId)
        outState.putInt("group_id", groupId)
        outState.putInt("group_type", groupType)
        outState.putBoolean("is_admin", isAdmin)
        outState.putInt("admin_level", adminLevel)
        outState.putBoolean("is_edit", isEdit)
        outState.putBoolean(
                "only_for_friends",
                onlyForFriends)
        outState.putBoolean(
                "from_group",
                fromGroup)
        outState.putBoolean(
                "is_delayed",
                isDelayed)
        outState.putBoolean(
                "twitter",
                twitter)
        outState.putBoolean(
                "facebook",
                facebook)
        outState.putBoolean(
                "close_comments",
                closeComments)
        outState.putBoolean(
                "mark_as_ads",
                markAsAds)
        outState.putBoolean("signed", signed)
        outState.putLong("delayed_date", delayedDate)

        // The post is written only when present, and every reader checks containsKey("post")
        // before reading it.
        if (post != null)
            outState.putParcelable("post", post)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)

        // Reads the same arguments as onCreate. The one-shot keys were already removed there, so
        // textArg and the image URIs keep the values taken in onCreate.
        if (arguments != null) {
            if (arguments!!.containsKey("NewPostActivity.user_id"))
                userId = arguments!!.getInt("NewPostActivity.user_id")

            if (arguments!!.containsKey("NewPostActivity.group_id"))
                groupId = arguments!!.getInt("NewPostActivity.group_id")

            if (arguments!!.containsKey("NewPostActivity.group_type"))
                groupType = arguments!!.getInt("NewPostActivity.group_type")

            if (arguments!!.containsKey("is_admin"))
                isAdmin = arguments!!.getBoolean("is_admin")

            if (arguments!!.containsKey("admin_level"))
                adminLevel = arguments!!.getInt("admin_level")

            if (arguments!!.containsKey("is_edit"))
                isEdit = arguments!!.getBoolean("is_edit")

            if (arguments!!.containsKey("post"))
                post = arguments!!.getParcelable("post")

            if (arguments!!.containsKey("text")) {
                textArg = arguments!!.getString("text")
                arguments!!.remove("text")
            }

            if (arguments!!.containsKey("imageUri")) {
                imageUri = arguments!!.getParcelable("imageUri")
                arguments!!.remove("imageUri")
            }

            if (arguments!!.containsKey("imageUris")) {
                imageUris = arguments!!.getParcelableArrayList<Parcelable>("imageUris")
                arguments!!.remove("imageUris")
            }
        }

        // If the system destroyed and re-created this fragment...
        // ...then the post VO needs to be explicitly set:
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id")
            groupId = savedInstanceState.getInt("group_id")
            groupType = savedInstanceState.getInt("group_type")
            isAdmin = savedInstanceState.getBoolean("is_admin")

            if (savedInstanceState.containsKey("admin_level"))
                adminLevel = savedInstanceState.getInt("admin_level")

            isEdit = savedInstanceState.getBoolean("is_edit")

            if (savedInstanceState.containsKey("post"))
                post = savedInstanceState.getParcelable("post")

            if (savedInstanceState.containsKey("only_for_friends"))
                onlyForFriends = savedInstanceState.getBoolean("only_for_friends")

            if (savedInstanceState.containsKey("from_group"))
                fromGroup = savedInstanceState.getBoolean("from_group", false)

            isDelayed = savedInstanceState.getBoolean("is_delayed")
            twitter = savedInstanceState.getBoolean("twitter")
            facebook = savedInstanceState.getBoolean("facebook")
            closeComments = savedInstanceState.getBoolean("close_comments")
            markAsAds = savedInstanceState.getBoolean("mark_as_ads")
            signed = savedInstanceState.getBoolean("signed")
            // Goes through setDelayedDate so that the label is shown or hidden to match the
            // restored value.
            setDelayedDate(savedInstanceState.getLong("delayed_date"))
        }

        val activity = activity
        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(mToolbar)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            activity.supportActionBar?.setDisplayShowHomeEnabled(true)
            // Picks the title: editing when isEdit is set; "suggest news" for a group wall
            // (groupType 1) when the user is not an admin; otherwise "new post".
            activity.supportActionBar?.setTitle(if (isEdit)
                activity.getString(R.string.editing_wall_post)
            else if (groupId != 0 && !isAdmin && groupType == 1)
                activity.getString(R.string.suggest_news)
            else
                activity.getString(R.string.new_post))
        }

        context?.let { mToolbar.setBackgroundColor(it.getToolbarColor()) }

        val context = getContext()
        if (context != null) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // Reuses the existing FlexInput fragment when one is present, so a recreated screen
            // does not stack a second input; otherwise it adds one to the container.
            flexInput = childFragmentManager.findFragmentById(R.id.attachments_input) as FlexInputFragment
            if (flexInput == null) {
                childFragmentManager.beginTransaction()
                        .add(R.id.attachments_input, FlexInputFragment())
                        .commit()

                flexInput = childFragmentManager.findFragmentById(R.id.attachments_input) as FlexInputFragment
            }

            // In edit mode the post's text and attachments are loaded into the input before the
            // listeners below are set.
            if (isEdit) {
                post?.let { fillPostFields(it) }
            }

            // Wires the input to this fragment: the message sender and both send actions of
            // attachmentListener all end in updateSendState, and sendStateCallback refreshes the
            // send button.
            flexInput?.setAlwaysShowSend(true)
                    ?.setShowExtraActions(true)
                    ?.setAutoSendEnabled(true)
                    ?.setEnterSendsMessage(context.isFastSendEnabled())
                    ?.setOptionsListener(noOpAttachmentListener)
                    ?.setTextChangeListener(emojiListener)
                    ?.setClearListener(backspaceListener)
                    ?.setAttachmentListener(attachmentListener)
                    ?.setCallback(sendStateCallback)
                    ?.setMessageSender { _, _, _, _, _, _ -> updateSendState(isEdit); true }
            flexInput?.setAccentColor(context.getSelectedColor())
            flexInput?.setDraftProvider(FileUploadHandlerStub("com.alsarex.kontakt.fileprovider", "FlexInput"))
            flexInput?.setInputController(KeyboardHandler(imm, this))

            // Insert the custom emoji fragment
            if (flexInput?.isAddContentDialogHidden() == true) {
                // The emoji panel receives only a weak reference to the upload callback, so it
                // does not keep that callback alive by itself.
                val emojiConsumer = if (flexInput == null) null else WeakReference(flexInput!!.getUploadCallback())
                val emojiFragment = EmojiStickerPagerFragment().apply {
                    stickerListener = emojiConsumer
                    this.flexInput = this@NewPostFragment.flexInput

                    arguments = Bundle().apply {
                        putString("recipient_sex", "both")
                        putBoolean("is_without_stickers", true)
                    }
                }

                flexInput?.setAddContentFragment(emojiFragment)
            }

            flexInput?.setAttachmentTypes(*attachmentTabs)
            flexInput?.setAttachmentAdapter(AttachmentAdapter(Glide.with(this)))
        }

        mNewPostText.isSingleLine = false
        mNewPostText.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
        mNewPostText.setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        // Send is enabled when the trimmed text is not empty, or else when the input holds at
        // least one attachment; the same rule runs on every text change below.
        flexInput?.let {
            val postText = mNewPostText.text?.toString()?.trim()
            it.updateSendButton(if (postText.isNullOrEmpty()) flexInput?.getAttachments()?.isNotEmpty() ?: false else true)
        }
        mNewPostText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                flexInput?.let {
                    val postText = mNewPostText.text?.toString()?.trim()
                    it.updateSendButton(if (postText.isNullOrEmpty()) flexInput?.getAttachments()?.isNotEmpty() ?: false else true)
                }
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        mNewPostText.requestFocus()

        // Owner rule again: the "from group" row appears only on a group wall (negative owner)
        // when the user is an admin with adminLevel above 0.
        var ownerId = 0
        if (userId != 0) {
            ownerId = userId
        } else if (groupId != 0) {
            ownerId = -groupId
        }
        mFromGroupLayout.visibility = if (ownerId < 0 && isAdmin && adminLevel > 0) View.VISIBLE else View.GONE
        mFromGroupSwitchButton.isChecked = fromGroup
        mFromGroupSwitchButton.tintSwitch()
        // The click reads the switch before toggling it, so fromGroup takes the new checked value.
        mFromGroupLayout.setOnClickListener({
            fromGroup = !mFromGroupSwitchButton.isChecked
            mFromGroupSwitchButton.isChecked = !mFromGroupSwitchButton.isChecked
        })

        // In edit mode the "from group" option is locked, since only its layout is disabled here.
        if (isEdit) {
            mFromGroupLayout.isEnabled = false
        }

        // Set extra text to post
        if (!textArg.isNullOrEmpty()) {
            mNewPostText.setText(textArg)
        }

        // Each shared URI is added as a photo item only when it resolves to a non-empty file path;
        // URIs that do not resolve are dropped without notice.
        imageUri?.let {
            UriPathResolver.getPath(context, it)?.let { path ->
                if (path.isNotEmpty()) {
                    flexInput?.addItem(KeyboardSharingFilePhoto(0, it, it.toString(), path))
                }
            }
        }

        // Cleared after use so that the same shared images are not added again if the view is
        // created again.
        imageUri = null

        // Elements of the parcelable list that are not Uri instances are skipped.
        imageUris?.let {
            for (imageUri in it) {
                if (imageUri is Uri) {
                    UriPathResolver.getPath(context, imageUri)?.let { path ->
                        if (path.isNotEmpty()) {
                            flexInput?.addItem(KeyboardSharingFilePhoto(0, imageUri, imageUri.toString(), path))
                        }
                    }
                }
            }
        }
        imageUris = null
    }

    /**
     * Sets a fresh attachment adapter after state restore, tied to a Glide request manager for
     * this fragment.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        if (context != null) flexInput?.setAttachmentAdapter(AttachmentAdapter(Glide.with(this)))
    }

    /**
     * Applies toolbar colour, accent colour and the enter-to-send setting again on every resume,
     * so preference changes made elsewhere show up on return.
     */
    override fun onResume() {
        super.onResume()
        context?.run {
            mToolbar.setBackgroundColor(getToolbarColor())
            val flexInput = childFragmentManager.findFragmentById(R.id.attachments_input) as? FlexInputFragment
            flexInput?.setAccentColor(getSelectedColor())
            flexInput?.setEnterSendsMessage(isFastSendEnabled())
        }
    }

    fun handleBackPressed() {
        val flexInput = childFragmentManager.findFragmentById(R.id.attachments_input) as? FlexInputFragment
        // While the input fragment shows its add-content panel, back hides it instead of closing the screen.
        if (flexInput != null && flexInput.isAddContentVisible()) {
            flexInput.hideAddContent()
        } else {
            activity?.finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_new_post, container, false)

        mToolbar = view.findViewById(R.id.toolbar)
        mNewPostText = view.findViewById(R.id.new_post_text)
        mDateDelayedView = view.findViewById(R.id.date_lable)
        mFromGroupLayout = view.findViewById(R.id.layout_from_group)
        mFromGroupSwitchButton = view.findViewById(R.id.switch_button_from_group)

        return view
    }

    /**
     * Only the home button is handled here; every other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val activity = activity
                // AppCompat hosts go through onSupportNavigateUp; any other host simply finishes.
                if (activity is AppCompatActivity) {
                    activity.onSupportNavigateUp()
                } else {
                    activity?.finish()
                }
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * These callbacks only store the dialog's choices; nothing is sent until sendPost reads them.
     */
    override fun onFromGroupChanged(view: View, value: Boolean) {
        fromGroup = value
    }

    override fun onOnlyForFriendsChanged(view: View, value: Boolean) {
        onlyForFriends = value
    }

    override fun onDelayedChanged(view: View, value: Boolean) {
        isDelayed = value
    }

    override fun onTwitterChanged(view: View, value: Boolean) {
        twitter = value
    }

    override fun onFacebookChanged(view: View, value: Boolean) {
        facebook = value
    }

    override fun onCloseCommentsChanged(view: View, value: Boolean) {
        closeComments = value
    }

    override fun onMarkAsAdsChanged(view: View, value: Boolean) {
        markAsAds = value
    }

    override fun onSignedChanged(view: View, value: Boolean) {
        signed = value
    }

    /**
     * Goes through setDelayedDate so that the date label updates at once.
     */
    override fun onDelayedDateChanged(view: View, value: Long) {
        setDelayedDate(value)
    }

    /**
     * Carries one send's data from updateSendState through the upload chain to sendPost. The
     * upload methods add their results to the inherited attachments list, so one instance must be
     * passed through the whole chain.
     */
    class PostParams(
            val isEditFlag: Boolean = false,
            val ownerId: Int? = 0,
            val text: String? = "",
            private val post: Post? = null,
            links: VKList<Link> = VKList(),
            attachments: Attachments = Attachments(),
            videoFiles: List<File
            > = listOf(),
            photoFiles: List<File
            > = listOf(),
            docFiles: List<File
            > = listOf(),
            videoAttachments: List<Attachment<*>
            > = listOf(),
            photoAttachments: List<Attachment<*>
            > = listOf(),
            docAttachments: List<Attachment<*>
            > = listOf())
    : OutgoingAttachments(
            attachments,
            videoFiles,
            photoFiles,
            docFiles,
            videoAttachments,
            photoAttachments,
            docAttachments) {

        /**
         * Stored nullable, so readers use safe calls; sendPost passes only the first link's URL.
         */
        val links: VKList<Link>? = links
    }

    /**
     * Result handler for editing a post. On success it reports to the input, shows a toast and
     * closes the activity; on failure it reports the error and shows its text, and the screen
     * stays open.
     */
    private class EditPostCallback internal constructor(
            private val uiListener: UploadListener?,
            private val fragment: NewPostFragment)
        : VKApiCallback<Boolean> {

        override fun success(result: Boolean) {
            uiListener?.onSuccess()

            fragment.context?.apply {
                Toast.makeText(this,
                        R.string.wall_edited_successfully, Toast.LENGTH_SHORT).show()
            }

            fragment.activity?.finish()
        }

        override fun fail(error: VKApiExecutionException) {
            uiListener?.onError()

            fragment.context?.apply {
                Toast.makeText(this,
                        error.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Result handler for a new post. The success toast says "suggested" when posting to a group as
     * a non-admin and "posted" otherwise; a failure leaves the screen open.
     */
    private class PublishPostCallback internal constructor(
            private val uiListener: UploadListener?,
            private val fragment: NewPostFragment)
        : VKApiCallback<Int> {

        override fun success(result: Int) {
            uiListener?.onSuccess()

            fragment.context?.apply {
                Toast.makeText(this,
                        if (fragment.groupId != 0 && !fragment.isAdmin)
                            R.string.news_suggested
                        else
                            R.string.wall_posted_successfully, Toast.LENGTH_SHORT)
                        .show()
            }

            fragment.activity?.finish()
        }

        override fun fail(error: VKApiExecutionException) {
            uiListener?.onError()

            fragment.context?.apply {
                Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Handles the input's settings and send actions. Both send actions ignore the list and
     * listener they receive, because updateSendState reads the attachments and callback from
     * flexInput itself.
     */
    private val attachmentListener = object : AttachmentActionListener {
        // Packs the current owner, rights and post flags under the same keys used for saved state,
        // so the dialog opens with the current choices and reports changes through the Listener
        // callbacks.
        override fun onSettings() {
            var ownerId = 0
            if (userId != 0)
                ownerId = userId
            else if (groupId != 0)
                ownerId = -groupId

            val args = Bundle()
            args.putInt("owner_id", ownerId)
            args.putBoolean("is_admin", isAdmin)
            args.putInt("admin_level", adminLevel)
            args.putBoolean("is_edit", isEdit)
            if (post != null)
                args.putParcelable("post", post)
            args.putBoolean("only_for_friends", onlyForFriends)
            args.putBoolean("from_group", fromGroup)
            args.putBoolean("is_delayed", isDelayed)
            args.putBoolean("twitter", twitter)
            args.putBoolean("facebook", facebook)
            args.putBoolean("close_comments", closeComments)
            args.putBoolean("mark_as_ads", markAsAds)
            args.putBoolean("signed", signed)
            args.putLong("delayed_date", delayedDate)

            PostSettingsDialog.newInstance(childFragmentManager, args).show()
        }

        override fun onSend(attachments: List<Attachment<*>>, attachmentsListener: UploadListener) {
            updateSendState(isEdit)
        }

        override fun onSendAlternate(attachments: List<Attachment<*>>, attachmentsListener: UploadListener) {
            updateSendState(isEdit)
        }
    }

    /**
     * Task that recomputes the send button with the same text-or-attachments rule used in
     * onViewCreated.
     */
    private val sendStateCallback = object : AbstractTask() {
        override fun execute() {
            flexInput?.let {
                val postText = mNewPostText.text?.toString()?.trim()
                it.updateSendButton(if (postText.isNullOrEmpty()) flexInput?.getAttachments()?.isNotEmpty() ?: false else true)
            }
        }
    }

    private val noOpAttachmentListener = object : AttachmentsNoOp {

    }

    /**
     * Saves the chosen emoji as recent on the IO dispatcher, then on the main thread posts
     * UpdateRecentEmojiEvent and inserts the emoji at the cursor.
     */
    private val emojiListener = object : EmojiSelectListener {
        override fun onEmojiSelected(emoji: String) {
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.IO) {
                    RealmDatabaseManager.runTransaction(
                            Realm.Transaction { realm ->
                                realm.saveRecentEmoji(emoji, APIManager.getUserId())
                            },
                            { Log.i("NewPostFragment", "Success mEmojiListener") },
                            { Log.e("NewPostFragment", "Error mEmojiListener") })
                }

                org.greenrobot.eventbus.EventBus.getDefault().post(UpdateRecentEmojiEvent())

                // Clamps to 0 in case the field reports -1 for no selection, and orders the two
                // ends so a backward selection also works: start 5 and end 2 replace the range 2
                // to 5.
                val start = Math.max(mNewPostText.getSelectionStart(), 0)
                val end = Math.max(mNewPostText.getSelectionEnd(), 0)

                mNewPostText.text.replace(Math.min(start, end), Math.max(start, end),
                        emoji, 0, emoji.length)
            }
        }
    }

    /**
     * Sends a delete key-down to the text field, so the input's clear button deletes the same way
     * a backspace does.
     */
    private val backspaceListener = object : ClearListener {
        override fun onClear() {
            val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
            mNewPostText.dispatchKeyEvent(event)
        }
    }

    /**
     * Uploads video files one at a time, using the index in onProgress to pick entry i from both
     * videoFiles and videoAttachments. Each step calls itself again for the next index and moves
     * to uploadPhotos after the last one; a missing context ends the chain with an error.
     */
    private fun uploadVideos(
            postParams: PostParams,
            onProgress: AtomicInteger,
            uiListener: UploadListener?) {

        // Videos are done, continue with photos
        fun onVideosUploaded() {
            uploadPhotos(postParams, AtomicInteger(0), uiListener)
        }

        if (postParams.videoFiles.isEmpty()) {
            onVideosUploaded()

            return
        }

        val context = context
        if (context == null) {
            uiListener?.onError()

            return
        }

        val url = postParams.videoAttachments.get(onProgress.get()).uri
        // If the copy fails, only this video is skipped and the chain moves on to the next one.
        val videoFile = AppUtils.resolveFileForUpload(context, url, postParams.videoFiles.get(onProgress.get()))
        if (videoFile == null) {
            // Index equal to size minus one marks the last file: with three videos, indexes 0 and
            // 1 advance, and at index 2 the chain moves on to photos.
            if (postParams.videoFiles.size - 1 == onProgress.get()) {
                onVideosUploaded()
            } else {
                onProgress.incrementAndGet()
                uploadVideos(postParams, onProgress, uiListener)
            }

            return
        }

        // Runs in lifecycleScope, so the upload coroutine is cancelled with the fragment's
        // lifecycle, and the chain stops with it.
        lifecycleScope.launch {
            val result = VKVideoUpload(
                    videoFile,
                    Dispatchers.IO,
                    VideoProgressListener(uiListener, postParams, onProgress)
            ).execute()

            // The item is marked complete whether or not the upload succeeded; only a success adds
            // a Video to the post.
            uiListener?.onAttachmentProgress(postParams.videoAttachments.get(onProgress.get()), 1f)
            uiListener?.onProgress(postParams.getProgress(onProgress.get(), "video"))

            if (result is Result.Success) {
                val video = Video()
                video.apply {
                    // The new video is recorded with the current user as owner and the id from the
                    // upload result.
                    owner_id = APIManager.getUserId()
                    id = (result.result as Number).toInt()
                }

                postParams.attachments.add(video)
            }

            if (postParams.videoFiles.size - 1 == onProgress.get()) {
                onVideosUploaded()
            } else {
                onProgress.incrementAndGet()

                uploadVideos(postParams, onProgress, uiListener)
            }
        }
    }

    /**
     * Uploads photos in the same index-driven way as the videos, then moves on to uploadDocs. Here
     * a file that cannot be resolved ends the chain with an error instead of being skipped, and a
     * failed upload adds nothing but still advances.
     */
    private fun uploadPhotos(postParams: PostParams, onProgress: AtomicInteger, uiListener: UploadListener?) {
        // Photos are done, continue with documents
        fun onPhotosUploaded() {
            uploadDocs(postParams, AtomicInteger(0), uiListener)
        }

        if (postParams.photoFiles.isEmpty()) {
            onPhotosUploaded()

            return
        }

        val context = context
        if (context == null) {
            uiListener?.onError()
            return
        }

        val url = postParams.photoAttachments.get(onProgress.get()).uri
        val photoFile = AppUtils.resolveFileForUpload(context, url, postParams.photoFiles.get(onProgress.get()))

        if (photoFile == null) {
            uiListener?.onError()
            return
        }

        lifecycleScope.launch {
            val result = VKPhotosUpload(
                    photoFile,
                    photoFile.name,
                    dispatcher = Dispatchers.IO,
                    progressListener = PhotoProgressListener(uiListener, postParams, onProgress)
            ).execute()

            uiListener?.onAttachmentProgress(postParams.photoAttachments.get(onProgress.get()), 1f)
            uiListener?.onProgress(postParams.getProgress(onProgress.get(), "photo"))

            if (result is Result.Success) {
                // The successful upload result is added as a ready attachment to the post.
                postParams.attachments.add(result.result as VKAttachments.VKApiAttachment)
            }

            if (postParams.photoFiles.size - 1 == onProgress.get()) {
                onPhotosUploaded()
            } else {
                onProgress.incrementAndGet()

                uploadPhotos(postParams, onProgress, uiListener)
            }
        }
    }

    /**
     * Reports the upload fraction for the photo at the current index. It holds the same
     * AtomicInteger that the upload methods advance, so it always refers to the item being
     * uploaded. With total 0 the float division gives NaN or infinity rather than throwing.
     */
    private class PhotoProgressListener internal constructor(
            private val uiListener: UploadListener?,
            private val postParams: PostParams,
            private val onProgress: AtomicInteger)
        : VKApiProgressListener {

        override fun onProgress(progress: Int, total: Int) {
            uiListener?.onAttachmentProgress(postParams.photoAttachments.get(onProgress.get()), progress.toFloat() / total)
        }
    }

    /**
     * Same progress reporting as the photo listener, for the current document.
     */
    private class DocProgressListener internal constructor(
            private val uiListener: UploadListener?,
            private val postParams: PostParams,
            private val onProgress: AtomicInteger)
        : VKApiProgressListener {

        override fun onProgress(progress: Int, total: Int) {
            uiListener?.onAttachmentProgress(postParams.docAttachments.get(onProgress.get()), progress.toFloat() / total)
        }
    }

    /**
     * Same progress reporting as the photo listener, for the current video.
     */
    private class VideoProgressListener internal constructor(
            private val uiListener: UploadListener?,
            private val postParams: PostParams,
            private val onProgress: AtomicInteger)
        : VKApiProgressListener {

        override fun onProgress(progress: Int, total: Int) {
            uiListener?.onAttachmentProgress(postParams.videoAttachments.get(onProgress.get()), progress.toFloat() / total)
        }
    }

    /**
     * Uploads documents with the same index scheme and then sends the post. Here a missing context
     * or unresolvable file skips only the current document, while a failed upload stops the chain
     * with an error.
     */
    private fun uploadDocs(postParams: PostParams, onProgress: AtomicInteger, uiListener: UploadListener?) {
        // Marks the current document as done and moves on to the next one
        fun nextDoc() {
            // Marks the current document complete in the UI even when it was skipped, then either
            // finishes the stage or advances the shared index.
            uiListener?.onAttachmentProgress(postParams.docAttachments.get(onProgress.get()), 1f)
            uiListener?.onProgress(postParams.getProgress(onProgress.get(), "doc"))

            if (postParams.docFiles.size - 1 == onProgress.get()) {
                onDocsUploaded(postParams, uiListener)
            } else {
                onProgress.incrementAndGet()

                uploadDocs(postParams, onProgress, uiListener)
            }
        }

        if (postParams.docFiles.isEmpty()) {
            onDocsUploaded(postParams, uiListener)

            return
        }

        val context = context
        if (context == null) {
            nextDoc()

            return
        }

        val url = postParams.docAttachments.get(onProgress.get()).uri
        val docFile = AppUtils.resolveFileForUpload(context, url, postParams.docFiles.get(onProgress.get()))

        if (docFile == null) {
            nextDoc()

            return
        }

        lifecycleScope.launch {
            val result = VKDocsUpload(
                docFile = docFile,
                name = docFile.name,
                dispatcher = Dispatchers.IO,
                progressListener = DocProgressListener(
                    uiListener,
                    postParams,
                    onProgress
                ),
                uploadType = 0
            ).execute()

            // One saved response can hold plain documents, audio messages and graffiti, and each
            // of them is added to the post.
            if (result is Result.Success) {
                val docsSaveResponse = result.result as DocsSaveResponse

                for (doc in docsSaveResponse.docs) {
                    postParams.attachments.add(doc)
                }
                for (attachment in docsSaveResponse.audioMessages) {
                    postParams.attachments.add(attachment)
                }
                for (attachment in docsSaveResponse.graffities) {
                    postParams.attachments.add(attachment)
                }
            } else {
                Log.e("NewPostFragment", (result as Result.Failure).error)
                uiListener?.onError()
                return@launch
            }

            // Runs only after a successful upload; a failed document reports an error and the
            // post is not sent.
            nextDoc()
        }
    }

    /**
     * End of the upload chain; every successful path through videos, photos and documents arrives
     * here.
     */
    private fun onDocsUploaded(postParams: PostParams, uiListener: UploadListener?) {
        sendPost(postParams, uiListener)
    }

    /**
     * Builds the wall request from PostParams and the flag fields, calling WallApi.editPost in
     * edit mode and createOrEditPost otherwise, and passes the matching result callback.
     */
    private fun sendPost(postParams: PostParams, uiListener: UploadListener?) {
        // Reports an error when there is neither text nor any attachment or link.
        if (postParams.text.isNullOrEmpty() && postParams.attachments.isNullOrEmpty()
                && postParams.links.isNullOrEmpty()) {
            uiListener?.onError()
            return
        }

        // The date is sent only when the delayed toggle is on and a time is set; isDelayed true
        // with delayedDate 0 gives 0.
        val date = if (isDelayed && delayedDate != 0L) delayedDate else 0L

        if (postParams.isEditFlag) {
            WallApi.editPost(
                    context,
                    postParams.ownerId,
                    post?.iid,
                    postParams.text,
                    postParams.attachments,
                    postParams.links?.firstOrNull()?.url,
                    onlyForFriends,
                    twitter = twitter,
                    facebook = facebook,
                    signed = signed,
                    markAsAds = markAsAds,
                    closeComments = closeComments,
                    publishDate = date,
                    callback = EditPostCallback(uiListener, this)
            )
        } else {
            WallApi.createOrEditPost(
                    context,
                    postParams.ownerId,
                    postParams.text,
                    postParams.attachments,
                    postParams.links?.firstOrNull()?.url,
                    onlyForFriends,
                    fromGroup = fromGroup,
                    twitter = twitter,
                    facebook = facebook,
                    postId = post?.iid,
                    signed = signed,
                    markAsAds = markAsAds,
                    closeComments = closeComments,
                    date = date,
                    callback = PublishPostCallback(uiListener, this)
            )
        }
    }

    /**
     * Loads an existing post into the editor: it puts the input into record mode for the post id,
     * sets the text and adds previews of every attachment type the post carries. It needs both
     * flexInput and a context, and it skips the previews without a context.
     */
    private fun fillPostFields(post: Post) {
        val photos = post.photos
        val videos = post.videos
        val audios = post.audios
        val docs = post.docs
        val graffities = post.graffities
        val albums = post.albums
        val gifs = post.gifs
        val links = post.links
        val notes = post.notes
        val polls = post.polls

        flexInput?.enterRecordMode(post.id)
        mNewPostText.setText(post.text)

        // set previews
        context?.let {
            flexInput?.addAttachmentsToInput(
                    it,
                    photos = photos,
                    videos = videos,
                    docs = docs,
                    audios = audios,
                    gifs = gifs,
                    polls = polls,
                    links = links,
                    albums = albums,
                    notes = notes,
                    graffitiesDocs = graffities)
        }
    }
}
