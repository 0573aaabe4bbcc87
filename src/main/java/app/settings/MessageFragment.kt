/*
 * Shows one message on its own screen: sender header, date, body with attachments, a looping GIF
 * and voice-message playback. The message comes from the fragment arguments, from a fetch by id,
 * or is rebuilt from a pinned message. `renderMessage` and `onResume` run `addMessageView` on the
 * IO dispatcher and then fill the views on the main scope. ExoPlayer is built in `onResume` and
 * released in `onPause`, and its view is detached and re-attached to the body's tagged frame on
 * each render. Voice messages use a MediaPlayer and a Timer that push progress into
 * `playingAudioMessage`, which the body view draws.
 */
package app.settings

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.kontakt.extensions.addMessageView
import app.kontakt.extensions.startActivityWithParcelables
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.GroupActivity
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.ExpandableTextView
import com.alsarex.kontakt.vk.api.model.VKApiPhotoArrayResponse
import com.alsarex.kontakt.vk.api.model.VKApiIdsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import api.APIManager
import android.content.DialogInterface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import app.data.PendingList
import dialogs.DialogHelper
import app.kontakt.extensions.copyDocument
import app.kontakt.extensions.copyToClipboard
import app.kontakt.extensions.getActionBarSize
import app.kontakt.extensions.getToolbarColor
import app.kontakt.extensions.openGroup
import app.kontakt.extensions.openMessage
import app.kontakt.extensions.openForwardConversationPicker
import app.kontakt.extensions.openUserProfile
import app.kontakt.extensions.openVideoViewer
import app.kontakt.extensions.saveDocument
import app.kontakt.extensions.showAttachmentFragment
import ui.callback.AttachmentListener
import ui.callback.MessageClickListener
import ui.callback.PhotoManager
import ui.callback.VideoListener
import app.ui.GifView
import app.util.AppUtils
import app.util.DisplayUtils
import app.util.GlideHelper
import app.vk.api.GroupsApi
import app.vk.api.MessagesApi
import app.vk.api.VKPhotos
import app.vk.api.VKUsers
import com.alsarex.kontakt.App
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.model.AudioMessage
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.PinnedMessage
import com.alsarex.kontakt.model.PlayingAudioMessage
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.ui.view.MessageBodyView
import com.alsarex.kontakt.vk.api.model.VKApiGroupsResponse
import com.alsarex.kontakt.vk.api.model.VKApiMessagesResponse
import com.alsarex.kontakt.vk.api.model.VKApiNewsItem
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.util.Util
import com.vk.sdk.api.model.VKApiOwner
import com.vk.sdk.api.model.VKApiPlace
import com.vk.sdk.api.model.VKList
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements PhotoManager, so photo viewers read, count and swap entries of `message.photos` by
 * index through this fragment.
 */
class MessageFragment : Fragment(), PhotoManager {

    /**
     * Built in `onResume` and set back to null in `onPause` and `onDestroy`, so it is null
     * whenever the fragment is not resumed. Player calls made in that window are skipped by the
     * safe calls.
     */
    private var player: ExoPlayer? = null
    /**
     * These lateinit views are bound in `onCreateView`. Touching one before that, or after
     * `onCreateView` returned null for a missing context, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: Toolbar;
    private lateinit var headerLayout: ConstraintLayout;
    private lateinit var messageBodyView: MessageBodyView;
    private lateinit var avatarView: ImageView;
    private lateinit var nameView: TextView;
    private lateinit var statusView: ImageView;
    private lateinit var dateView: TextView;
    private lateinit var importantView: ImageView;
    private var menu: Menu? = null;
    /**
     * The message on screen. It is set from the "message" argument, from the fetch by `messageId`,
     * or by `fillFromPinnedMessage`.
     */
    private var message: Message? = null;
    /**
     * Zero means no id was passed. `onViewCreated` fetches only when `message` is null and this is
     * non-zero.
     */
    private var messageId: Int = 0;
    private var pinnedMessage: PinnedMessage? = null;
    private var mediaPlayer: MediaPlayer? = null;
    /**
     * Non-null while a voice message is active. The body view reads it to draw progress, and
     * `onAudioMessageClick` compares its `audioMessage` to decide whether a tap stops playback.
     */
    private var playingAudioMessage: PlayingAudioMessage? = null;
    private var timer: Timer? = null;
    /**
     * Wall-clock milliseconds when playback started. Each timer tick subtracts it to get the
     * elapsed time.
     */
    private var audioStartTime: Long = 0;
    private var playerView: PlayerView? = null;
    private var videoCover: GifView? = null;
    private var gifProgressBar: ProgressBar? = null;
    private var defaultIndex = -1;
    /**
     * True after `playerView` is added to the body's tagged frame, and false once
     * `removePlayerView` takes it out.
     */
    private var videoAttached = false;
    private var videoFrameLayout: View? = null;
    /**
     * Main-thread scope for render coroutines. It is cancelled in `onDestroy`, after which pending
     * and new launches no longer run.
     */
    private val scope = CoroutineScope(Dispatchers.Main);
    private val ioDispatcher = Dispatchers.IO;

    /**
     * Asks for confirmation before marking as spam. "Yes" dismisses the dialog and sends
     * `deleteMessage` for this message id with the flags false and true; "no" only dismisses. Both
     * callbacks of the request have empty bodies.
     */
    private fun confirmMarkAsSpam(message: Message) {
        val context = this.context
        val title = getString(R.string.message_spam)
        val msg = getString(R.string.message_mark_as_spam)
        val ok = getString(R.string.yes)
        val no = getString(R.string.no)
        DialogHelper.showTwoButtonDialog(context, title, msg, ok, no,
                DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.dismiss()
                    MessagesApi.deleteMessage(message.id, false, true,
                            object : VKApiCallback<VKApiIdsResponse> {
                                override fun success(result: VKApiIdsResponse) {
                                }

                                override fun fail(error: VKApiExecutionException) {
                                }
                            })

                }, DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.dismiss() })
    }

    /**
     * Builds a new Message from `pinnedMessage` and stores it in `this.message`, copying field by
     * field. Every missing list becomes an empty VKList and missing attachments an empty
     * Attachments, so later size checks never meet null. It does nothing when `pinnedMessage` is
     * null, and it only fills the model: rendering is up to the caller.
     */
    private fun fillFromPinnedMessage() {
        if (pinnedMessage == null) return;
        val message = Message()
        this.message = message
        message.messageId = pinnedMessage!!.messageId
        message.date = pinnedMessage!!.date
        message.fromId = pinnedMessage!!.from_id
        message.peerId = pinnedMessage!!.peer_id
        message.text = pinnedMessage!!.text
        message.attachments = pinnedMessage!!.attachments ?: Attachments()

        // Geo is copied only when present. Missing coordinates or type become empty strings, and a
        // missing place id, latitude or longitude becomes 0 or 0.0.
        if (pinnedMessage!!.geo != null) {
            message.geo = VKApiNewsItem.VKApiNewsitemPlace()
            message.geo?.coordinates = pinnedMessage!!.geo?.coordinates ?: ""

            if (pinnedMessage!!.geo?.place != null) {
                message.geo?.place = VKApiPlace()
                message.geo?.place?.id = pinnedMessage!!.geo?.place?.placeId ?: 0
                message.geo?.place?.title = pinnedMessage!!.geo?.place?.title
                message.geo?.place?.latitude = pinnedMessage!!.geo?.place?.latitude?.toDouble() ?: 0.0
                message.geo?.place?.longitude = pinnedMessage!!.geo?.place?.longitude?.toDouble() ?: 0.0
            }
            message.geo?.type = pinnedMessage!!.geo?.type ?: ""
        }
        message.fwdMessages = pinnedMessage!!.fwd_messages ?: VKList()
        message.from = pinnedMessage!!.from
        message.photos = pinnedMessage!!.photos ?: VKList()

        message.videos = pinnedMessage!!.videos ?: VKList()
        message.audios = pinnedMessage!!.audios ?: VKList()
        message.links = pinnedMessage!!.links ?: VKList()
        message.docs = pinnedMessage!!.docs ?: VKList()
        message.gifs = pinnedMessage!!.gifs ?: VKList()
        message.notes = pinnedMessage!!.notes ?: VKList()
        message.polls = pinnedMessage!!.polls ?: VKList()
        message.albums = pinnedMessage!!.albums ?: VKList()
        message.stickers = pinnedMessage!!.stickers ?: VKList()
        message.posts = pinnedMessage!!.posts ?: VKList()
        message.comments = pinnedMessage!!.comments ?: VKList()
        message.gifts = pinnedMessage!!.gifts ?: VKList()
        message.albums = pinnedMessage!!.albums ?: VKList()
    }

    /**
     * Run when a voice message finishes. It frees the player, clears the playing state, redraws
     * the body without progress, and then cancels the progress timer.
     */
    private fun stopAudioMessage() {
        releaseMediaPlayer()
        playingAudioMessage = null
        message?.let { showMessageBody(it) }
        timer?.cancel()
    }

    /**
     * Stop, release, then null. The null check means a second call, as when `onDestroy` follows
     * `stopAudioMessage`, does nothing.
     */
    private fun releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    /**
     * Handles user and group mentions in the body text. The body view gets it only through a
     * WeakReference, so this field is what keeps it reachable.
     */
    private val bodyListener: ProfileClickListener = ProfileClickListener();

    /**
     * Starts a voice message. It first tears down any previous player and timer and redraws
     * without a playing track. It then builds a MediaPlayer for `link_mp3` and prepares it
     * asynchronously; playback and the progress timer begin only in `onPrepared`.
     */
    private fun playAudio(message: AudioMessage) {
        // Detached fragments have no context to play with, so nothing starts.
        val context = this.context ?: return;
        releaseMediaPlayer();
        // Cleared before `renderMessage`, so the redraw shows no active track while the new one
        // loads.
        playingAudioMessage = null
        if (this.message != null) {
            renderMessage(this.message!!);
        }
        if (timer != null) {
            timer?.cancel()
        }
        timer = null
        // A fresh Timer per playback, because a cancelled java.util.Timer cannot schedule tasks
        // again.
        timer = Timer()
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            mediaPlayer!!.stop()
            mediaPlayer = null
        }
        mediaPlayer = MediaPlayer()
        val uri = Uri.parse(message.link_mp3)
        // `setDataSource` can throw IOException for a bad source. In that case the new player and
        // the timer are dropped, `playingAudioMessage` stays null, and nothing plays.
        try {
            mediaPlayer!!.setDataSource(context, uri)
            mediaPlayer!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mp: MediaPlayer) {
                    stopAudioMessage()
                }
            })
        } catch (e: IOException) {
            e.printStackTrace()
            releaseMediaPlayer()
            timer?.cancel()
            return
        }

        // Always true here, since it was cleared above. `onAudioMessageClick` sets `audioMessage`
        // and `message` on this new object after `playAudio` returns, and `onPrepared` fills
        // duration and position later.
        if (playingAudioMessage == null) {
            playingAudioMessage = PlayingAudioMessage()
        }

        // prepareAsync() loads the source off the main thread; duration is read and start() is
        // called once the player reports it is prepared.
        mediaPlayer!!.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                // MediaPlayer reports duration and position in milliseconds. `time` starts at 0
                // and is then driven by the wall clock.
                playingAudioMessage!!.duration = mp.getDuration()
                playingAudioMessage!!.currentPosition = mp.getCurrentPosition()
                playingAudioMessage!!.time = 0

                mp.start()

                // Ticks compute elapsed time from this stamp; a tick 1,250 ms after start sets
                // `time` to 1250.
                audioStartTime = Calendar.getInstance().timeInMillis

                // Refresh the playback progress every 50 ms on the UI thread
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        val currentTime = Calendar.getInstance().timeInMillis
                        val l = currentTime - audioStartTime
                        val activity = activity ?: return;
                        activity.runOnUiThread(object : Runnable {
                            override fun run() {
                                // When the player is gone or paused, only `time` is reset to 0 and
                                // the body is not redrawn.
                                if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                                    playingAudioMessage?.currentPosition = mediaPlayer?.currentPosition ?: 0
                                    playingAudioMessage?.duration = mediaPlayer?.duration ?: 0
                                    playingAudioMessage?.time = l
                                    this@MessageFragment.message?.let { showMessageBody(it) }
                                } else {
                                    playingAudioMessage?.time = 0
                                }
                            }
                        })
                    }
                }, 1, 50)
            }
        })
        mediaPlayer!!.prepareAsync()
    }

    /**
     * Popup for a document attachment. Delete and edit are always hidden, and copy is shown only
     * when the document's `owner_id` differs from `APIManager.userId`. The click listener returns
     * true for every item, so menu clicks are always consumed.
     */
    private fun showDocMenu(v: View, doc: Doc) {
        val popup = PopupMenu(v.context, v)
        popup.inflate(R.menu.doc_more_menu)
        val more_menu_delete = popup.menu.findItem(R.id.more_menu_delete)
        val more_menu_edit = popup.menu.findItem(R.id.more_menu_edit)
        val more_menu_copy = popup.menu.findItem(R.id.more_menu_copy)
        more_menu_delete.isVisible = false
        more_menu_edit.isVisible = false
        more_menu_copy.isVisible = doc.owner_id != APIManager.userId
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.more_menu_copy -> {
                    copyDocument(doc)
                }
                R.id.more_menu_open_browser -> {
                    doc.openUrl(v.context)
                }
                R.id.more_menu_download -> {
                    // Saving needs an activity. When detached, the click is consumed and nothing
                    // is saved.
                    val a = activity ?: return@setOnMenuItemClickListener true
                    a.saveDocument(doc)
                }
            }
            true
        }
        popup.show()
    }

    /**
     * Taps on a forwarded message open that message through the view's context; it is held here
     * for the same WeakReference reason as `bodyListener`.
     */
    private val clickListener: MessageClickListener = MessageClickListener { view, fwdMessage ->
        view.context.openMessage(fwdMessage)
    }

    /**
     * Full render. It measures the available width and height on the caller's thread, runs
     * `ApplyMessageJob` on the IO dispatcher, and then, on the main scope, fills the header, body,
     * date and GIF playback. Views change only after this call returns, and each call launches its
     * own coroutine.
     */
    private fun renderMessage(message: Message) {
        val context = this.context ?: return;

        val displayMetrics = resources.displayMetrics
        val height: Int = resources.getDimensionPixelSize(R.dimen.desired_bigger_photo_height)
        val maxWidth = displayMetrics.widthPixels + 0
        val margin = context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) + context.resources.getDimensionPixelSize(R.dimen.right_edge_margin)
        // Example: a 2000 px tall screen, 32 px of edge margins, a 60 px status bar and two bar
        // sizes of 112 px each give `screenHeight` = 2000 - 32 - 60 - 224 = 1684.
        val discount = margin + DisplayUtils.getStatusBarHeight(context) + context.getActionBarSize() + DisplayUtils.getActionBarHeight(context)
        val screenHeight = displayMetrics.heightPixels - discount

        scope.launch {
            withContext(ioDispatcher) {
                // Passes `maxWidth` and the bigger-photo height to `addMessageView` off the main
                // thread. `withContext` suspends until it finishes, so the view code below sees
                // its result.
                ApplyMessageJob(message, context, maxWidth, height).execute();
            };

            val from = message.from;
            var photo: String? = null;
            if(from is User) {
                photo = from.smallPhoto;
            } else if(from is Group) {
                photo = from.smallPhoto;
            }
            loadAvatar(photo)

            var name: String? = null
            if(from is User) {
                name = from.fullName()
            } else if(from is Group) {
                name = from.name
            }


            nameView.text = name

            // The click target is taken from `message.from` as it was when this render ran; a User
            // opens the profile and a Group opens the group.
            headerLayout.setOnClickListener { view ->
                if(from is User) {
                    context.openUserProfile(from);
                } else if(from is Group) {
                    context.openGroup(from);
                }
            }

            messageBodyView.horizontalMargin = 0;
            messageBodyView.screenHeight = screenHeight;
            messageBodyView.layoutWidth = displayMetrics.widthPixels;
            messageBodyView.bubbleMode = true;
            messageBodyView.showFwdMessages = true;
            messageBodyView.playingAudioMessage = playingAudioMessage;
            messageBodyView.setTextWidth(messageBodyView.layoutWidth);
            // `setMessage` is skipped unless the fragment is at least STARTED. For example, a
            // fetch that returns while stopped leaves the body unset until `onResume` calls
            // `fillHeaderAndBody`.
            if(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                messageBodyView.setMessage(message, false,
                        Glide.with(this@MessageFragment), null,
                    WeakReference(photoClickListener),
                    WeakReference(videoClickListener),
                    WeakReference(documentListener),
                    WeakReference(bodyListener),
                    WeakReference(clickListener));
            }

            // Messages with attachments or forwards span the full width; text-only ones wrap their
            // content.
            val containsAttachmentsOrFwdMsgs = message.attachments.size > 0 || message.fwdMessages.size > 0;
            val layoutBody: ViewGroup.LayoutParams = messageBodyView.layoutParams;
            layoutBody.width = if(containsAttachmentsOrFwdMsgs) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT;

            statusView.visibility = View.GONE;
            // For an edited message (`updateTime` > 0), the date line passes the sent time and
            // then the edit time into the `messages_date_edited` format.
            var date: String? = AppUtils.formatDateTime(context, message.date);
            if (message.updateTime > 0) {
                val formatStr = getString(R.string.messages_date_edited);
                date = String.format(formatStr, date, AppUtils.formatDateTime(context, message.updateTime));
            }
            dateView.text = date;
            importantView.visibility = if (message.important) View.VISIBLE else View.GONE;

            // The player view is hidden and detached first, so a later `addView` never finds it
            // still parented. It is re-added only when the message has exactly one attachment,
            // that one is a GIF, and the GIF has a non-empty video source.
            val currentPlayerView = playerView
            if (currentPlayerView != null) {
                currentPlayerView.visibility = View.INVISIBLE;

                removePlayerView(currentPlayerView)
                if(message.attachments.size == 1 && message.gifs.size == 1) {
                    val urlStr: String? = message.gifs.firstOrNull()?.video?.src;
                    if (!urlStr.isNullOrEmpty()) {
                        playGifVideo(context, urlStr);
                    }
                }
            }
        }
    }

    /**
     * Light redraw used by the audio timer ticks and by `stopAudioMessage`. It rebinds the header,
     * sizes and date and asks the body to update only its playing-audio state, without the IO job
     * or `setMessage`, then invalidates.
     */
    private fun showMessageBody(message: Message) {
        val from = message.from
        loadAvatar(if (from is User) from.smallPhoto else if (from is Group) from.smallPhoto else null)
        nameView.text = if (from is User) from.fullName() else if (from is Group) from.name else null

        val context = messageBodyView.context
        val displayMetrics = messageBodyView.context.resources.displayMetrics
        val margin = context.resources.getDimensionPixelSize(R.dimen.left_edge_margin) + context.resources.getDimensionPixelSize(R.dimen.right_edge_margin)
        val discount = margin + DisplayUtils.getStatusBarHeight(context) + context.getActionBarSize() + DisplayUtils.getActionBarHeight(context)
        val screenHeight = displayMetrics.heightPixels - discount

        messageBodyView.horizontalMargin = 0
        messageBodyView.screenHeight = screenHeight
        // `horizontalMargin` was just set to 0, so this is the full screen width.
        messageBodyView.layoutWidth = displayMetrics.widthPixels - messageBodyView.horizontalMargin
        messageBodyView.bubbleMode = true
        messageBodyView.showFwdMessages = true
        messageBodyView.playingAudioMessage = playingAudioMessage
        messageBodyView.setTextWidth(messageBodyView.layoutWidth)
        messageBodyView.updatePlayingAudio(message, documentListener)

        val layoutBody: ViewGroup.LayoutParams = messageBodyView.layoutParams
        // Same rule as in `renderMessage`: wrap only when there are no attachments and no
        // forwards.
        layoutBody.width = if (message.attachments.size <= 0 && message.fwdMessages.size <= 0)
            ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT

        statusView.visibility = View.GONE
        var date: String? = AppUtils.formatDateTime(context, message.date)
        if (message.updateTime > 0) {
            val formatStr = context.getString(R.string.messages_date_edited)
            date = String.format(formatStr, date, AppUtils.formatDateTime(context, message.updateTime))
        }
        dateView.text = date
        importantView.visibility = if (message.important) View.VISIBLE else View.GONE
        messageBodyView.invalidate()
    }

    /**
     * Fills the avatar and name from an already known User or Group. If neither is known, it looks
     * the sender up by `fromId`: positive ids are users, and negative ids are groups whose id is
     * the absolute value, so -123 requests group "123". Zero requests nothing and leaves the
     * header blank. A successful lookup also stores the owner in `message.from`.
     */
    private fun loadSender(message: Message, fromId: Int, from: VKApiOwner?) {
        var fromUser: User? = null
        if (from is User) {
            fromUser = from
        }
        var fromGroup: Group? = null
        if (from is Group) {
            fromGroup = from
        }

        var str: String? = null
        if (fromUser != null) {
            str = fromUser.smallPhoto
        } else {
            if (fromGroup != null) {
                str = fromGroup.smallPhoto
            }
        }
        loadAvatar(str)
        // The same variable is reused for the name once the avatar is requested.
        str = null
        if (fromUser != null) {
            str = fromUser.fullName()
        } else if (fromGroup != null) {
            str = fromGroup.name
        }
        nameView.text = str
        if (fromUser == null && fromGroup == null) {
            if (fromId > 0) {
                VKUsers.getByIdAsync(fromId,
                        "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen," +
                                "photo_200,photo_100,photo_max,photo_max_orig,sex,city," +
                                "can_write_private_message,bdate,is_hidden_from_feed,verified",
                        object : VKApiCallback<User> {
                            override fun success(result: User) {
                                if (result != null) {
                                    loadAvatar(result.smallPhoto)
                                    nameView.text = result.fullName()
                                    message.from = result
                                }
                            }

                            override fun fail(error: VKApiExecutionException) {
                            }
                        })
            } else if (fromId < 0) {
                val groupId = (-fromId).toString()
                GroupsApi.getById(groupId,
                        "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen," +
                                "photo_200,photo_100,photo_max,photo_max_orig,sex,city," +
                                "can_write_private_message,bdate,is_hidden_from_feed,verified",
                        object : VKApiCallback<VKApiGroupsResponse> {

                            override fun success(result: VKApiGroupsResponse) {
                                // Only the first returned group is used; an empty list leaves the
                                // header as it was.
                                val group = result.items.firstOrNull()
                                if (group != null) {
                                    loadAvatar(group.smallPhoto)
                                    nameView.text = group.name
                                    message.from = group
                                }
                            }

                            override fun fail(error: VKApiExecutionException) {
                            }
                        })
            }
        }
    }



    /**
     * Skipped when detached. The request is bound to this fragment through `Glide.with(this)`.
     */
    private fun loadAvatar(url: String?) {
        val context = this.context ?: return;
        GlideHelper.loadAvatar(context, Glide.with(this), url, avatarView)
    }

    /**
     * Opens the attachment viewer for the tapped index in this fragment's child fragment manager.
     * It is held here because the body view receives only a WeakReference.
     */
    private var photoClickListener: PhotosAdapter.OnPhotoClickListener = object : PhotosAdapter.OnPhotoClickListener {
        override fun onClick(v: View, post: Post?, message: Message?, comment: Comment?, index: Int, type: Int, url: String?) {
            showAttachmentFragment(
                index,
                type,
                url,
                post,
                message,
                comment,
                childFragmentManager
            );
        }
    };

    /**
     * Detaches the player view from whatever ViewGroup holds it and makes that parent's
     * `video_cover` visible again, so the still image shows until the next playback is ready. A
     * view with no ViewGroup parent is left alone, and `videoAttached` changes only when the view
     * was actually removed.
     */
    private fun removePlayerView(playerView: PlayerView) {
        val parent: ViewGroup = playerView.getParent() as? ViewGroup ?: return
        val floatingCover = parent.findViewWithTag<GifView>("video_cover")
        if (floatingCover != null) {
            floatingCover.visibility = View.VISIBLE
        }
        val videoCoverIndex: Int = parent.indexOfChild(playerView)
        if (videoCoverIndex >= 0) {
            parent.removeViewAt(videoCoverIndex)
            videoAttached = false
        }
    }

    /**
     * Puts the shared player view into the body's `video_frame_layout`, shows the cover and
     * progress bar over it, and starts a looping progressive source for `url` on the current
     * ExoPlayer. The source reads through the application's video cache when the application is
     * App and has one, and otherwise uses a plain default source. It returns early if the body has
     * no tagged frame.
     */
    private fun playGifVideo(context: Context, url: String) {
        val frameLayout = messageBodyView.findViewWithTag<FrameLayout>("video_frame_layout") ?: return;

        // `addView` throws IllegalStateException when `playerView` still has a parent, which is
        // why callers run `removePlayerView` first.
        frameLayout.addView(playerView);
        videoAttached = true
        videoFrameLayout = frameLayout

        videoCover = frameLayout.findViewWithTag<GifView>("video_cover");
        gifProgressBar = frameLayout.findViewWithTag<ProgressBar>("gif_progress_bar");

        videoCover?.visibility = View.VISIBLE
        gifProgressBar?.visibility = View.VISIBLE;
        // The cover and progress bar stay above the player until the STATE_READY branch of the
        // `onResume` listener hides them.
        videoCover?.bringToFront()
        gifProgressBar?.bringToFront()

        playerView?.requestFocus();
        playerView?.setPlayer(getPlayer());

        val app = context.applicationContext;
        val cache = (app as? App)?.videoCache
        val dataSourceFactory: DataSource.Factory;
        // Cached reads go through CacheDataSource, with an HTTP source using the same user agent
        // for misses.
        if (cache != null) {
            dataSourceFactory = CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory().setUserAgent(getUserAgent()));
        } else {
            dataSourceFactory = DefaultDataSourceFactory(context.applicationContext,
                    getUserAgent(), null)}

        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(url))

        getPlayer()?.setMediaSource(mediaSource)
        getPlayer()?.prepare()
        // REPEAT_MODE_ALL loops the single GIF clip for as long as it is shown.
        getPlayer()?.setRepeatMode(Player.REPEAT_MODE_ALL) // repeat video
        getPlayer()?.setPlayWhenReady(true);


    }

    /**
     * When attached, ExoPlayer's `Util.getUserAgent` builds the agent from the context with
     * "mediaPlayer" as the name. Otherwise a similar string is assembled from the Android release.
     */
    private fun getUserAgent(): String {
        val context = this.context
        return if (context != null) {
            Util.getUserAgent(context, "mediaPlayer")
        } else "mediaPlayer/ (Linux;Android " + Build.VERSION.RELEASE + ") "
    }


    /**
     * Opens the full video viewer; held for the same WeakReference reason as the other listeners.
     */
    private var videoClickListener: VideoListener = object : VideoListener {
        override fun onVideoClick(v: View, video: Video) {
            this@MessageFragment.openVideoViewer(video)
        }
    };

    /**
     * Document taps open the document menu. Voice-message taps toggle: tapping the one already
     * playing stops it, and tapping any other starts it. Both paths end in a full `renderMessage`
     * so the body redraws its play state.
     */
    private var documentListener: AttachmentListener = object : AttachmentListener {
        override fun onDocClick(v: View, doc: Doc) {
            showDocMenu(v, doc);
        }

        override fun onAudioMessageClick(v: View, message: Message, audioMessage: AudioMessage) {
            // A null playing state never equals the tapped message, so the first tap always starts
            // playback.
            if (audioMessage == playingAudioMessage?.audioMessage) {
                releaseMediaPlayer();
                timer?.cancel();
                playingAudioMessage = null;
            } else {
                if (playingAudioMessage == null) {
                    playingAudioMessage = PlayingAudioMessage()
                }
                // `playAudio` replaces `playingAudioMessage` with a new object. The two lines
                // after it fill that new object on the main thread, before `onPrepared` is
                // delivered.
                playAudio(audioMessage);
                playingAudioMessage?.audioMessage = audioMessage;
                playingAudioMessage?.message = message;
            }
            if (this@MessageFragment.message != null) {
                renderMessage(this@MessageFragment.message!!)
            }
        }
    };

    /**
     * Same flow as `playGifVideo`, but it uses the `player` field and the fragment's own context.
     * When detached, it returns after attaching the view, without setting a source.
     */
    private fun playVideo(url: String) {
        val frameLayout = messageBodyView.findViewWithTag<FrameLayout>("video_frame_layout") ?: return

        frameLayout.addView(playerView)
        videoAttached = true
        videoFrameLayout = frameLayout

        videoCover = frameLayout.findViewWithTag<GifView>("video_cover")
        gifProgressBar = frameLayout.findViewWithTag<ProgressBar>("gif_progress_bar")

        videoCover?.visibility = View.VISIBLE
        gifProgressBar?.visibility = View.VISIBLE
        videoCover?.bringToFront()
        gifProgressBar?.bringToFront()

        playerView?.requestFocus()
        playerView?.setPlayer(player)

        val context = this.context ?: return
        val app = context.applicationContext
        val cache = (app as? App)?.videoCache
        val dataSourceFactory: DataSource.Factory
        if (cache != null) {
            dataSourceFactory = CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory().setUserAgent(getUserAgent()))
        } else {
            dataSourceFactory = DefaultDataSourceFactory(context.applicationContext,
                    getUserAgent(), null)
        }

        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(url))

        player?.setMediaSource(mediaSource)
        player?.prepare()
        player?.setRepeatMode(Player.REPEAT_MODE_ALL) // repeat video
        player?.setPlayWhenReady(true)
    }

    /**
     * ExoPlayer is released on every pause and rebuilt in `onResume`, so GIF playback restarts
     * from a new player after each pause.
     */
    override fun onPause() {
        super.onPause()
        this.player?.release()
        this.player = null
        this.videoFrameLayout = null
    }

    /**
     * Replaces the photo in `message.photos` whose id matches and returns its index. It returns -1
     * when the list is null, `photo` is null, or nothing matches. Example: ids [5, 9] and a photo
     * with id 9 replace index 1 and return 1; only the first match is replaced.
     */
    override fun updatePhoto(post: Post?, message: Message?, comment: Comment?, photo: Photo?): Int {
        var foundIndex: Int = -1;
        val photos: VKList<Photo>? = message?.photos
        if (photos != null) {
            val photosSize = photos.size
            for (i in 0 until photosSize) {
                val existing = photos[i]
                if (photo != null && existing.id == photo.id) {
                    foundIndex = i
                    photos[i] = photo
                    break
                }
            }
        }
        return foundIndex
    }

    /**
     * Builds a new ExoPlayer and attaches it to the player view without controls. The message, if
     * any, is then laid out again and its GIF restarted on that player.
     */
    override fun onResume() {
        super.onResume()
        val context = this.context
        if (context != null) {
            val trackSelector = DefaultTrackSelector(context)
            // Buffer durations: at least 3000 ms and at most 5000 ms buffered. Playback starts
            // once 1500 ms is buffered, or 2500 ms after a rebuffer, and time thresholds take
            // priority over size.
            val loadControl = DefaultLoadControl.Builder().setAllocator(DefaultAllocator(true, 16)).setBufferDurationsMs(3000, 5000, 1500, 2500).setPrioritizeTimeOverSizeThresholds(true).build()
            val renderersFactory = DefaultRenderersFactory(context)
            player = SimpleExoPlayer.Builder(context.applicationContext, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build()
        }
        playerView?.setUseController(false);
        playerView?.setPlayer(player);
        // Buffering dims the view to half opacity. Ready shows it fully and hides the cover and
        // progress bar. Ended seeks back to 0. The screen stays on except when idle or ended.
        player?.addListener(object: Player.Listener {

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_BUFFERING) {
                    playerView?.alpha = 0.5f
                } else if (playbackState == Player.STATE_READY) {
                    playerView?.visibility = View.VISIBLE
                    playerView?.alpha = 1.0f
                    videoCover?.visibility = View.GONE
                    gifProgressBar?.visibility = View.GONE
                } else if (playbackState == Player.STATE_ENDED) {
                    playerView?.player?.seekTo(0)
                }
                playerView?.keepScreenOn = !(playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED)
            }
        })

        if (context != null) {
            val color = context.getToolbarColor()
            toolbar.setBackgroundColor(color)
        }
        val message = this.message
        if (message != null) {
            // Views need a live context for sizes and formatting; a detached fragment skips the
            // refill.
            val attachedContext = this.context ?: return;
            val displayMetrics = resources.displayMetrics
            val height: Int = resources.getDimensionPixelSize(R.dimen.desired_bigger_photo_height)
            val maxWidth = displayMetrics.widthPixels + 0
            val margin = attachedContext.resources.getDimensionPixelSize(R.dimen.left_edge_margin) + attachedContext.resources.getDimensionPixelSize(R.dimen.right_edge_margin)
            val discount = margin + DisplayUtils.getStatusBarHeight(attachedContext) + attachedContext.getActionBarSize() + DisplayUtils.getActionBarHeight(attachedContext)
            val screenHeight = displayMetrics.heightPixels - discount

            scope.launch {
                // Same IO job as in `renderMessage`. `await` suspends until it is done before the
                // views are filled.
                async(ioDispatcher) {
                    ApplyMessageJob(message, attachedContext, maxWidth, height).execute()
                }.await()
                val from: VKApiOwner? = message.from
                fillHeaderAndBody(message, from, attachedContext, screenHeight, displayMetrics)
            }
        }

    }

    /**
     * Fills the screen after `onResume`. The header goes through `loadSender`, so an unknown
     * sender is fetched; the body is always full width; and GIF playback restarts through
     * `showGifPreview` on the new player. Unlike `renderMessage`, it calls `setMessage` without a
     * lifecycle check.
     */
    private fun fillHeaderAndBody(
        message: Message,
        from: VKApiOwner?,
        context: Context,
        screenHeight: Int,
        displayMetrics: DisplayMetrics
    ) {
        loadSender(message, message.fromId, from)

        // The click target is the `from` passed in; an owner that `loadSender` fetches later is
        // stored in `message.from` but not in this handler.
        headerLayout.setOnClickListener { view ->
            if (from is User) {
                context.openUserProfile(from)
            } else if (from is Group) {
                context.openGroup(from)
            }
        }
        messageBodyView.horizontalMargin = 0
        messageBodyView.screenHeight = screenHeight
        messageBodyView.layoutWidth = displayMetrics.widthPixels
        messageBodyView.bubbleMode = true
        messageBodyView.showFwdMessages = true
        messageBodyView.playingAudioMessage = playingAudioMessage
        messageBodyView.setTextWidth(messageBodyView.layoutWidth)
        messageBodyView.setMessage(message, false,
                Glide.with(this), null,
            WeakReference(photoClickListener),
            WeakReference(videoClickListener),
            WeakReference(documentListener),
            WeakReference(bodyListener),
            WeakReference(clickListener))
        val layoutBody: ViewGroup.LayoutParams = messageBodyView.layoutParams
        layoutBody.width = ViewGroup.LayoutParams.MATCH_PARENT

        statusView.visibility = View.GONE
        var date = AppUtils.formatDateTime(context, message.date)
        if (message.updateTime > 0) {
            val formatStr = getString(R.string.messages_date_edited)
            date = String.format(formatStr, date, AppUtils.formatDateTime(context, message.updateTime))
        }
        dateView.text = date
        importantView.visibility = if (message.important) View.VISIBLE else View.GONE

        showGifPreview(message)
    }

    /**
     * Hides and detaches the player view, then replays only when the message has exactly one
     * attachment, that is a single GIF, and it has a non-empty source. A null message or a missing
     * player view does nothing.
     */
    fun showGifPreview(message: Message?) {
        if (message != null) {
            if (playerView != null) {
                playerView!!.visibility = View.INVISIBLE
                removePlayerView(playerView ?: return)
                val attachmentsSize = message.attachments.size
                if (attachmentsSize == 1 && message.gifs.size == 1) {
                    val urlStr: String? = message.gifs.firstOrNull()?.video?.src
                    if (!urlStr.isNullOrEmpty()) {
                        playVideo(urlStr)
                    }
                }
            }
        }
    }

    /**
     * Reads the "message", "message_id" and "pinned_message" arguments and installs the toolbar as
     * the action bar with an up button. It then chooses a source: with no message but a non-zero
     * id, it fetches by id; otherwise it uses the given message or the pinned copy.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        val arguments = this.arguments;
        if (arguments != null) {
            if (arguments.containsKey("message")) {
                message = arguments.getParcelable<Message>("message");
            }
            if (arguments.containsKey("message_id")) {
                messageId = arguments.getInt("message_id");
            }
            if (arguments.containsKey("pinned_message")) {
                pinnedMessage = arguments.getParcelable<PinnedMessage>("pinned_message")
            }
        }
        val currentActivity = this.activity
        if (currentActivity is AppCompatActivity) {
            currentActivity.setSupportActionBar(toolbar)
            currentActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            currentActivity.supportActionBar?.setDisplayShowHomeEnabled(true)
            currentActivity.supportActionBar?.setTitle(currentActivity.getString(R.string.messages_message))
        }

        val ctx = this.context
        if (ctx != null) {
            val color = ctx.getToolbarColor()
            toolbar.setBackgroundColor(color)
        }
        val context = this.context

        // The fetch uses the first returned item. An empty reply or a failure falls back to the
        // pinned copy, which renders only if a pinned message was passed.
        if (message == null && messageId != 0 && context != null) {
            MessagesApi.getById(context, messageId,
                object : VKApiCallback<VKApiMessagesResponse> {
                    override fun success(result: VKApiMessagesResponse) {
                        val messages = result.items
                        val message = messages.firstOrNull()
                        if (message != null) {
                            this@MessageFragment.message = message
                            renderMessage(message)
                        } else {
                            this@MessageFragment.fillFromPinnedMessage()
                            this@MessageFragment.message?.let { renderMessage(it) }
                        }
                    }

                    override fun fail(error: VKApiExecutionException) {
                        // The error text is shown as a short toast before the fallback.
                        var message: String? = error.toString()
                        if (message == null) {
                            message = context.resources.getString(R.string.an_error_occurred)
                        }
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        this@MessageFragment.fillFromPinnedMessage()
                        this@MessageFragment.message?.let { renderMessage(it) }
                    }
                })
            // Returning here keeps the synchronous branch below from running while the fetch is
            // pending.
            return
        }

        if (message == null) fillFromPinnedMessage() else renderMessage(message ?: return)
    }

    /**
     * Requests photo details by id only for a message whose likes are not loaded yet and which has
     * at least one photo.
     */
    override fun onCommentsRequested(post: Post?, message: Message?, comment: Comment?, callback: APIManager.ActionCallback?) {
        if (message != null) {
            if (!message.isLoadedLikes) {
                if (message.photos.size > 0) {
                    VKPhotos.getPhotosById(
                        message.photos,
                        object : VKApiCallback<VKApiPhotoArrayResponse> {
                            override fun success(result: VKApiPhotoArrayResponse) {

                            }

                            override fun fail(error: VKApiExecutionException) {}
                        })
                }
            }
        }
    }

    /**
     * Writes `photo` at `index` only when the index is in range and the photo is non-null. Success
     * is reported whenever the list exists, whether or not the write happened; a null message or
     * list calls nothing.
     */
    override fun replacePhoto(post: Post?, message: Message?, comment: Comment?, index: Int, photo: Photo?, callback: APIManager.ActionCallback?) {
        val photos: VKList<Photo>? = message?.photos
        if (photos != null) {
            if (index >= 0 && index < photos.size && photo != null) {
                photos[index] = photo
            }
            callback?.onSuccess()
        }
    }

    /**
     * Returns null for a null message or an index outside 0 until size.
     */
    override fun getPhoto(post: Post?, message: Message?, comment: Comment?, photoIndex: Int): Photo? {
        val photos: VKList<Photo>? = message?.photos;
        var photo: Photo? = null
        if (photos != null) {
            if (photoIndex >= 0 && photoIndex < photos.size) {
                photo = photos[photoIndex]
            }
        }
        return photo
    }

    override fun loadPhotoSize(callback: VKApiCallback<String?>) {

    }

    /**
     * Keeps the menu for later use and adds the copy, forward and spam actions from
     * `message_menu`.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        this.menu = menu;
        inflater.inflate(R.menu.message_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * The player view is created in code rather than from the layout, so it can be moved between
     * body frames. With no context it returns null, and the lateinit views stay unbound.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val context = this.context ?: return null;
        playerView = PlayerView(context)
        val v = inflater.inflate(R.layout.fragment_message, container, false)
        toolbar = v.findViewById<Toolbar>(R.id.toolbar);
        headerLayout = v.findViewById<ConstraintLayout>(R.id.header_layout);
        messageBodyView = v.findViewById<MessageBodyView>(R.id.message);
        avatarView = v.findViewById<ImageView>(R.id.avatar);
        nameView = v.findViewById<TextView>(R.id.name);
        statusView = v.findViewById<ImageView>(R.id.status);
        dateView = v.findViewById<TextView>(R.id.date);
        importantView = v.findViewById<ImageView>(R.id.important);


        return v
    }

    /**
     * Cancelling the scope first stops pending renders from running after destruction. Audio,
     * timer and ExoPlayer are then released, and each of these calls tolerates already-cleared
     * state.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        releaseMediaPlayer()
        timer?.cancel()
        this.player?.release()
        this.player = null
        this.videoFrameLayout = null
    }

    /**
     * Zero when there is no message or no photo list.
     */
    override fun getPhotosSize(post: Post?, message: Message?, comment: Comment?): Int {
        if (message != null) {
            val photos: VKList<Photo>? = message.photos
            if (photos != null) {
                return photos.size
            }
        }
        return 0
    }

    /**
     * The current ExoPlayer, which is null whenever the fragment is not resumed.
     */
    fun getPlayer(): ExoPlayer? {
        return player
    }

    /**
     * Home navigates up through the support action bar or finishes a plain activity. Copy puts the
     * message text on the clipboard labelled with `messages_message`. Forward queues the message
     * and opens a conversation picker. Spam asks for confirmation first. Every handled item
     * returns true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val currentActivity = activity
                if (currentActivity is AppCompatActivity)
                    currentActivity.onSupportNavigateUp()
                else {
                    activity?.finish();
                }

                return true
            }
            R.id.action_copy -> {
                val message = this.message
                if (message != null) {
                    val context = this.context
                    if (context != null) {
                        val text = message.text
                        if (text != null) {
                            text.copyToClipboard(context, getString(R.string.messages_message))
                        }
                        Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
                    }
                }
                return true
            }
            R.id.action_forward -> {
                val message = this.message
                if (message != null) {
                    var contained = false
                    // The message is added to the shared pending list only if no Message with the
                    // same id is already there, so repeated taps queue it once; non-Message
                    // entries never match.
                    PendingList.pending.forEach { any ->
                        if((any as? Message)?.id == message.id) {
                            contained = true
                        }
                    }
                    if(!contained) {
                        PendingList.pending.add(message)
                    }
                    val context = this.context
                    if (context != null) {
                        context.openForwardConversationPicker()
                    }
                }
                return true
            }
            R.id.action_spam -> {
                val message = this.message
                if (message != null) {
                    confirmMarkAsSpam(message)
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }



    companion object {


    }

    /**
     * Counts the report as done only when the first returned id equals the message id. An empty id
     * list or a different id shows the generic error toast instead. Toasts need the fragment's
     * context, so nothing shows once it is detached.
     */
    class SpamReportCallback(private val message: Message, private val messageFragmentWr: MessageFragment) : VKApiCallback<VKApiIdsResponse> {

        override fun success(result: VKApiIdsResponse) {
            var messageFragment = messageFragmentWr

            if (result.successIds.size <= 0 || message.id != result.successIds.firstOrNull()) {
                messageFragment?.context?.let { context ->
                    Toast.makeText(context, R.string.an_error_occurred, Toast.LENGTH_SHORT)
                            .show()
                }
                return
            }

            messageFragment?.context?.let { context ->
                Toast.makeText(context, R.string.message_successfully_spam, Toast.LENGTH_SHORT)
                        .show()
            }
        }

        override fun fail(error: VKApiExecutionException) {
            var messageFragment = messageFragmentWr

            // The failure toast shows the error's string form.
            messageFragment?.context?.let { context ->
                Toast.makeText(context, error.toString() ?: context.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT)
                        .show()
            }
        }

    }

    /**
     * Merges server photo details into `message.photos` by id. For each returned photo, the first
     * local photo with the same id takes its access key, tags, counters and flags. Unmatched
     * photos are ignored, and the local list keeps its order and size. After the merge it reports
     * success; failures are only logged.
     */
    class PhotoLoadCallback(private val message: Message, private val callback: APIManager.ActionCallback?) : VKApiCallback<VKApiPhotoArrayResponse> {

        override fun success(result: VKApiPhotoArrayResponse) {
            val updatedPhotos = result
            val currentPhotos = message.photos

            for (up in updatedPhotos) {
                for (cp in currentPhotos) {
                    if (cp.id == up.id) {
                        cp.access_key = up.access_key
                        cp.tags = up.tags
                        cp.comments = up.comments
                        cp.likes = up.likes
                        cp.user_likes = up.user_likes
                        cp.reposts = up.reposts
                        cp.user_reposted = up.user_reposted
                        cp.can_comment = up.can_comment
                        cp.fields = up.fields
                        break
                    }
                }
            }
            callback?.onSuccess()
        }

        override fun fail(error: VKApiExecutionException) {
            Log.e("MessageFragment", error.message ?: error.toString())
        }

    }

    /**
     * Opens a user or group screen for a mention id. It builds a User from the id and the
     * `profile_name` and `profile_last_name` strings, or a Group from the id and `group_name`, and
     * passes it under the shown extra key. Post and comment events do nothing.
     */
    class ProfileClickListener : ExpandableTextView.ExpandableTextListener {
        override fun onUserClick(v: View, id: Int) {
            val user = User(id, v.context.getString(R.string.profile_name), v.context.getString(R.string.profile_last_name))
            v.context?.startActivityWithParcelables(
                UserActivity::class.java, mapOf("com.alsarex.kontakt.adapter.user" to user))
        }

        override fun onGroupClick(v: View, id: Int) {
            val group = Group(id, v.context.getString(R.string.group_name))
            v.context?.startActivityWithParcelables(
                GroupActivity::class.java, mapOf("com.alsarex.kontakt.adapter.FeedPostAdapter.group" to group))
        }

        override fun onPostClick(v: View, post: Post) {
        }

        override fun onCommentClick(v: View, comment: Comment) {
        }

        override fun onPostAction(v: View, post: Post) {
        }
    }

    /**
     * Wraps `addMessageView` so it can run on the IO dispatcher; the two ints are passed through
     * in the order given.
     */
    private class ApplyMessageJob(private val msg: Message, private val cont: Context, private val msgCount: Int, private val freeSpaceH: Int) {
        fun execute() {
            msg.addMessageView(cont, msgCount, freeSpaceH)
        }
    }

    /**
     * Makes the same `addMessageView` call as `ApplyMessageJob`.
     */
    private class ResumeMessageJob(private val msg: Message, private val cont: Context, private val msgCount: Int, private val freeSpaceH: Int) {
        fun execute() {
            msg.addMessageView(cont, msgCount, freeSpaceH)
        }
    }

}
