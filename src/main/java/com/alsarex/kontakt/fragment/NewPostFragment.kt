/*
 * Runs the screen for writing a new wall post or editing an existing one. It reads owner, admin
 * and post settings from its arguments and saved state, and it configures an embedded
 * FlexInputFragment for attachments, emoji, templates and backspace. The done action is shown only
 * when there is text or attachments. sendPost sorts the input fragment's attachments into existing
 * Photo, Video, Doc and Audio models, links, local photo files and local document files.
 * uploadPendingFiles then uploads one file at a time through callbacks that call uploadPhotos and
 * uploadDocs again, and publishPost finally calls WallApi. The option flags are shared fields that
 * PostOptionsDialog callbacks write and publishPost reads.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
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
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.common.FileUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.api.account.AccountManager
import com.alsarex.kontakt.api.wall.WallApi
import dialogs.DialogHelper
import com.alsarex.kontakt.dialogs.PostOptionsDialog
import com.alsarex.kontakt.events.UpdateRecentEmojiEvent
import com.alsarex.kontakt.fragment.keyboard.KeyboardFragment
import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.model.Audio
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Link
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.navigation.RealmSaver
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.storage.RealmRunner
import com.alsarex.kontakt.utils.DateUtils
import com.alsarex.kontakt.vk.api.model.docs.DocsSaveResponse
import com.alsarex.kontakt.vk.api.requests.docs.VKDocsUploadWallCommand
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosUploadWallCommand
import com.bumptech.glide.Glide
import com.crashlytics.android.Crashlytics
import com.quavito.flexinput.fragment.FlexInputFragment
import com.quavito.flexinput.model.Attachment
import com.quavito.flexinput.model.KeyboardFileAttachment
import com.quavito.flexinput.model.KeyboardFilePhoto
import com.quavito.flexinput.model.KeyboardFilePhotoAttachment
import com.quavito.flexinput.model.KeyboardSharingFilePhoto
import com.quavito.flexinput.model.KeyboardVKDoc
import com.quavito.flexinput.model.KeyboardVKPhoto
import com.quavito.flexinput.model.KeyboardVKVideo
import com.quavito.flexinput.model.KeyboardVkAudio
import com.quavito.flexinput.model.KeyboardVkLink
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

/**
 * Implements PostOptionsDialog.PostOptionsListener, so each toggle in the options dialog writes
 * straight into one of the fields below. Those fields are bundled back into the dialog when it is
 * reopened, saved in onSaveInstanceState and read in publishPost.
 */
class NewPostFragment : Fragment(), PostOptionsDialog.PostOptionsListener {

    /**
     * Assigned in onViewCreated and looked up again at the start of sendPost. Most uses go through
     * safe calls, so they do nothing while it is null.
     */
    private var inputFragment: FlexInputFragment? = null
    /**
     * Kept from onCreateOptionsMenu so that text and attachment changes can toggle the done item.
     * While it is null those toggles skip the item.
     */
    private var menu: Menu? = null

    /**
     * Post options mirrored from PostOptionsDialog. Each is written by its matching on...Changed
     * callback. They are restored from saved state; in onViewCreated, from_group and
     * only_for_friends are read only when present.
     */
    private var onlyForFriends = false
    private var fromGroup = false
    private var delayed = false
    private var twitter = false
    private var facebook = false
    private var closeComments = false
    private var markAsAds = false
    private var signed = false
    /**
     * Written only through setDelayedDate, so the label stays in step with it. 0 means no date,
     * and publishPost sends it only when delayed is also true.
     */
    private var delayedDate: Long = 0
    /**
     * The owner id comes from these two: userId wins when it is nonzero, otherwise groupId is
     * negated. For example, groupId 42 gives -42.
     */
    private var userId = 0
    private var groupId = 0
    /**
     * isAdmin and adminLevel above 0, together with a negative owner id, decide whether the
     * from-group row is shown.
     */
    private var isAdmin = false
    private var adminLevel = 0

    /**
     * Switches the title, loads post into the form, disables the from-group row and makes
     * publishPost call editPost instead of post.
     */
    private var isEdit = false

    /**
     * The post being edited. publishPost reads its iid for both the edit and the new-post
     * requests.
     */
    private var post: Post? = null

    /**
     * Content handed over through the arguments. Each key is removed from the arguments once read,
     * so it is taken a single time even though the arguments are read again in onViewCreated. The
     * end of onViewCreated applies these values to the form.
     */
    private var text: String? = null
    private var imageUri: Uri? = null
    private var imageUris: ArrayList<Parcelable>? = null

    /**
     * The views below are bound by ButterKnife in onCreateView and onViewCreated. Because they are
     * lateinit, reading them before binding throws.
     */
    @BindView(R.id.date_delayed_view)
    lateinit var mDateDelayedView: TextView

    /**
     * The whole from-group row. It is clickable itself, and its click listener drives the switch
     * and the fromGroup field together.
     */
    @BindView(R.id.from_group_layout)
    lateinit var mFromGroupLayout: ConstraintLayout

    @BindView(R.id.from_group_switch_button)
    lateinit var mFromGroupSwitchButton: SwitchCompat

    @BindView(R.id.new_post_text)
    lateinit var mNewPostText: EditText

    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar


    /**
     * Both two-argument callbacks ignore their arguments and call sendPost with the current isEdit
     * and post fields. sendPost reads the attachments again from the input fragment.
     */
    private val attachmentsListener = object : k.g.a.s.d {
        override fun a(attachments: List<Attachment<*>>, attachmentsListener: k.g.a.s.g) {
            sendPost(isEdit, post)
        }

        override fun b(attachments: List<Attachment<*>>, attachmentsListener: k.g.a.s.g) {
            sendPost(isEdit, post)
        }

        // Opens the options dialog with a bundle built from the current field values, so it starts
        // from the choices made last time. The post is added only when one is set.
        override fun a() {
            // Same owner id rule as elsewhere: userId 5 gives 5, userId 0 with groupId 42 gives
            // -42, and both 0 gives 0.
            val ownerId = if (userId != 0) userId else if (groupId != 0) -groupId else 0

            val b = Bundle()
            b.putInt("owner_id", ownerId)
            b.putBoolean("is_admin", isAdmin)
            b.putInt("admin_level", adminLevel)
            b.putBoolean("is_edit", isEdit)
            if (post != null)
                b.putParcelable("post", post)

            b.putBoolean("only_for_friends", onlyForFriends)
            b.putBoolean("from_group", fromGroup)
            b.putBoolean("is_delayed", delayed)
            b.putBoolean("twitter", twitter)
            b.putBoolean("facebook", facebook)
            b.putBoolean("close_comments", closeComments)
            b.putBoolean("mark_as_ads", markAsAds)
            b.putBoolean("signed", signed)
            b.putLong("delayed_date", delayedDate)

            PostOptionsDialog.show(childFragmentManager, b).e1()
        }
    }

    /**
     * Works out whether there is anything to send: trimmed text that is not empty, or else a
     * non-empty result from b1(). The same flag sets the done item's visibility and is passed to
     * c(). For example, text of only spaces with no attachments hides the item.
     */
    private val doneButtonUpdater = object : k.g.a.a {
        override fun a() {
            menu?.findItem(R.id.action_done)?.apply {
                isVisible = if (mNewPostText.text?.toString()?.trim().isNullOrEmpty()) {
                    inputFragment?.b1()?.isNotEmpty() ?: false
                } else {
                    true
                }
            }
            inputFragment?.c(if (mNewPostText.text?.toString()?.trim().isNullOrEmpty()) {
                inputFragment?.b1()?.isNotEmpty() ?: false
            } else {
                true
            })
        }


    }

    /**
     * Replaces the current selection with the template string, or inserts it at the cursor when
     * nothing is selected. A selection index of -1 is clamped to 0. min and max put the ends in
     * order because a backwards selection has start after end; for example, start 7 and end 3
     * replace the range 3 to 7.
     */
    private val templateInserter = object : k.g.a.s.f {
        override fun a(templateString: String) {
            // Get the cursor's location for editing
            val start = max(mNewPostText.selectionStart, 0)
            val end = max(mNewPostText.selectionEnd, 0)

            // Insert the text at our cursor
            mNewPostText.text.replace(min(start, end), max(start, end), templateString, 0,
                    templateString.length)
        }
    }

    /**
     * Records the emoji as recent for the current account and posts UpdateRecentEmojiEvent. It
     * then puts the emoji into the text the same way templates are inserted.
     */
    private val emojiListener = object : k.g.a.s.c {
        override fun a(emoji: String) {
            // The coroutine starts on the main dispatcher so the EditText is changed on the main
            // thread. The insertion waits until the withContext block has returned.
            CoroutineScope(Dispatchers.Main).launch {
                // Store the emoji among the recent ones off the main thread
                withContext(Dispatchers.IO) {
                    RealmRunner.RealmExecutor.queueTransaction(
                            Realm.Transaction { realm ->
                                RealmSaver.saveRecentEmoji(
                                        realm, emoji, AccountManager.getUserId()
                                )
                            },
                            {},
                            {}
                    )
                }
                // Posted after the queueing call returns on the IO dispatcher.
                EventBus.getDefault().post(UpdateRecentEmojiEvent())

                val start = max(mNewPostText.selectionStart, 0)
                val end = max(mNewPostText.selectionEnd, 0)

                // Insert the text at our cursor
                mNewPostText.text.replace(min(start, end), max(start, end), emoji, 0,
                        emoji.length)
            }
        }
    }

    /**
     * Deletes the way a hardware backspace would, by sending a KEYCODE_DEL key-down to the
     * EditText. The field's own key handling then removes the character before the cursor or the
     * selected text.
     */
    private val backspaceListener = object : k.g.a.s.a {
        override fun a() {
            mNewPostText.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        }
    }

    /**
     * Reapplies the toolbar color and the input fragment's color and dark-theme flag from
     * ThemeUtils on every resume. The input fragment is fetched by container id and skipped if it
     * is missing or of another type.
     */
    override fun onResume() {
        super.onResume()
        context?.let { context ->
            val accentColor = ThemeUtils.getToolbarColor(context)
            mToolbar.setBackgroundColor(accentColor)

            (childFragmentManager.findFragmentById(R.id.attachments_input) as? FlexInputFragment)?.apply {
                g(ThemeUtils.getInputColor(context))
                a(ThemeUtils.isDarkTheme(context))
            }
        }
    }

    /**
     * If the input fragment's add-content panel is visible, a back press only closes it. The
     * activity is finished only when the panel is hidden or no FlexInputFragment is found.
     */
    fun handleBackPress() {
        val i = (childFragmentManager.findFragmentById(R.id.attachments_input) as? FlexInputFragment)
        if (i != null && i.isAddContentVisible()) {
            i.hideAddContent()
        } else {
            activity?.finish()
        }
    }

    /**
     * Each PostOptionsDialog callback stores its value in the matching field and ignores the view
     * argument.
     */
    override fun onMarkAsAdsChanged(view: View, value: Boolean) {
        markAsAds = value
    }

    /**
     * Goes through setDelayedDate so the date label is refreshed along with the field.
     */
    override fun onDelayedDateChanged(view: View, value: Long) {
        setDelayedDate(value)
    }

    override fun onOnlyForFriendsChanged(view: View, value: Boolean) {
        onlyForFriends = value
    }

    override fun onSignedChanged(view: View, value: Boolean) {
        signed = value
    }

    override fun onTwitterChanged(view: View, value: Boolean) {
        twitter = value
    }

    override fun onCloseCommentsChanged(view: View, value: Boolean) {
        closeComments = value
    }

    override fun onFromGroupChanged(view: View, value: Boolean) {
        fromGroup = value
    }

    override fun onFacebookChanged(view: View, value: Boolean) {
        facebook = value
    }

    override fun onDelayedChanged(view: View, value: Boolean) {
        delayed = value
    }


    /**
     * Reads the arguments first and the saved state second, so saved values override argument
     * values for the same setting. Booleans and ints missing from a Bundle read as false and 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = arguments as Bundle
        if (arguments != null) {
            if (extras.containsKey("NewPostActivity.user_id"))
                userId = extras.getInt("NewPostActivity.user_id")
            if (extras.containsKey("NewPostActivity.group_id"))
                groupId = extras.getInt("NewPostActivity.group_id")
            if (extras.containsKey("is_admin"))
                isAdmin = extras.getBoolean("is_admin")
            if (extras.containsKey("admin_level"))
                adminLevel = extras.getInt("admin_level")
            if (extras.containsKey("is_edit"))
                isEdit = extras.getBoolean("is_edit")
            if (extras.containsKey("post"))
                post = extras.getParcelable("post")

            // text, imageUri and imageUris are removed after reading, so the read in onViewCreated
            // does not find them and the fields keep what was stored here.
            if (extras.containsKey("text")) {
                text = extras.getString("text")
                extras.remove("text")
            }
            if (extras.containsKey("imageUri")) {
                imageUri = extras.getParcelable("imageUri")
                extras.remove("imageUri")
            }
            if (extras.containsKey("imageUris")) {
                imageUris = extras.getParcelableArrayList("imageUris")
                extras.remove("imageUris")
            }
        }

        // For an edited post, closeComments starts from the post's can_open_comments; without a
        // post the field keeps its current value. Saved state below can still override it.
        closeComments = post?.can_open_comments ?: closeComments

        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id")
            groupId = savedInstanceState.getInt("group_id")
            isAdmin = savedInstanceState.getBoolean("is_admin")
            if (savedInstanceState.containsKey("admin_level"))
                adminLevel = savedInstanceState.getInt("admin_level")
            isEdit = savedInstanceState.getBoolean("is_edit")
            if (savedInstanceState.containsKey("post"))
                post = savedInstanceState.getParcelable("post")
            onlyForFriends = savedInstanceState.getBoolean("only_for_friends")
            fromGroup = savedInstanceState.getBoolean("from_group")
            delayed = savedInstanceState.getBoolean("is_delayed")
            twitter = savedInstanceState.getBoolean("twitter")
            facebook = savedInstanceState.getBoolean("facebook")
            closeComments = savedInstanceState.getBoolean("close_comments")
            markAsAds = savedInstanceState.getBoolean("mark_as_ads")
            signed = savedInstanceState.getBoolean("signed")
        }

        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true)
        // Keeps this fragment instance and its fields across activity configuration changes. Its
        // view is still destroyed and recreated, which is why onViewCreated rebinds and
        // reconfigures everything.
        retainInstance = true
    }

    /**
     * Writes every option under the keys that onCreate and onViewCreated read back. The shared
     * text and image uris are not saved, and post is written only when it is set.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Adds a debug line to the Crashlytics log so saves show up in crash reports.
        Crashlytics.log(Log.DEBUG, "NewPostFragment", "onSaveInstanceState")

        outState.putInt("user_id", userId)
        outState.putInt("group_id", groupId)
        outState.putBoolean("is_admin", isAdmin)
        outState.putInt("admin_level", adminLevel)
        outState.putBoolean("is_edit", isEdit)
        outState.putBoolean("only_for_friends", onlyForFriends)
        outState.putBoolean("from_group", fromGroup)
        outState.putBoolean("is_delayed", delayed)
        outState.putBoolean("twitter", twitter)
        outState.putBoolean("facebook", facebook)
        outState.putBoolean("close_comments", closeComments)
        outState.putBoolean("mark_as_ads", markAsAds)
        outState.putBoolean("signed", signed)
        outState.putLong("delayed_date", delayedDate)
        post?.apply { outState.putParcelable("post", this) }
    }

    /**
     * Hands the input fragment a k.g.a.r.b built from the content resolver and a Glide request
     * manager tied to this fragment. onViewCreated makes the same call at its end.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        context?.also { context ->
            inputFragment?.a(
                k.g.a.r.b<Attachment<Any>>(context.contentResolver, Glide.with(this@NewPostFragment))
            )
        }
    }

    /**
     * Up navigation uses onSupportNavigateUp when the host is an AppCompatActivity and otherwise
     * finishes it. The done item sends the post, and any other item falls through to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (activity is AppCompatActivity)
                    (activity as AppCompatActivity).onSupportNavigateUp()
                else
                    activity?.finish()
                return true
            }
            R.id.action_done -> {
                sendPost(isEdit, post)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Inflates without attaching to the container, because the fragment manager attaches the view,
     * then binds the annotated views.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_new_post, container, false)
        ButterKnife.bind(this, view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ButterKnife.bind(this, view)

        setHasOptionsMenu(true)

        // Arguments are read again here. Because onCreate removed text, imageUri and imageUris,
        // those fields keep the values onCreate stored.
        val extras = arguments
        if (extras != null) {
            if (extras.containsKey("NewPostActivity.user_id"))
                userId = extras.getInt("NewPostActivity.user_id")
            if (extras.containsKey("NewPostActivity.group_id"))
                groupId = extras.getInt("NewPostActivity.group_id")
            if (extras.containsKey("is_admin"))
                isAdmin = extras.getBoolean("is_admin")
            if (extras.containsKey("admin_level"))
                adminLevel = extras.getInt("admin_level")
            if (extras.containsKey("is_edit"))
                isEdit = extras.getBoolean("is_edit")
            if (extras.containsKey("post"))
                post = extras.getParcelable("post")
            if (extras.containsKey("text")) {
                text = extras.getString("text")
                extras.remove("text")
            }
            if (extras.containsKey("imageUri")) {
                imageUri = extras.getParcelable("imageUri")
                extras.remove("imageUri")
            }
            if (extras.containsKey("imageUris")) {
                imageUris = extras.getParcelableArrayList("imageUris")
                extras.remove("imageUris")
            }
        }

        // Saved state again overrides arguments. Unlike onCreate, this block also restores the
        // delayed date through setDelayedDate so its label is shown. A missing only_for_friends or
        // from_group key leaves the current value.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id")
            groupId = savedInstanceState.getInt("group_id")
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
            delayed = savedInstanceState.getBoolean("is_delayed")
            twitter = savedInstanceState.getBoolean("twitter")
            facebook = savedInstanceState.getBoolean("facebook")
            closeComments = savedInstanceState.getBoolean("close_comments")
            markAsAds = savedInstanceState.getBoolean("mark_as_ads")
            signed = savedInstanceState.getBoolean("signed")
            setDelayedDate(savedInstanceState.getLong("delayed_date"))
        }

        // The toolbar becomes the action bar only when the host is an AppCompatActivity. The title
        // depends on isEdit.
        activity?.also { activity ->
            if (activity is AppCompatActivity) {
                activity.setSupportActionBar(mToolbar)
                activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                activity.supportActionBar?.setHomeButtonEnabled(true)
                activity.supportActionBar?.setTitle(
                    if (isEdit)
                        activity.getString(R.string.editing_wall_post)
                    else
                        activity.getString(R.string.new_post)
                )
            }
        }

        context?.also { context ->

            val accentColor = ThemeUtils.getToolbarColor(context)
            mToolbar.setBackgroundColor(accentColor)

        }

        context?.also { context ->
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // The input fragment is taken from the attachments_input container of the child
            // fragment manager. A new FlexInputFragment is committed there when the lookup yields
            // null.
            inputFragment = childFragmentManager.findFragmentById(R.id.attachments_input) as FlexInputFragment
            if (inputFragment == null) {
                childFragmentManager.beginTransaction()
                        .replace(R.id.attachments_input, FlexInputFragment())
                        .commit()
                inputFragment = childFragmentManager.findFragmentById(R.id.attachments_input) as FlexInputFragment

            }


            // When editing, the post's id, text and attachments are loaded into the form before
            // the input fragment is configured below.
            val canUpdatePost = isEdit
            if (canUpdatePost)
                post?.apply { loadPostIntoForm(this) }


            // Registers the template, emoji, backspace, attachment and done-button listeners
            // defined above. From here on, events from the input fragment reach this fragment's
            // fields and sendPost.
            inputFragment?.apply {
                e(true)

                f(true)

                b(true)

                a(ThemeUtils.isDarkTheme(context))

                // Listen to template characters
                a(templateInserter)

                a(emojiListener)

                a(backspaceListener)

                a(attachmentsListener)

                a(doneButtonUpdater)
            }

            inputFragment?.g(ThemeUtils.getInputColor(context))

            inputFragment?.a(k.g.a.t.c("com.alsarex.kontakt.fileprovider", "FlexInput"))
            inputFragment?.a(SoftKeyboardController(imm, this))

            // A KeyboardFragment is created and handed to the input fragment only when j1()
            // returns true. Its arguments set recipient_sex to both and is_without_stickers to
            // true.
            if (inputFragment?.j1() == true) {
                // The keyboard fragment receives the upload callback only through a WeakReference,
                // so that reference alone does not keep the callback reachable.
                val reference = if (inputFragment == null) null else WeakReference(inputFragment!!.getUploadCallback())
                val keyboardFragment = KeyboardFragment()
                keyboardFragment.setAttachmentsListener(reference)
                keyboardFragment.setInputFragment(inputFragment)
                keyboardFragment.arguments =
                        Bundle().apply {
                            putString("recipient_sex", "both")
                            putBoolean("is_without_stickers", true)
                        }
                inputFragment?.b(keyboardFragment)
            }

            inputFragment?.a(*ThemeUtils.getInputPages())

            inputFragment?.a(k.g.a.r.b<Attachment<Any>>(context.contentResolver, Glide.with(this)))
        }

        // A multi-line field with sentence capitalization, autocomplete and autocorrect.
        // IME_FLAG_NO_ENTER_ACTION keeps Enter from being tied to an editor action.
        mNewPostText.apply {
            setSingleLine(false)
            imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
            setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                    InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE or
                    InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE)

            // Sets the input fragment's flag once for the initial text, before any edits trigger
            // the watcher below.
            inputFragment?.c(if (mNewPostText.text?.toString()?.trim().isNullOrEmpty()) {
                inputFragment?.b1()?.isNotEmpty() ?: false
            } else {
                true
            })

            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                // Applies the doneButtonUpdater rule on every text change: trimmed text that is
                // not empty, or else a non-empty b1() result.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    menu?.findItem(R.id.action_done)?.apply {
                        isVisible = if (mNewPostText.text?.toString()?.trim().isNullOrEmpty()) {
                            inputFragment?.b1()?.isNotEmpty() ?: false
                        } else {
                            true
                        }
                    }
                    inputFragment?.c(if (mNewPostText.text?.toString()?.trim().isNullOrEmpty()) {
                        inputFragment?.b1()?.isNotEmpty() ?: false
                    } else {
                        true
                    })
                }

                override fun afterTextChanged(s: Editable) {}
            })

        }

        // Resizes the window for the soft keyboard so the layout shrinks instead of being covered.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        mNewPostText.requestFocus()

        // For example, userId 0 and groupId 42 give -42, which is negative and so counts as a
        // group wall below.
        val ownerId = if (userId != 0) userId else if (groupId != 0) -groupId else 0

        // The from-group row appears only for a group wall, that is a negative owner id, when
        // isAdmin is true and adminLevel is above 0.
        mFromGroupLayout.visibility =
            if (ownerId < 0 && isAdmin && adminLevel > 0)
                View.VISIBLE
            else
                View.GONE
        mFromGroupSwitchButton.isChecked = fromGroup
        ThemeUtils.applySwitchTint(mFromGroupSwitchButton)
        // Clicking the row flips the switch. fromGroup is set to the negation of the switch's
        // state before the flip, so both end on the same value.
        mFromGroupLayout.setOnClickListener {
            fromGroup = !mFromGroupSwitchButton.isChecked
            mFromGroupSwitchButton.isChecked = !mFromGroupSwitchButton.isChecked
        }

        // A disabled row no longer delivers clicks to its listener, so the from-group choice can't
        // be toggled through it while editing.
        if (isEdit) {
            mFromGroupLayout.isEnabled = false
        }

        // Runs after loadPostIntoForm, so shared text replaces any text loaded from an edited
        // post.
        if (!text.isNullOrEmpty()) {
            mNewPostText.setText(text)
        }

        // A shared image is added as a KeyboardSharingFilePhoto only when FileUtils.getPath gives
        // a non-empty path for it. The first constructor argument is 0 for every such image.
        imageUri?.also { uri ->
            FileUtils.getPath(context, uri)?.also { path ->
                if (path.isNotEmpty()) {
                    inputFragment?.b(KeyboardSharingFilePhoto(0, uri, uri.toString(), path))
                }
            }
        }
        // Entries of imageUris that are not a Uri are skipped.
        imageUris?.indices?.forEach { i ->
            (imageUris?.get(i) as? Uri)?.also { uri ->
                FileUtils.getPath(context, uri)?.also { path ->
                    if (path.isNotEmpty()) {
                        inputFragment?.b(KeyboardSharingFilePhoto(0, uri, uri.toString(), path))
                    }
                }
            }
        }
    }

    /**
     * The done item starts hidden. It appears only once a text change or doneButtonUpdater applies
     * the visibility rule.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        this.menu = menu
        inflater.inflate(R.menu.new_post_menu, menu)
        this.menu?.findItem(R.id.action_done)?.apply { isVisible = false }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Stores the timestamp and updates the label. A positive value shows day, lower-cased month
     * name, year, hour and minute through the wall_delayed_date format; 0 or less hides the label
     * and clears it.
     */
    private fun setDelayedDate(value: Long) {
        delayedDate = value
        var month = ""
        if (value > 0) {
            val day = DateUtils.getDay(value)
            val monthNumber = DateUtils.getMonth(delayedDate)
            val year = DateUtils.getYear(delayedDate)
            val hour = DateUtils.getHour(delayedDate)
            val minute = DateUtils.getMinute(delayedDate)
            // Without a context the month name stays empty, but the label is still shown.
            val months: Array<String>? = context?.resources?.getStringArray(R.array.months)
            if (months != null)
                // The month index comes straight from DateUtils.getMonth, so the months array
                // needs an entry for every value that method returns.
                month = months[monthNumber].toLowerCase()
            mDateDelayedView.visibility = View.VISIBLE
            mDateDelayedView.text = String.format(getString(R.string.wall_delayed_date), day, month, year, hour, minute)
        } else {
            mDateDelayedView.visibility = View.GONE
            mDateDelayedView.text = ""
        }
    }

    /**
     * Up to 10 attachments pass. For example, 10 is accepted and 11 is rejected.
     */
    private fun exceedsAttachmentLimit(attachments: List<Attachment<*>>) = attachments.count() > 10

    /**
     * Entry point from the done item and attachmentsListener. With no trimmed text and no
     * attachments, or more than 10 attachments, it stops and calls b() on the upload callback.
     * Otherwise it sorts the attachments into groups and passes them to uploadPendingFiles or
     * straight to publishPost.
     */
    private fun sendPost(isEdit: Boolean, post: Post?) {
        // The callback is taken from the current inputFragment before the field is refreshed from
        // the fragment manager on the next line.
        val attachmentsCallback = inputFragment?.getUploadCallback()
        inputFragment = childFragmentManager.findFragmentById(R.id.attachments_input) as FlexInputFragment
        val attachments = inputFragment?.b1()
        val message = mNewPostText.text?.toString()?.trim()
        if ((message?.isNotEmpty() == true) || (attachments?.isNotEmpty() == true)) {
            if (attachments != null && exceedsAttachmentLimit(attachments)) {
                context?.also { context ->
                    DialogHelper.showAlert(
                            context,
                            getString(R.string.an_error_occurred),
                            getString(R.string.wall_cant_send_attachments),
                            getString(R.string.ok)
                    ) { dialog, _ -> dialog.dismiss() }
                }
                // b() is called on the callback on each path where sendPost stops without sending
                // anything.
                attachmentsCallback?.b()
                return
            }

            inputFragment?.o1()

            // Here a missing owner gives null rather than 0; for example, userId 0 and groupId 0
            // yield null, which is passed on to WallApi.
            val ownerId = if (userId != 0) userId else if (groupId != 0) -groupId else null
            if (attachments != null && attachments.isNotEmpty()) {
                // newAttachments collects existing VK models, links the link items, and photos and
                // docs the local files to upload. photosAttachments and docsAttachments hold the
                // source attachment at the same index as its file, because every add to one list
                // is paired with an add to the other. The upload chain relies on that alignment.
                // successResults holds the b() values of photos that could not be read.
                val newAttachments = Attachments()
                val links = VKList<Link>()
                val photos = arrayListOf<File>()
                val docs = arrayListOf<File>()
                val photosAttachments = arrayListOf<Attachment<*>>()
                val docsAttachments = arrayListOf<Attachment<*>>()
                val successResults = arrayListOf<Long>()

                attachments.forEach {
                    when (it) {
                        is KeyboardFilePhoto -> {
                            // Falls back to the file path resolved from the attachment's content uri
                            val addByContentPath = {
                                context?.also { context ->
                                    val path = FileUtils.getPath(context, it.c())
                                    run {
                                        // If getPath gives nothing, the uri from
                                        // a(contentResolver) is used instead. The file is queued
                                        // only if that uri has a non-empty path and the file
                                        // exists.
                                        val uri = if (path.isNullOrEmpty())
                                            it.a(context.contentResolver)
                                        else
                                            Uri.parse(path)
                                        if (uri != null && !uri.path.isNullOrEmpty()) {
                                            val file = File(uri.path)
                                            if (file.exists()) {
                                                photos.add(file)
                                                photosAttachments.add(it)
                                            }
                                        }
                                    }
                                }
                            }

                            // When a() gives a non-empty string, it is opened as a content uri and
                            // copied into a file with FileUtils.createFileFromStream. A copy that
                            // does not exist falls back to addByContentPath.
                            val photo = it.a()
                            if (!photo.isNullOrEmpty()) {
                                context?.also { context ->
                                    val stream: InputStream?
                                    try {
                                        // If opening the stream throws, a toast is shown and the
                                        // attachment's b() value goes into successResults, so it
                                        // is left out of remainingAttachments. return@also leaves
                                        // only this block, so the loop continues with the next
                                        // attachment.
                                        stream = context.contentResolver.openInputStream(Uri.parse(it.a()))
                                    } catch (ignored: Throwable) {
                                        Toast.makeText(context, "Can't load some photo", Toast.LENGTH_LONG).show()
                                        successResults.add(it.b())
                                        return@also
                                    }
                                    val f = FileUtils.createFileFromStream(context, stream)
                                    // The stream is closed on both branches. A null copy also puts
                                    // the attachment's b() value into successResults.
                                    if (f != null) {
                                        stream?.close()
                                        if (f.exists()) {
                                            photos.add(f)
                                            photosAttachments.add(it)
                                        } else {
                                            addByContentPath()
                                        }
                                    } else {
                                        stream?.close()
                                        successResults.add(it.b())
                                    }
                                }
                            } else {
                                addByContentPath()
                            }
                        }
                        is KeyboardVKPhoto -> (it.a() as? Photo)?.apply { newAttachments.add(this) }
                        is KeyboardVKVideo -> (it.a() as? Video)?.apply { newAttachments.add(this) }
                        is KeyboardVKDoc -> (it.a() as? Doc)?.apply { newAttachments.add(this) }
                        is KeyboardVkAudio -> (it.a() as? Audio)?.apply { newAttachments.add(this) }
                        is KeyboardVkLink -> (it.a() as? Link)?.apply { links.add(this) }
                        is KeyboardFilePhotoAttachment -> {
                            // If c().path names an existing file it is used directly; otherwise
                            // the path is resolved through FileUtils.getPath. In either case only
                            // a file that exists is queued as a photo.
                            if (!it.c().path.isNullOrEmpty()) {
                                val file = File(it.c().path)
                                if (file.exists()) {
                                    photos.add(file)
                                    photosAttachments.add(it)
                                } else {
                                    context?.also { context ->
                                        val path = FileUtils.getPath(context, it.c())
                                        if (!path.isNullOrEmpty()) {
                                            val uri = Uri.parse(path)
                                            if (uri != null) {
                                                val contentFile = File(uri.path)
                                                if (contentFile.exists()) {
                                                    photos.add(contentFile)
                                                    photosAttachments.add(it)
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                context?.also { context ->
                                    val path = FileUtils.getPath(context, it.c())
                                    if (!path.isNullOrEmpty()) {
                                        val uri = Uri.parse(path)
                                        if (uri != null) {
                                            val file = File(uri.path)
                                            if (file.exists()) {
                                                photos.add(file)
                                                photosAttachments.add(it)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        is KeyboardSharingFilePhoto -> {
                            // Same two-step lookup as above for shared photos: the uri's own path
                            // first, then the path FileUtils resolves, and only an existing file
                            // is queued.
                            val addByContentPath = {
                                context?.also { context ->
                                    val path = FileUtils.getPath(context, it.c())
                                    if (!path.isNullOrEmpty()) {
                                        val uri = Uri.parse(path)
                                        if (uri != null && !uri.path.isNullOrEmpty()) {
                                            val file = File(uri.path)
                                            if (file.exists()) {
                                                photos.add(file)
                                                photosAttachments.add(it)
                                            }
                                        }
                                    }
                                }
                            }

                            if (!it.c().path.isNullOrEmpty()) {
                                val file = File(it.c().path)
                                if (file.exists()) {
                                    photos.add(file)
                                    photosAttachments.add(it)
                                } else {
                                    addByContentPath()
                                }
                            } else {
                                addByContentPath()
                            }
                        }
                        is KeyboardFileAttachment -> {
                            // Document attachments follow the same two-step lookup but go into
                            // docs and docsAttachments, so they are uploaded with the document
                            // command.
                            val addByContentPath = {
                                context?.also { context ->
                                    val path = FileUtils.getPath(context, it.c())
                                    if (!path.isNullOrEmpty()) {
                                        val uri = Uri.parse(path)
                                        if (uri != null && !uri.path.isNullOrEmpty()) {
                                            val file = File(uri.path)
                                            if (file.exists()) {
                                                docs.add(file)
                                                docsAttachments.add(it)
                                            }
                                        }
                                    }
                                }
                            }

                            if (!it.c().path.isNullOrEmpty()) {
                                val file = File(it.c().path)
                                if (file.exists()) {
                                    docs.add(file)
                                    docsAttachments.add(it)
                                } else {
                                    addByContentPath()
                                }
                            } else {
                                addByContentPath()
                            }
                        }

                        else -> {
                            // Any other attachment type is handled as a document with the same
                            // path fallback.
                            val addByContentPath = {
                                context?.also { context ->
                                    val path = FileUtils.getPath(context, it.c())
                                    val uri = if (!path.isNullOrEmpty()) Uri.parse(path) else null
                                    if (uri != null && !uri.path.isNullOrEmpty()) {
                                        val file = File(uri.path)
                                        if (file.exists()) {
                                            docs.add(file)
                                            docsAttachments.add(it)
                                        }
                                    }
                                }
                            }

                            if (!it.c().path.isNullOrEmpty()) {
                                val file = File(it.c().path)
                                if (file.exists()) {
                                    docs.add(file)
                                    docsAttachments.add(it)
                                } else {
                                    addByContentPath()
                                }
                            } else {
                                addByContentPath()
                            }
                        }
                    }
                }

                // Drops attachments whose photo could not be read, matching on b(). Any
                // attachments that share a b() value are all dropped together.
                val remainingAttachments = attachments.filterNot { successResults.contains(it.b()) }

                // Gives up when the message is empty, no link, photo file or doc file was
                // collected, and no attachment remains after that filter.
                if (message?.isEmpty() == true && links.isEmpty() && photos.isEmpty() && docs.isEmpty() &&
                        photosAttachments.isEmpty() && remainingAttachments.isEmpty()) {
                    attachmentsCallback?.b()
                    return
                } else if (newAttachments.size > 0 || links.size > 0 || photos.size > 0 || docs.size > 0 ) {
                    uploadPendingFiles(isEdit, ownerId, message, null, newAttachments, links, photos, docs, photosAttachments, docsAttachments, attachmentsCallback)
                    return
                }

                // Reached when attachments remain but none produced a model, link or file, for
                // example when every file failed to resolve. The text is posted on its own, and
                // publishPost stops if the text is empty as well.
                publishPost(isEdit, ownerId, message, null, null, null, attachmentsCallback)
            } else {
                // publish text post
                publishPost(isEdit, ownerId, message, null, null, null, attachmentsCallback)
            }
        } else {
            attachmentsCallback?.b()
        }
    }

    /**
     * Sends the request through WallApi. On success it calls a() on the callback, shows a toast
     * and finishes the activity. On failure it calls b(), shows the error text and leaves the
     * screen open.
     */
    private fun publishPost(isEdit: Boolean, ownerId: Int?, message: String?, post: Post?, attachments: Attachments?, links: VKList<Link>?, attachmentsCallback: k.g.a.s.g?) {
        // With no message, no attachments and no links, no request is made.
        if ((message == null || message.isEmpty()) && (attachments == null || attachments.size == 0) && (links == null || links.isEmpty())) {
            attachmentsCallback?.b()
            return
        }
        // The schedule date is sent only when delayed is on and a date has been set; otherwise 0
        // is sent. For example, delayed true with delayedDate 0 still sends 0.
        val date = if (delayed && delayedDate != 0L) delayedDate else 0L
        if (isEdit) {
            // The edited post is identified by the iid of the post field. Only the url of the
            // first link is sent.
            WallApi.editPost(context, ownerId, this.post?.iid, message, attachments, links?.firstOrNull()?.url, onlyForFriends, false, twitter, facebook, signed, markAsAds, closeComments, date, object : VKApiCallback<Boolean> {
                override fun success(`object`: Boolean) {
                    attachmentsCallback?.a()
                    context?.let {
                        Toast.makeText(it, R.string.wall_edited_successfully, Toast.LENGTH_SHORT).show()
                    }
                    activity?.finish()
                }

                override fun fail(error: VKApiExecutionException) {
                    attachmentsCallback?.b()
                    context?.let {
                        val errorText = error.toString() ?: it.resources.getString(R.string.an_error_occurred)
                        Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show()
                    }
                }
            })
        } else {
            // A new post is sent with fromGroup and with the post field's iid, which is null when
            // no post was supplied.
            WallApi.post(context, ownerId, message, attachments, links?.firstOrNull()?.url, onlyForFriends, false, fromGroup, twitter, facebook, this.post?.iid, signed, markAsAds, closeComments, date, object : VKApiCallback<Int> {
                override fun success(`object`: Int) {
                    attachmentsCallback?.a()
                    context?.let {
                        Toast.makeText(it, R.string.wall_posted_successfully, Toast.LENGTH_SHORT).show()
                    }
                    activity?.finish()
                }

                override fun fail(error: VKApiExecutionException) {
                    attachmentsCallback?.b()
                    context?.let {
                        val errorText = error.toString() ?: it.resources.getString(R.string.an_error_occurred)
                        Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    /**
     * Uploads photoFiles one at a time. Each call uploads the file at uploadedPhotosIndex, and its
     * callback either calls this method again with the index advanced or, after the last photo,
     * starts uploadDocs at index 0. A failed upload moves on the same way but adds nothing to
     * attachments, so the post is published without that photo.
     */
    private fun uploadPhotos(isEdit: Boolean, ownerId: Int?, message: String?, post: Post?,
                             attachments: Attachments, links: VKList<Link>?, photoFiles: List<File>,
                             docsFiles: List<File>, photoAttachmentsList: List<Attachment<*>>,
                             docsAttachmentsList: List<Attachment<*>>, uploadedPhotosIndex: AtomicInteger,
                             attachmentsCallback: k.g.a.s.g?) {
        if (photoFiles.isNotEmpty()) {
            // The index stays below photoFiles.size because it is advanced only while it is not
            // yet the last index.
            val file = photoFiles[uploadedPhotosIndex.get()]
            val fileName = ThemeUtils.getFileName(file)
            val fileUri = Uri.fromFile(file)
            VK.execute(
                VKPhotosUploadWallCommand(fileUri, fileName, attachmentsListener = { bytesWritten: Long, contentLength: Long ->
                    attachmentsCallback?.a(photoAttachmentsList[uploadedPhotosIndex.get()], bytesWritten.toFloat() / contentLength)
                }),
                object : VKApiCallback<Photo> {
                    override fun success(`object`: Photo) {
                        attachmentsCallback?.a(photoAttachmentsList[uploadedPhotosIndex.get()], 1f)
                        // Overall progress is finished files over all files. For example, with 2
                        // photos and 3 docs, finishing the second photo gives (1 + 1) / 5 = 0.4.
                        attachmentsCallback?.a(((uploadedPhotosIndex.get() + 1).toDouble() / (photoFiles.size + docsFiles.size)).toFloat())
                        attachments.add(`object`)
                        if (photoFiles.size - 1 == uploadedPhotosIndex.get()) {
                            uploadDocs(isEdit, ownerId, message, post, attachments,
                                links, photoFiles, docsFiles, photoAttachmentsList, docsAttachmentsList, AtomicInteger(0), attachmentsCallback)
                        } else {
                            // The shared AtomicInteger is advanced before the next call, so the
                            // next upload's progress listener and callbacks read the new index.
                            uploadedPhotosIndex.incrementAndGet()
                            uploadPhotos(isEdit, ownerId, message, post, attachments,
                                links, photoFiles, docsFiles, photoAttachmentsList, docsAttachmentsList, uploadedPhotosIndex, attachmentsCallback)
                        }
                    }

                    override fun fail(error: VKApiExecutionException) {
                        attachmentsCallback?.a(photoAttachmentsList[uploadedPhotosIndex.get()], 1f)
                        attachmentsCallback?.a(((uploadedPhotosIndex.get() + 1).toDouble() / (photoFiles.size + docsFiles.size)).toFloat())
                        if (photoFiles.size - 1 == uploadedPhotosIndex.get()) {
                            uploadDocs(isEdit, ownerId, message, post, attachments,
                                links, photoFiles, docsFiles, photoAttachmentsList, docsAttachmentsList, AtomicInteger(0), attachmentsCallback)
                        } else {
                            uploadedPhotosIndex.incrementAndGet()
                            uploadPhotos(isEdit, ownerId, message, post, attachments,
                                links, photoFiles, docsFiles, photoAttachmentsList, docsAttachmentsList, uploadedPhotosIndex, attachmentsCallback)
                        }
                    }
                }
            )
        } else {
            uploadDocs(isEdit, ownerId, message, post, attachments,
                links, photoFiles, docsFiles, photoAttachmentsList, docsAttachmentsList, AtomicInteger(0), attachmentsCallback)
        }
    }

    /**
     * Last step of the upload chain. It publishes the post with the attachments gathered from all
     * uploads, plus the links.
     */
    private fun uploadFiles(isEdit: Boolean, ownerId: Int?, message: String?, post: Post?,
                            attachments: Attachments, links: VKList<Link>?, photoFiles: List<File>,
                            docsFiles: List<File>, attachmentsCallback: k.g.a.s.g?) {
        publishPost(isEdit, ownerId, message, post, attachments, links, attachmentsCallback)
    }

    /**
     * Runs after all photos and mirrors uploadPhotos for document files. Each success adds every
     * doc, audio message and graffiti from the save response to attachments. After the last doc
     * the chain goes to uploadFiles.
     */
    private fun uploadDocs(isEdit: Boolean, ownerId: Int?, message: String?, post: Post?,
                           attachments: Attachments, links: VKList<Link>?, photoFiles: List<File>,
                           docsFiles: List<File>, photoAttachmentsList: List<Attachment<*>>,
                           docsAttachmentsList: List<Attachment<*>>,
                           uploadedDocsIndex: AtomicInteger, attachmentsCallback: k.g.a.s.g?) {
        // Shared step that moves on when a file is missing or an upload fails. It marks the
        // current attachment complete, reports overall progress and moves to the next doc or to
        // publishing.
        val next = {
            attachmentsCallback?.a(docsAttachmentsList[uploadedDocsIndex.get()], 1f)
            attachmentsCallback?.a(((uploadedDocsIndex.get() + 1 + photoFiles.size).toDouble() / (photoFiles.size + docsFiles.size)).toFloat())
            if (docsFiles.size - 1 == uploadedDocsIndex.get()) {
                uploadFiles(isEdit, ownerId, message, post, attachments,
                    links, photoFiles, docsFiles, attachmentsCallback)
            } else {
                uploadedDocsIndex.incrementAndGet()
                uploadDocs(isEdit, ownerId, message, post, attachments,
                    links, photoFiles, docsFiles, photoAttachmentsList, docsAttachmentsList, uploadedDocsIndex, attachmentsCallback)
            }
        }

        if (docsFiles.isNotEmpty()) {
            // getOrNull keeps an index past the end from throwing; in that case the chain moves on
            // through next.
            val file = docsFiles.getOrNull(uploadedDocsIndex.get())
            if (file == null) {
                next()
                return
            }

            val fileName = ThemeUtils.getFileName(file)
            val fileUri = Uri.fromFile(file)
            VK.execute(
                VKDocsUploadWallCommand(fileUri, fileName,
                    attachmentsListener = { bytesWritten: Long, contentLength: Long ->
                        attachmentsCallback?.a(docsAttachmentsList[uploadedDocsIndex.get()], bytesWritten.toFloat() / contentLength)
                    }
                ),
                object: VKApiCallback<DocsSaveResponse> {
                override fun success(`object`: DocsSaveResponse) {
                    attachmentsCallback?.a(docsAttachmentsList[uploadedDocsIndex.get()], 1f)
                    attachmentsCallback?.a(((uploadedDocsIndex.get() + 1 + photoFiles.size).toDouble() / (photoFiles.size + docsFiles.size)).toFloat())
                    `object`.docs.forEach {
                        attachments.add(it)
                    }
                    `object`.audioMessages.forEach {
                        attachments.add(it)
                    }
                    `object`.graffities.forEach {
                        attachments.add(it)
                    }
                    if (docsFiles.size - 1 == uploadedDocsIndex.get()) {
                        uploadFiles(isEdit, ownerId, message, post, attachments,
                            links, photoFiles, docsFiles, attachmentsCallback)
                    } else {
                        uploadedDocsIndex.incrementAndGet()
                        uploadDocs(isEdit, ownerId, message, post, attachments,
                            links, photoFiles, docsFiles, photoAttachmentsList, docsAttachmentsList, uploadedDocsIndex, attachmentsCallback)
                    }
                }

                // A failed doc is logged and skipped through next, so the post is still published
                // without it.
                override fun fail(error: VKApiExecutionException) {
                    Log.e("NewPostFragment", error.message)
                    next.invoke()
                }
            })
        } else {
            uploadFiles(isEdit, ownerId, message, post, attachments,
                links, photoFiles, docsFiles, attachmentsCallback)
        }
    }

    /**
     * Picks the first stage of the chain: photos if there are any, else docs, else an immediate
     * publish with the existing models and links.
     */
    private fun uploadPendingFiles(isEdit: Boolean, ownerId: Int?, message: String?, post: Post?,
                                   attachments: Attachments, links: VKList<Link>?,
                                   photoFiles: List<File>, docsFiles: List<File>,
                                   photoAttachmentsList: List<Attachment<*>>,
                                   docsAttachmentsList: List<Attachment<*>>,
                                   attachmentsCallback: k.g.a.s.g?) {
        if (photoFiles.isNotEmpty()) {
            uploadPhotos(isEdit, ownerId, message, post, attachments,
                links, photoFiles, docsFiles, photoAttachmentsList, docsAttachmentsList, AtomicInteger(0), attachmentsCallback)
        } else if (docsFiles.isNotEmpty()) {
            uploadDocs(isEdit, ownerId, message, post, attachments,
                links, photoFiles, docsFiles, photoAttachmentsList, docsAttachmentsList, AtomicInteger(0), attachmentsCallback)
        } else {
            publishPost(isEdit, ownerId, message, post, attachments, links, attachmentsCallback)
        }
    }

    /**
     * Fills the form from an edited post. The post's id is passed to the input fragment through h
     * and its text is put in the field. Its photos, videos, docs, audios, gifs, polls, links,
     * albums, notes and graffities go to ThemeUtils.addAttachments with the input fragment as the
     * target.
     */
    private fun loadPostIntoForm(post: Post) {
        post.vkAttachments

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

        inputFragment?.h(post.id)
        mNewPostText.setText(post.text)

        // Without a context, only the id and the text are applied.
        context?.also { context ->
            inputFragment?.run {
                ThemeUtils.addAttachments(
                    this,
                    context,
                    null,
                    null,
                    null,
                    photos,
                    videos,
                    docs,
                    audios,
                    gifs,
                    polls,
                    links,
                    albums,
                    notes,
                    null,
                    null,
                    graffities
                )
            }
        }
    }

}
