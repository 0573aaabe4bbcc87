/*
 * Shows one user's profile: a collapsing header with the top view, stories and profile photos,
 * above a paged wall feed, and an options menu of actions on that user. The viewed user and its
 * photo list live in the activity-scoped UserPhotosViewModel. setupProfile takes the user from the
 * arguments, or else the signed-in user, builds a ProfileFeedAdapter once and calls refresh.
 * requestPage then either sends one combined profile request (no key) or loads only another wall
 * page, and each reply is spread over the adapter, StoryCache, the view model and the top view.
 * EventBus events for online status, stories and avatar uploads arrive only between onResume and
 * onPause, and picked avatars are handed to a bound UploadAvatarService.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.MainActivity
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.BlackListActivity
import com.alsarex.kontakt.activity.DetailedInfoActivity
import com.alsarex.kontakt.activity.DocsActivity
import com.alsarex.kontakt.activity.FavouritesActivity
import com.alsarex.kontakt.activity.FriendsMutualActivity
import com.alsarex.kontakt.activity.ProfileEditActivity
import com.alsarex.kontakt.activity.SearchWallActivity
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.activity.UserAppsActivity
import com.alsarex.kontakt.activity.WatchingUserActivity
import com.alsarex.kontakt.adapter.HeadingFeedPostAdapter
import com.alsarex.kontakt.adapter.PhotosAdapter
import app.adapter.ProfileFeedAdapter
import com.alsarex.kontakt.adapter.StoryAdapter
import api.APIManager
import app.data.AdManager
import app.data.ProfileCache
import app.data.StoryCache
import dialogs.DialogHelper
import progress.LoadingDialog
import com.alsarex.kontakt.dialogs.MenuItem as DialogMenuItem
import app.dialogs.PurchaseDialogs
import com.alsarex.kontakt.dialogs.RecyclerBottomSheetDialog
import app.settings.BaseRecyclerFragment
import com.alsarex.kontakt.events.LPUserOfflineEvent
import com.alsarex.kontakt.events.LPUserOnlineEvent
import com.alsarex.kontakt.events.OwnerPhotoUploadedEvent
import com.alsarex.kontakt.events.StoriesUpdatedEvent
import app.kontakt.extensions.copyToClipboard
import app.kontakt.extensions.getToolbarColor
import app.kontakt.extensions.applyDefaultIndent
import app.kontakt.extensions.openChat
import app.kontakt.extensions.openSettings
import app.kontakt.extensions.openUrl
import app.kontakt.extensions.openUserObjects
import app.kontakt.extensions.openVideoViewer
import app.kontakt.extensions.showAttachmentFragment
import app.kontakt.extensions.showStory
import app.kontakt.extensions.showStoryMenu
import app.kontakt.extensions.startFragmentActivity
import app.kontakt.extensions.startNewPostActivity
import app.kontakt.extensions.startActivityWithInts
import app.kontakt.extensions.startActivityWithParcelables
import app.kontakt.extensions.startFragmentActivityWithStrings
import fragment.viewmodel.UserPhotosViewModel
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.Video
import billing.FeatureFlags
import app.stickers.menu.StickerMenuItem
import app.activity.RewardAdHost
import com.alsarex.kontakt.services.UploadAvatarService
import ui.callback.AttachmentListener
import ui.callback.ClickListener
import ui.callback.EndlessScrollListener
import ui.callback.ApiCallbackListener
import ui.callback.ErrorSuccessCallback
import ui.callback.RefreshListener
import ui.callback.VideoListener
import com.alsarex.kontakt.ui.view.UserSegmentedView
import com.alsarex.kontakt.ui.view.UserTopView
import com.alsarex.kontakt.ui.view.UserWallTabView
import app.util.PrefsHelper
import com.alsarex.kontakt.utils.KList
import com.alsarex.kontakt.utils.StoryUploadHandler
import app.vk.api.FriendsApi
import app.vk.api.NewsfeedApi
import app.vk.api.VKFave
import app.vk.api.VKPhotos
import app.vk.api.VKUsers
import app.vk.api.VkAccountApi
import app.vk.api.WallApi
import com.alsarex.kontakt.vk.api.model.KontactProfilePhotosResponse
import com.alsarex.kontakt.vk.api.model.KontactProfileStoriesResponse
import com.alsarex.kontakt.vk.api.model.KontactUserProfileResponse
import com.alsarex.kontakt.vk.api.model.VKApiGetNewsfeedResponse
import com.alsarex.kontakt.vk.api.model.VKApiListPhotosResponse
import com.alsarex.kontakt.vk.api.model.stories.KontactFriendsStatusResponse
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference

/**
 * The fragment is itself the listener for the top view, the segmented view, the wall tabs and the
 * bottom sheet, so those views call straight back into it. The adapter and the top view hold it
 * only through the WeakReference objects set in setupProfile.
 */
class UserFragment : BaseRecyclerFragment<Post>(), UserTopView.UserTopViewListener,
        UserSegmentedView.Listener, UserWallTabView.UserWallTabListener, RefreshListener,
        ClickListener, RecyclerBottomSheetDialog.ItemSelectedListener {

    /**
     * These views are looked up in onCreateView. Being lateinit, they must not be touched before
     * that call, and each rebuilt view replaces them.
     */
    internal lateinit var mToolbar: Toolbar
    internal lateinit var userTopView: UserTopView
    private lateinit var mAppBarLayout: AppBarLayout
    internal lateinit var mCollapsingToolbarLayout: CollapsingToolbarLayout
    /**
     * The view model is shared with the host activity, so its user and photos outlive this view.
     * photos.value is dereferenced with !! throughout, so the view model must always hold a
     * non-null list.
     */
    private val profileViewModel: UserPhotosViewModel by activityViewModels()
    /**
     * This wall filter is sent with every wall request. The tab handlers set it to "", "owner",
     * "others" or "postponed" through changeFilter, and it is saved across recreation under
     * TAB_NAME_KEY.
     */
    private var filter = ""
    /**
     * The menu items are kept from onCreateOptionsMenu so that updateMenuVisibility can toggle
     * each add/remove pair. They stay null on one's own profile, where the other menu is inflated,
     * and every use is null-checked.
     */
    private var addBlacklistItem: MenuItem? = null
    private var removeBlacklistItem: MenuItem? = null
    private var addFaveItem: MenuItem? = null
    private var removeFaveItem: MenuItem? = null
    private var newsEnableItem: MenuItem? = null
    private var newsDisableItem: MenuItem? = null
    private var appsItem: MenuItem? = null
    /**
     * One dialog is shared by several actions. Each new action overwrites the reference, and
     * StatusChangeCallback dismisses whatever is stored here at that moment.
     */
    internal var progressDialog: LoadingDialog? = null
    /**
     * isFragmentVisible is only saved and restored here. isActivity can only go from false to
     * true, and isBackEnabled starts true and can only be switched off, by the arguments or by
     * saved state.
     */
    private var isFragmentVisible: Boolean = false
    private var isActivity: Boolean = false
    private var isBackEnabled: Boolean = true
    /**
     * avatarService is set by avatarServiceConnection. isAvatarServiceBound holds the result of
     * bindService, so binding happens once and onDestroy unbinds only what was bound.
     */
    private var avatarService: UploadAvatarService? = null
    private var isAvatarServiceBound: Boolean = false
    /**
     * Paging state for the profile photos. loadedPhotosCount is the offset of the next photos
     * request. noMorePhotos stops further requests after an empty page or a failure.
     * totalPhotosCount is the server count, used as the size handed to the photo viewer.
     * isLoadingPhotos blocks overlapping requests. Only the last three are saved in
     * onSaveInstanceState.
     */
    private var isLoadingPhotos: Boolean = false
    private var noMorePhotos: Boolean = false
    private var loadedPhotosCount: Int = 0
    private var totalPhotosCount: Int = 0
    /**
     * The paginator is created once and reattached to each new RecyclerView in setupProfile. Its
     * onLoadMore calls the base class's load(true).
     */
    private var wallPaginator: EndlessScrollListener? = null
    /**
     * This flag is set when a rewarded ad completes and is consumed when the purchase dialog
     * closes, so the apps screen opens only after both have happened.
     */
    private var pendingOpenApps: Boolean = false

    /**
     * A tap opens the story viewer in the child fragment manager, passing the whole list of story
     * groups. A long press opens the story menu, and the feed is refreshed only when that menu
     * reports success.
     */
    private val storyListener = object : StoryAdapter.StoryClickListener {

        override fun onStoryClick(view: View, story: Story, stories: KList<KList<Story>>) {
            childFragmentManager.showStory(story, stories)
        }

        // The long press is ignored once the fragment has no activity, because the menu needs one
        // to anchor to.
        override fun onStoryLongClick(view: View, story: Story, stories: KList<KList<Story>>) {
            val activity = activity ?: return
            activity.showStoryMenu(view, story, object : ErrorSuccessCallback<Int>() {
                override fun onSuccess(result: Int) {
                refresh()
            }
            })
        }
    }

    /**
     * This listener shows the user's full name as the toolbar title only while the app bar is
     * fully collapsed, and clears the title otherwise. isShow and scrollRange are kept on the
     * listener object between callbacks.
     */
    private val appBarOffsetListener = object : AppBarLayout.OnOffsetChangedListener {
        var isShow = false
        var scrollRange = -1

        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            // totalScrollRange is read once, on the first offset callback, and then cached. The
            // value -1 marks it as not read yet.
            if (scrollRange == -1) {
                scrollRange = appBarLayout.totalScrollRange
            }
            // verticalOffset runs from 0 when expanded down to -scrollRange when collapsed, so the
            // sum is zero only at full collapse. For example, with a range of 400 an offset of
            // -400 gives 0 and the name is shown, while an offset of -150 gives 250 and the title
            // is cleared.
            isShow = scrollRange + verticalOffset == 0
            (activity as? AppCompatActivity)?.supportActionBar?.title =
                    if (isShow) profileViewModel.user.value?.fullName() else null
        }
    }

    /**
     * Opens the attachment viewer for a photo inside a post or a comment. parentPosition and
     * childPosition locate the photo, and the viewer is shown in the child fragment manager.
     */
    private val photoClickListener = object : PhotosAdapter.OnPhotoClickListener {
        override fun onClick(view: View, post: Post?, message: Message?, comment: Comment?, parentPosition: Int, childPosition: Int, imageUrl: String?) {
            showAttachmentFragment(parentPosition, childPosition, imageUrl, post, comment = comment,
                    fragmentManager = childFragmentManager)
        }
    }

    /**
     * Video and document taps are forwarded to the viewer and to the document menu. These objects
     * are fields so that the adapter's weak references to them stay reachable for as long as the
     * fragment lives.
     */
    private val videoListener = object : VideoListener {
        override fun onVideoClick(view: View, video: Video) {
            this@UserFragment.openVideoViewer(video)
        }
    }

    private val documentListener = object : AttachmentListener {
        override fun onDocClick(view: View, doc: Doc) {
            showDocMenu(view, doc)
        }
    }

    /**
     * The handler is supplied from outside through setStoryUploadHandler. While it is null, the
     * upload button does nothing.
     */
    private var storyUploadHandler: StoryUploadHandler? = null

    /**
     * pickAndUpload's completion is moved onto the UI thread before the feed is refreshed and the
     * new story is opened, because both touch views and fragment transactions. With no activity,
     * the completion is dropped.
     */
    private val uploadStoryClickListener = View.OnClickListener {
        storyUploadHandler?.pickAndUpload { uploadedStory, allStories ->
            activity?.runOnUiThread {
                refresh()
                parentFragmentManager.showStory(uploadedStory, allStories)
            }
        }
    }

    /**
     * Stores the service once its binder arrives and sets classForPending on it. The binder is
     * cast to UploadAvatarServiceBinder, so the connection expects that service. On disconnect the
     * reference is cleared, and later avatar calls become no-ops.
     */
    private val avatarServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName,
                                        service: IBinder) {
            avatarService = (service as UploadAvatarService.UploadAvatarServiceBinder).service
            avatarService?.classForPending = UserActivity::class.java
        }

        override fun onServiceDisconnected(className: ComponentName) {
            avatarService = null
        }
    }

    /**
     * Shows a loading dialog and sends the friend request through a callback built around this
     * fragment. It returns false, so the popup menu does not treat the click as consumed.
     */
    private fun onFriendMenuAddClick(user: User): Boolean {
        progressDialog = LoadingDialog(activity).apply {
            show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
        }
        FriendsApi.addFriend(user.id, callback = ProgressDismissCallbackO(this))
        return false
    }

    /**
     * A repeat of the current filter is ignored. Otherwise the new filter is pushed to the
     * adapter, and the loaded posts are dropped so that results from the old and new filters never
     * mix. The feed then reloads from its first page.
     */
    private fun changeFilter(value: String) {
        if (filter == value) {
            return
        }
        filter = value
        val profileAdapter = adapter as? ProfileFeedAdapter
        profileAdapter?.wallFilter = filter
        profileAdapter?.items?.clear()
        refresh()
    }

    /**
     * Applies an offline event in two places. First it updates the shared ProfileCache entry, if
     * that user is cached. Then, only when the event concerns the viewed user, it updates the view
     * model user, pushes it to the adapter and rebinds the top view. It runs on the UI thread,
     * posted there by onLPUserOffline.
     */
    private fun onUserOffline(userId: Int, lastSeen: Long, platform: Int, event: LPUserOfflineEvent) {
        ProfileCache.users[userId]?.online = false
        ProfileCache.users[userId]?.online_mobile = false
        ProfileCache.users[userId]?.last_seen = lastSeen
        ProfileCache.users[userId]?.platform = platform
        val user = profileViewModel.user.value
        // The match uses event.update.userId rather than the userId parameter, and the time and
        // platform are read from the event again. Both sources hold the same values that
        // onLPUserOffline extracted.
        if (user != null && user.id == event.update.userId) {
            user.online = false
            user.last_seen = event.update.timeStamp
            user.platform = event.update.flag % 256
            user.online_mobile = false
            (adapter as ProfileFeedAdapter).user = user
            updateTopView(user)
        }
    }

    /**
     * The same two-step update for online events. online_mobile in the cache entry is derived from
     * the platform range, just as it is for the viewed user below.
     */
    private fun onUserOnline(userId: Int, lastSeen: Long, platform: Int, event: LPUserOnlineEvent) {
        ProfileCache.users[userId]?.online = true
        ProfileCache.users[userId]?.online_mobile = platform in 1..6
        ProfileCache.users[userId]?.last_seen = lastSeen
        ProfileCache.users[userId]?.platform = platform
        val user = profileViewModel.user.value
        if (user != null && user.id == event.update.userId) {
            user.online = true
            user.last_seen = event.update.timeStamp
            user.platform = event.update.flag % 256
            // platforms 1..6 are mobile clients
            user.online_mobile = user.platform in 1..6
            (adapter as ProfileFeedAdapter).user = user
            updateTopView(user)
        }
    }

    /**
     * Called by StatusChangeCallback once the server has accepted the new status. It updates the
     * local user and redraws instead of refetching.
     */
    private fun setStatus(status: String) {
        profileViewModel.user.value?.status = status
        refreshProfileUi()
    }

    /**
     * Refetches the viewed user with USER_FIELDS and redraws; with no user set it does nothing. It
     * runs after blacklist changes and avatar uploads, so flags such as blacklisted_by_me come
     * back from the server.
     */
    internal fun reloadUserProfile() {
        val userId = profileViewModel.user.value?.id ?: return
        VKUsers.getByIdAsync(userId, USER_FIELDS, object : VKApiCallback<User> {
            override fun success(user: User) {
                if (user == null) {
                    refreshProfileUi()
                    return
                }
                profileViewModel.setUser(user)
                // The user argument is replaced so that a recreated fragment, which reads USER_KEY
                // in setupProfile, starts from this fresh copy rather than the one it was opened
                // with.
                arguments?.let { args ->
                    if (args.containsKey(USER_KEY)) {
                        args.remove(USER_KEY)
                    }
                    args.putParcelable(USER_KEY, profileViewModel.user.value)
                }
                val loadedUser = profileViewModel.user.value
                if (loadedUser == null) {
                    refreshProfileUi()
                    return
                }
                // When friend_status is 2, the friend ids are fetched first. Their result is not
                // read here, and the UI is refreshed whether that call succeeds or fails.
                if (loadedUser.friend_status == 2) {
                    FriendsApi.getFriendIds(loadedUser.id, object : VKApiCallback<Any?> {
                        override fun success(result: Any?) {
                            refreshProfileUi()
                        }

                        override fun fail(error: VKApiExecutionException) {
                            refreshProfileUi()
                        }
                    })
                } else {
                    refreshProfileUi()
                }
            }

            // A failed reload still redraws with the current user. The toast is skipped once the
            // fragment has no context.
            override fun fail(error: VKApiExecutionException) {
                val context = context ?: return
                Toast.makeText(context, error.toString(), Toast.LENGTH_SHORT).show()
                refreshProfileUi()
            }
        })
    }

    /**
     * Recomputes the photo layout of every post already in the adapter for the current screen
     * width; it is called from onStart. The width is the display width minus both edge margins, so
     * a 1080 px display with 24 px margins lays posts out for 1032 px.
     */
    private fun resizeCollage() {
        val desiredPhotoHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
        val metrics = resources.displayMetrics
        val leftEdgeMargin = resources.getDimensionPixelSize(R.dimen.left_edge_margin)
        val rightEdgeMargin = resources.getDimensionPixelSize(R.dimen.right_edge_margin)
        val width = metrics.widthPixels - (leftEdgeMargin + rightEdgeMargin)

        // The list is copied on Main, layout runs on IO over that copy, and the notify step runs
        // back on Main.
        CoroutineScope(Dispatchers.Main).launch {
            val profileAdapter = adapter as? ProfileFeedAdapter
            if (profileAdapter != null) {
                // The copy means that posts added to the adapter while the layout runs on IO are
                // not iterated by this pass.
                val snapshot = profileAdapter.items.toList()
                withContext(Dispatchers.IO) {
                    snapshot.forEach { model ->
                        if (model is Post) {
                            model.applyDefaultIndent(width, desiredPhotoHeight)
                        }
                    }
                }
                profileAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Skipped once the fragment is detached. It requires photos.value to be non-null.
     */
    private fun updateTopView(user: User?) {
        if (context != null) {
            userTopView.bind(user, profileViewModel.photos.value!!, Glide.with(this))
        }
    }

    /**
     * Called at the end of every requestPage, before the reply arrives. The header falls back to
     * the signed-in user when no user is set. The "write on wall" title is set only for someone
     * else's profile, and a missing viewed user compares as id 0.
     */
    private fun updateHeaderAdapter() {
        val currentUser = APIManager.getCurrentUser()
        val profileAdapter = adapter as? ProfileFeedAdapter ?: return
        profileAdapter.user = profileViewModel.user.value ?: currentUser
        val isOwnProfile = currentUser != null && (profileViewModel.user.value?.id ?: 0) == currentUser.id
        if (!isOwnProfile) {
            profileAdapter.title = context?.resources?.getString(R.string.wall_write)
        }
        // The post box is shown on one's own page, or on another page when can_post is true.
        if (profileViewModel.user.value?.isMe() == true) {
            profileAdapter.showWhatsUp = true
        } else {
            profileAdapter.showWhatsUp = profileViewModel.user.value?.can_post == true
        }
        // After the full rebind, position 0 is also marked as changed.
        profileAdapter.notifyDataSetChanged()
        if (profileAdapter.itemCount > 0) {
            profileAdapter.notifyItemChanged(0)
        }
    }

    /**
     * Opens a chooser for any image content. The pick comes back in onActivityResult under
     * REQUEST_CODE_CHOOSE_FILES, and the result is read from the fragment rather than the
     * activity.
     */
    private fun pickAvatarImage() {
        val photoPickerIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
        }
        val title = context?.getString(R.string.choose_an_app) ?: ""
        val chooserIntent = Intent.createChooser(photoPickerIntent, title)
        startActivityForResult(chooserIntent, REQUEST_CODE_CHOOSE_FILES)
    }

    /**
     * Shows exactly one item of each add/remove pair to match the user's flags. It does nothing on
     * one's own profile or with no user loaded. Every item is null-checked because the menu may
     * not exist yet when a reply triggers this.
     */
    private fun updateMenuVisibility() {
        val user = profileViewModel.user.value
        if (user == null || user.isMe()) {
            return
        }
        if (user.blacklisted_by_me) {
            addBlacklistItem?.isVisible = false
            removeBlacklistItem?.isVisible = true
        } else {
            addBlacklistItem?.isVisible = true
            removeBlacklistItem?.isVisible = false
        }
        if (user.is_favorite) {
            addFaveItem?.isVisible = false
            removeFaveItem?.isVisible = true
        } else {
            addFaveItem?.isVisible = true
            removeFaveItem?.isVisible = false
        }

        // For the news items: a user hidden from the feed shows only "enable". Otherwise, when
        // friend_status is neither 1 nor 3, both items are hidden. With 1 or 3, only "disable" is
        // shown.
        if (user.is_hidden_from_feed) {
            newsEnableItem?.isVisible = true
            newsDisableItem?.isVisible = false
        } else if (user.friend_status != 1 && user.friend_status != 3) {
            newsEnableItem?.isVisible = false
            newsDisableItem?.isVisible = false
        } else {
            newsEnableItem?.isVisible = false
            newsDisableItem?.isVisible = true
        }
    }

    /**
     * Pushes the view model user into the adapter, toolbar and menu. It works like
     * refreshProfileUi but does not rebind the top view. The adapter must be a ProfileFeedAdapter
     * or the casts throw. statusEditable is true only when the viewed id equals the signed-in id.
     */
    private fun updateProfileViews() {
        val headingAdapter: HeadingFeedPostAdapter = adapter as ProfileFeedAdapter
        headingAdapter.showWhatsUp = profileViewModel.user.value?.isMe() == true
                || profileViewModel.user.value?.can_post == true
        (adapter as ProfileFeedAdapter).user = profileViewModel.user.value
        (adapter as ProfileFeedAdapter).statusEditable = profileViewModel.user.value?.id == APIManager.getUserId()
        adapter?.notifyDataSetChanged()
        if (activity is AppCompatActivity) {
            val appCompatActivity = activity as AppCompatActivity
            // The toolbar is installed as the support action bar before its home button and title
            // are set, so those calls act on this fragment's toolbar.
            appCompatActivity.setSupportActionBar(mToolbar)
            if (isBackEnabled) {
                appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                appCompatActivity.supportActionBar?.setHomeButtonEnabled(true)
            } else {
                appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
                appCompatActivity.supportActionBar?.setHomeButtonEnabled(false)
            }
            appCompatActivity.supportActionBar?.title = profileViewModel.user.value?.fullName()
        }
        updateMenuVisibility()
    }

    /**
     * Computes the photo layout of each new post on IO, then on Main adds the posts to the
     * adapter. Existing items are cleared first when the base class's query is null. The callback
     * gets the next offset as a string, offset + 20 to match the page size: offset 40 yields "60",
     * and an empty page yields null. The callback is held weakly, so if it has been collected the
     * result is dropped.
     */
    private fun appendWallPosts(width: Int, desiredPhotoHeight: Int, offset: Int, items: VKList<Post>, weakCallback: WeakReference<VKApiCallback<in String>?>) {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                items.forEach { post ->
                    post.applyDefaultIndent(width, desiredPhotoHeight)
                }
            }

            (adapter as? ProfileFeedAdapter)?.let { profileAdapter ->
                if (query == null) {
                    profileAdapter.clearItems()
                }
                profileAdapter.items.addAll(items)
            }
            val newOffset = (offset + 20).toString()
            (weakCallback.get() as VKApiCallback<in String?>?)?.success(if (items.isNotEmpty()) newOffset else null)
        }
    }

    /**
     * Full redraw from the view model: adapter flags, user, statusEditable, top view, toolbar and
     * menu. Safe casts are used here, so a different adapter type is simply left alone, while the
     * top view and toolbar are still updated.
     */
    private fun refreshProfileUi() {
        (adapter as? ProfileFeedAdapter)?.showWhatsUp = profileViewModel.user.value?.isMe() == true
                || profileViewModel.user.value?.can_post == true
        (adapter as? ProfileFeedAdapter)?.user = profileViewModel.user.value
        (adapter as? ProfileFeedAdapter)?.statusEditable = profileViewModel.user.value?.id == APIManager.getUserId()
        adapter?.notifyDataSetChanged()
        updateTopView(profileViewModel.user.value)
        if (activity is AppCompatActivity) {
            val appCompatActivity = activity as AppCompatActivity
            appCompatActivity.setSupportActionBar(mToolbar)
            if (isBackEnabled) {
                appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                appCompatActivity.supportActionBar?.setHomeButtonEnabled(true)
            } else {
                appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
                appCompatActivity.supportActionBar?.setHomeButtonEnabled(false)
            }
            appCompatActivity.supportActionBar?.title = profileViewModel.user.value?.fullName()
        }
        updateMenuVisibility()
    }

    /**
     * Reports a generic failure to the pager callback, with code -5 and this method's tag, in
     * cases where no server error exists: a missing adapter, a missing wall list, or a failed
     * fallback.
     */
    private fun notifyLoadError(callback: VKApiCallback<in String>?) {
        callback?.fail(
                VKApiExecutionException(-5, "UserFragment.willRefresh", false,
                        "Произошла ошибка", Bundle.EMPTY)
        )
    }

    /**
     * Asks for confirmation, then deletes the photo from the signed-in user's photos, not the
     * viewed user's. The feed is refreshed after both success and failure. A failure also shows
     * the server message or a generic one. context is captured before the dialog opens, and the
     * callbacks use that captured value.
     */
    private fun confirmDeletePhoto(photo: Photo) {
        val title = getString(R.string.photo_delete)
        val msg = getString(R.string.photo_are_you_sure_delete)
        val context = context
        val ok = getString(R.string.ok)
        val cancel = getString(R.string.cancel)
        DialogHelper.showTwoButtonDialog(context, title, msg, ok, cancel, { dialog, _ ->
            dialog.dismiss()
            VKPhotos.deletePhoto(APIManager.getUserId(), photo.id, object : VKApiCallback<Boolean> {
                override fun success(result: Boolean) {
                    refresh()
                }

                override fun fail(error: VKApiExecutionException) {
                    context?.let {
                        Toast.makeText(it, error.message ?: it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                    }
                    refresh()
                }
            })
        }, { dialog, _ ->
            dialog.dismiss()
        })
    }

    /**
     * A null photo block leaves all photo state untouched. A non-empty page replaces the view
     * model photos and moves the loadPhotoSize offset to the page size. An empty page stops
     * further photo loading. totalPhotosCount is taken from the response in both cases, so 15
     * items with a count of 40 give offset 15 and total 40.
     */
    private fun handlePhotosResponse(response: KontactProfilePhotosResponse?) {
        if (response == null) {
            return
        }
        val items = response.items
        if (items.size > 0) {
            profileViewModel.setPhotos(items)
            loadedPhotosCount = items.size
        } else {
            noMorePhotos = true
        }
        totalPhotosCount = response.count
    }

    /**
     * Stores only the first story group of the reply in StoryCache but gives the adapter all of
     * them. With no stories, the cached entry for the viewed user is removed; that is the
     * signed-in user when none is set.
     */
    private fun handleStoriesResponse(stories: KontactProfileStoriesResponse?, profileAdapter: ProfileFeedAdapter) {
        if (stories != null && stories.items.isNotEmpty()) {
            StoryCache.updateUserStories(stories.items.first())
            profileAdapter.updateStories(stories.items)
        } else {
            StoryCache.removeUserStories(profileViewModel.user.value?.id ?: APIManager.getUserId())
        }

        // The footer is shown only on one's own profile with no stories. A null reply and an empty
        // item list both count as no stories.
        val showAllLoadedFooter = (profileViewModel.user.value?.id ?: 0) == APIManager.getUserId() &&
                (stories?.items?.isEmpty() ?: true)
        profileAdapter.showAllLoadedFooter = showAllLoadedFooter
        profileAdapter.notifyDataSetChanged()
    }

    /**
     * Spreads one combined profile reply over the screen. loading is cleared first, even when
     * there is no ProfileFeedAdapter, in which case the pager gets an error and nothing else runs.
     * The wall goes through appendWallResponse, which finishes later in a coroutine. Stories, user
     * and photos are applied right away, and the top view is bound last so it sees the new user
     * and photos together.
     */
    private fun handleProfileResponse(response: KontactUserProfileResponse, offset: Int, callback: VKApiCallback<in String>?) {
        val profileAdapter = adapter as? ProfileFeedAdapter
        profileAdapter?.loading = false
        if (profileAdapter == null) {
            notifyLoadError(callback)
            return
        }
        val wallResponse = response.wall
        val user = response.user
        val friendsStatus = response.friends_status
        val photos = response.photos
        val stories = response.stories

        if (user != null) {
            profileAdapter.statusEditable = user.id == APIManager.getUserId()
        }

        appendWallResponse(wallResponse?.items, offset, callback)
        handleStoriesResponse(stories, profileAdapter)
        applyProfileUser(user, friendsStatus)
        handlePhotosResponse(photos)
        updateTopView(profileViewModel.user.value)
    }

    /**
     * Stores the user, rewrites the USER_KEY argument for recreation, and marks an unread friend
     * request when friend_status is 2 and readState is 0. A null user skips all of that but still
     * redraws the profile views from the current state.
     */
    private fun applyProfileUser(user: User?, friendsStatus: KontactFriendsStatusResponse?) {
        if (user != null) {
            profileViewModel.setUser(user)
            arguments?.let { args ->
                if (args.containsKey(USER_KEY)) {
                    args.remove(USER_KEY)
                }
                args.putParcelable(USER_KEY, user)
            }
            if (user.friend_status == 2 && friendsStatus != null && friendsStatus.readState != -1
                    && friendsStatus.readState == 0) {
                // The flag is set on the view model's copy after setUser, and onSubscribeClick
                // later reads it to choose which popup to show.
                profileViewModel.user.value?.isUnreadFriendRequest = true
            }
        }
        updateProfileViews()
    }

    /**
     * A null item list is reported to the pager as a load error. Without an activity nothing is
     * appended and the callback is not called, because the layout sizes come from resources.
     */
    private fun appendWallResponse(items: VKList<Post>?, offset: Int, callback: VKApiCallback<in String>?) {
        if (items == null) {
            notifyLoadError(callback)
            return
        }
        if (activity != null) {
            val desiredPhotoHeight = resources.getDimensionPixelSize(R.dimen.desired_photo_height)
            val metrics = resources.displayMetrics
            val leftEdgeMargin = resources.getDimensionPixelSize(R.dimen.left_edge_margin)
            val rightEdgeMargin = resources.getDimensionPixelSize(R.dimen.right_edge_margin)
            val width = metrics.widthPixels - (leftEdgeMargin + rightEdgeMargin)

            appendWallPosts(width, desiredPhotoHeight, offset, items, WeakReference(callback))
        }
    }

    /**
     * Runs from onViewCreated and again each time a hidden fragment is shown, so every step here
     * must tolerate being repeated.
     */
    private fun setupProfile() {
        arguments?.let { arguments ->
            if (!isActivity && arguments.containsKey(IS_ACTIVITY_KEY)) {
                isActivity = arguments.getBoolean(IS_ACTIVITY_KEY, false)
            }
            if (arguments.containsKey(USER_KEY)) {
                profileViewModel.setUser(arguments.getParcelable(USER_KEY))
            }
            if (isBackEnabled && arguments.containsKey(BACK_ENABLED_KEY)) {
                isBackEnabled = arguments.getBoolean(BACK_ENABLED_KEY, true)
            }
        }
        // Without a user argument or an earlier user, the profile shown is the signed-in user's.
        if (profileViewModel.user.value == null) {
            profileViewModel.setUser(APIManager.getCurrentUser())
        }
        refreshLayout.setProgressViewOffset(false, 0, 100)
        // Removing the listener first keeps a single registration when setup runs again on the
        // same AppBarLayout.
        mAppBarLayout.removeOnOffsetChangedListener(appBarOffsetListener)
        mAppBarLayout.addOnOffsetChangedListener(appBarOffsetListener)

        // With retainInstance the adapter survives recreation. Only the first setup creates one
        // and calls refresh; later calls reuse the posts already loaded.
        val hadAdapter = adapter != null
        if (!hadAdapter) {
            adapter = ProfileFeedAdapter(Glide.with(this))
        }

        val profileAdapter = adapter as? ProfileFeedAdapter
        profileAdapter?.gridColumns = AdManager.getAdCount()
        profileAdapter?.showMedia = true
        // Listener references are weak, so the adapter does not keep the fragment or its listener
        // fields alive.
        profileAdapter?.segmentedListener = WeakReference(this)
        profileAdapter?.profileTabListener = WeakReference(this)
        profileAdapter?.profileTabListener = WeakReference(this)
        profileAdapter?.actionListener = WeakReference(photoClickListener)
        profileAdapter?.userListener = WeakReference(videoListener)
        profileAdapter?.photoListener = WeakReference(documentListener)
        profileAdapter?.actionListenerRef = WeakReference(this)
        profileAdapter?.storyListenerRef = WeakReference(storyListener)
        profileAdapter?.viewClickListenerRef = WeakReference(uploadStoryClickListener)

        // A freshly built RecyclerView has no adapter. In that case the adapter is attached, and
        // the paginator, created only once, is pointed at the current layout manager and added as
        // a scroll listener. An already wired RecyclerView is left alone, so the scroll listener
        // is not added twice.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = profileAdapter
            if (wallPaginator == null) {
                wallPaginator = object : EndlessScrollListener(layoutManager as LinearLayoutManager) {
                    override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                        load(true)
                    }
                }
            } else {
                layoutManager?.let { wallPaginator?.layoutManager = it }
            }
            recyclerView.addOnScrollListener(wallPaginator!!)
        }

        val user = profileViewModel.user.value
        profileAdapter?.showWhatsUp = user?.isMe() == true || user?.can_post == true
        // The top view is bound with the view model photos, so photos.value must be non-null here
        // as well.
        userTopView.bind(user, profileViewModel.photos.value!!, Glide.with(this))

        userTopView.listener = WeakReference(this)
        (activity as? AppCompatActivity)?.let { appCompatActivity ->
            appCompatActivity.setSupportActionBar(mToolbar)
            if (isBackEnabled) {
                appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                appCompatActivity.supportActionBar?.setHomeButtonEnabled(true)
            } else {
                appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
                appCompatActivity.supportActionBar?.setHomeButtonEnabled(false)
            }
            appCompatActivity.supportActionBar?.title = user?.fullName()
        }
        updateMenuVisibility()

        if (!hadAdapter) {
            refresh()
        }
    }

    /**
     * Requests 20 wall posts from the given offset with the current filter for the viewed user;
     * with no user, the request is skipped and the pager is not answered. On success the posts go
     * through appendWallResponse. If the adapter is not a ProfileFeedAdapter, onFailure runs
     * instead. A failure is forwarded to the pager and shown as a toast.
     */
    private fun loadWallPosts(offset: Int, callback: VKApiCallback<in String>?, onFailure: () -> Unit) {
        val currentUser = profileViewModel.user.value ?: return
        WallApi.getNewsfeed(currentUser.id, offset, 20, filter, object : VKApiCallback<VKApiGetNewsfeedResponse> {
            override fun success(result: VKApiGetNewsfeedResponse) {
                if (adapter is ProfileFeedAdapter) {
                    appendWallResponse(result.items, offset, callback)
                } else {
                    onFailure()
                }
            }

            override fun fail(error: VKApiExecutionException) {
                callback?.fail(error)
                context?.let {
                    Toast.makeText(it, error.message ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Minimal fallback for when the combined profile request fails. It fetches only the user and
     * applies it, then resets the photo list to crop_photo alone, with a total of 1 even when
     * there is none. It answers the pager with "0". A missing adapter, or any failure, goes to
     * onFailure.
     */
    private fun fetchUserInfo(userId: Int, callback: VKApiCallback<in String>?, onFailure: () -> Unit) {
        VKUsers.getByIdAsync(userId, USER_FIELDS, object : VKApiCallback<User> {
            override fun success(user: User) {
                val profileAdapter = adapter as? ProfileFeedAdapter
                if (user != null && profileAdapter != null) {
                    applyProfileUser(user, null)
                    profileViewModel.photos.value!!.clear()
                    val cropPhoto = user.crop_photo
                    if (cropPhoto != null) {
                        profileViewModel.addPhoto(cropPhoto)
                        loadedPhotosCount = 1
                    } else {
                        noMorePhotos = true
                    }
                    totalPhotosCount = 1
                    updateTopView(profileViewModel.user.value)
                    callback?.success("0")
                } else {
                    onFailure()
                }
            }

            override fun fail(error: VKApiExecutionException) {
                onFailure()
            }
        })
    }

    /**
     * Opens the chat with the viewed user; nothing happens when the fragment has no context.
     */
    override fun onSendMessageClick(view: View) {
        context?.let { context ->
            context.openChat(user = profileViewModel.user.value)
        }
    }

    /**
     * Whenever the fragment becomes visible to the user, the host MainActivity selects tab 1.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            (activity as? MainActivity)?.selectTab(1)
        }
    }

    /**
     * When the viewed user equals the signed-in user, 4 is written under "activity_stack_start".
     * onStart also re-selects tab 1, reapplies the toolbar color and recomputes the post layouts
     * for the current screen width.
     */
    override fun onStart() {
        super.onStart()
        if (profileViewModel.user.value == APIManager.getCurrentUser()) {
            context?.let {
                PrefsHelper.putInt(it, "activity_stack_start", 4)
            }
        }
        setHasOptionsMenu(true)
        (activity as? MainActivity)?.selectTab(1)
        updateToolbarColor()
        resizeCollage()
    }

    /**
     * Saves the flags and photo paging counters that onViewCreated restores. The user itself is
     * kept in the arguments under USER_KEY instead.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(IS_USER_KEY, isFragmentVisible)
        outState.putBoolean(IS_BACK_KEY, isBackEnabled)
        outState.putString(TAB_NAME_KEY, filter)
        outState.putBoolean(IS_ACTIVITY_KEY, isActivity)
        outState.putBoolean(IS_NO_MORE_PROFILE_PHOTOS_KEY, noMorePhotos)
        outState.putInt(NUMBER_LOADED_PHOTOS_KEY, loadedPhotosCount)
        outState.putInt(TOTAL_COUNT_KEY, totalPhotosCount)
    }

    /**
     * Sets or clears the handler used by the story upload button; null disables uploads.
     */
    fun setStoryUploadHandler(handler: StoryUploadHandler?) {
        storyUploadHandler = handler
    }

    /**
     * EventBus registration here is paired with unregistration in onPause, so online, story and
     * avatar events arrive only while the fragment is resumed. The service is bound through the
     * application context, only once, and the flag keeps bindService's result.
     */
    override fun onResume() {
        super.onResume()
        setHasOptionsMenu(true)
        EventBus.getDefault().register(this)
        if (!isAvatarServiceBound) {
            isAvatarServiceBound = activity?.applicationContext?.bindService(Intent(context, UploadAvatarService::class.java), avatarServiceConnection, Context.BIND_AUTO_CREATE) == true
        }
    }

    /**
     * Unbinds only when the bind succeeded, and clears the flag and the service reference before
     * the base class tears down.
     */
    override fun onDestroy() {
        if (isAvatarServiceBound) {
            activity?.applicationContext?.unbindService(avatarServiceConnection)
            isAvatarServiceBound = false
            avatarService = null
        }
        super.onDestroy()
    }

    /**
     * Own profile: opens the profile editor. Otherwise the popup depends on friend_status. Each
     * action shows the shared loading dialog and passes a callback built around this fragment.
     */
    override fun onSubscribeClick(view: View) {
        val user = profileViewModel.user.value ?: return
        if (user.isMe()) {
            context?.startActivityWithParcelables(ProfileEditActivity::class.java, mapOf("com.alsarex.kontakt.adapter.user" to user))
            return
        }
        val friendStatus = user.friend_status
        if (friendStatus != 1 && friendStatus != 3) {
            // Status 2 with an unread request offers two items: item 1 sends addFriend, and item 2
            // calls deleteFriend.
            if (friendStatus == 2 && user.isUnreadFriendRequest) {
                val popup = PopupMenu(view.context, view)
                val addToFriendsTitle = getString(R.string.add_to_friends)
                val leaveInSubscribersTitle = getString(R.string.leave_in_subscribers)
                popup.menu.add(0, 1, 1, addToFriendsTitle)
                popup.menu.add(0, 2, 2, leaveInSubscribersTitle)
                popup.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        1 -> {
                            progressDialog = LoadingDialog(activity).apply {
                                show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                            }
                            FriendsApi.addFriend(user.id, callback = ProgressDismissCallbackP(this))
                        }

                        2 -> {
                            progressDialog = LoadingDialog(activity).apply {
                                show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                            }
                            FriendsApi.deleteFriend(user.id, ProgressDismissCallbackQ(this))
                        }
                    }
                    false
                }
                popup.show()
            } else {
                // Any other status outside 1 and 3 gets a single item, and any click on this popup
                // sends the friend request through onFriendMenuAddClick.
                val popup = PopupMenu(view.context, view)
                val addToFriendsTitle = getString(R.string.add_to_friends)
                popup.menu.add(0, 1, 1, addToFriendsTitle)
                popup.setOnMenuItemClickListener {
                    onFriendMenuAddClick(user)
                }
                popup.show()
            }
        } else {
            // Status 1 or 3 gets a single item that calls deleteFriend; the popup is skipped
            // without a context.
            context?.let {
                val popup = PopupMenu(it, view)
                val watchingUnsubscribeTitle = getString(R.string.watching_unsubscribe)
                popup.menu.add(0, 1, 1, watchingUnsubscribeTitle)
                popup.setOnMenuItemClickListener {
                    progressDialog = LoadingDialog(activity).apply {
                        show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                    }
                    FriendsApi.deleteFriend(user.id, ProgressDismissCallbackR(this))
                    false
                }
                popup.show()
            }
        }
    }

    /**
     * Unregistering here matches the register in onResume; registering twice without this would
     * make EventBus throw.
     */
    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * isActivity is first taken from the arguments; saved state can then only raise it.
     * isBackEnabled can only be lowered, and filter is restored only while still empty. The photo
     * counters are taken as saved. setupProfile runs last, so it sees all restored values.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isActivity = arguments?.getBoolean(IS_ACTIVITY_KEY, false) ?: false
        // When hosted as an activity, the toolbar becomes the action bar before setupProfile
        // configures it.
        if (isActivity && this.view != null && activity is AppCompatActivity) {
            (activity as AppCompatActivity).setSupportActionBar(mToolbar)
        }
        savedInstanceState?.let { saveInstanceState ->
            if (saveInstanceState.containsKey(IS_USER_KEY)) {
                isFragmentVisible = saveInstanceState.getBoolean(IS_USER_KEY, false)
            }
            if (isBackEnabled && saveInstanceState.containsKey(IS_BACK_KEY)) {
                isBackEnabled = saveInstanceState.getBoolean(IS_BACK_KEY, true)
            }
            if (filter.isEmpty() && saveInstanceState.containsKey(TAB_NAME_KEY)) {
                filter = saveInstanceState.getString(TAB_NAME_KEY) ?: ""
            }
            if (!isActivity && saveInstanceState.containsKey(IS_ACTIVITY_KEY)) {
                isActivity = saveInstanceState.getBoolean(IS_ACTIVITY_KEY, false)
            }
            if (saveInstanceState.containsKey(IS_NO_MORE_PROFILE_PHOTOS_KEY)) {
                noMorePhotos = saveInstanceState.getBoolean(IS_NO_MORE_PROFILE_PHOTOS_KEY, false)
            }
            if (saveInstanceState.containsKey(NUMBER_LOADED_PHOTOS_KEY)) {
                loadedPhotosCount = saveInstanceState.getInt(NUMBER_LOADED_PHOTOS_KEY, 0)
            }
            if (saveInstanceState.containsKey(TOTAL_COUNT_KEY)) {
                totalPhotosCount = saveInstanceState.getInt(TOTAL_COUNT_KEY, 0)
            }
        }

        setupProfile()
    }

    /**
     * Points the adapter's Glide requests at this fragment instance, whose lifecycle then controls
     * image loading.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (adapter as? ProfileFeedAdapter)?.glide = Glide.with(this)
    }

    /**
     * The base class inflates this layout in its onCreateView, and the views are looked up there.
     */
    override fun getLayoutResId(): Int {
        return R.layout.fragment_user
    }

    /**
     * Opens the user's object list with index 1. Friends, albums, photos, videos and followers use
     * 0, 2, 3, 4 and 5.
     */
    override fun onGroupsClick() {
        profileViewModel.user.value?.let { user ->
            context?.let { androidContext ->
                androidContext.openUserObjects(user, 1)
            }
        }
    }

    override fun onSettingsClick(view: View) {
        context?.let { context ->
            context.openSettings(profileViewModel.user.value, "main")
        }
    }

    /**
     * With no post, message or comment, index refers to the profile photo list. An in-range index
     * is overwritten in place and the callback succeeds. Out-of-range indexes and attachment
     * photos go to the base class.
     */
    override fun replacePhoto(post: Post?, message: Message?, comment: Comment?, index: Int, photo: Photo?, callback: APIManager.ActionCallback?) {
        if (post == null && message == null && comment == null) {
            if (index >= 0 && index < profileViewModel.photos.value!!.size) {
                @Suppress("UNCHECKED_CAST")
                (profileViewModel.photos.value!! as MutableList<Photo?>)[index] = photo
                callback?.onSuccess()
            } else {
                super.replacePhoto(post, message, comment, index, photo, callback)
            }
        } else {
            super.replacePhoto(post, message, comment, index, photo, callback)
        }
    }

    /**
     * Pull-to-refresh expands the app bar and jumps the list back to the top.
     */
    override fun onRefresh() {
        mAppBarLayout.setExpanded(true)
        (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
    }

    /**
     * For profile photos, an in-range index returns the photo. Otherwise the next photo page is
     * requested and null is returned at once, and the adapter is redrawn when that request ends
     * either way. loadPhotoSize itself skips while a load is running or once paging is over.
     */
    override fun getPhoto(post: Post?, message: Message?, comment: Comment?, attachmentPosition: Int): Photo? {
        if (post != null || message != null || comment != null) {
            return super.getPhoto(post, message, comment, attachmentPosition)
        }
        return if (attachmentPosition >= 0 && attachmentPosition < profileViewModel.photos.value!!.size) {
            profileViewModel.photos.value!![attachmentPosition]
        } else {
            loadPhotoSize(object : VKApiCallback<String?> {
                override fun success(result: String?) {
                    adapter?.notifyDataSetChanged()
                }

                override fun fail(error: VKApiExecutionException) {
                    adapter?.notifyDataSetChanged()
                }
            })
            null
        }
    }

    /**
     * Opens wall search scoped to the viewed user's id.
     */
    override fun onSearchClick() {
        profileViewModel.user.value?.let { currentUser ->
            startFragmentActivityWithStrings(SearchWallActivity::class.java,
                    mapOf("com.alsarex.kontakt.activity.SearchWallActivity.owner_id" to currentUser.id.toString()))
        }
    }

    /**
     * Each tab only swaps the filter; changeFilter decides whether a reload is needed.
     */
    override fun onPostponedClick() {
        changeFilter("postponed")
    }

    override fun onFriendsClick() {
        profileViewModel.user.value?.let { user ->
            context?.let { androidContext ->
                androidContext.openUserObjects(user, 0)
            }
        }
    }

    /**
     * Opens a text dialog prefilled with the current status. Saving shows the shared progress
     * dialog and sends the text with StatusChangeCallback, which updates local state only after
     * the server accepts it.
     */
    override fun onItemSelected(status: String) {
        DialogHelper.showTextInputDialog(context, status,
                title = getString(R.string.status),
                yesLabel = getString(R.string.save),
                noLabel = getString(R.string.cancel),
                listener = object : DialogHelper.TextInputListener {
                    override fun onCancel(dialog: DialogInterface) {
                        dialog.dismiss()
                    }

                    override fun onTextInput(dialog: DialogInterface, text: String) {
                        dialog.dismiss()
                        progressDialog = LoadingDialog(activity)
                        progressDialog?.show(getString(R.string.status_sending), LoadingDialog.ProgressTextColor.Black)
                        APIManager.setStatus(text, callback = StatusChangeCallback(this@UserFragment, text))
                    }
                })
    }

    override fun onAllClick() {
        changeFilter("")
    }

    override fun onAlbumsClick() {
        profileViewModel.user.value?.let { user ->
            context?.let { androidContext ->
                androidContext.openUserObjects(user, 2)
            }
        }
    }

    /**
     * Applies the theme's toolbar color as the scrim seen when the header collapses. It is public
     * so that callers outside the fragment can reapply it.
     */
    fun updateToolbarColor() {
        context?.let {
            val color = it.getToolbarColor()
            mCollapsingToolbarLayout.setContentScrimColor(color)
        }
    }

    override fun onOnlyUserClick() {
        changeFilter("owner")
    }

    override fun onOtherClick() {
        changeFilter("others")
    }

    /**
     * Only REQUEST_CODE_CHOOSE_FILES is handled here; other codes go to the base class. A
     * cancelled pick or a result without a URI is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!listOf(REQUEST_CODE_CHOOSE_FILES).contains(requestCode)) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == REQUEST_CODE_CHOOSE_FILES && data != null) {
            val uri = data.data ?: return
            if (context == null) {
                return
            }
            // A new listener is added on every pick. Only failure is acted on, with a dialog
            // listing supported formats. Both calls do nothing while avatarService is null, which
            // is the case before the connection completes. The upload targets the signed-in user's
            // id.
            avatarService?.addListener(object : ApiCallbackListener<String> {
                override fun success(result: String) {
                }

                override fun fail(error: VKApiExecutionException) {
                    context?.let { context ->
                        DialogHelper.showConfirmDialog(context, getString(R.string.avatar_incorrect_file),
                                getString(R.string.avatar_supported_formats), getString(R.string.ok))
                    }
                }

                override fun onProgress(progress: Int, total: Int) {
                }
            })
            avatarService?.startUploadingAvatar(uri, APIManager.getUserId())
        }
    }

    override fun onPhotosClick() {
        profileViewModel.user.value?.let { user ->
            context?.let { androidContext ->
                androidContext.openUserObjects(user, 3)
            }
        }
    }

    override fun onFollowersClick() {
        profileViewModel.user.value?.let { user ->
            context?.let { androidContext ->
                androidContext.openUserObjects(user, 5)
            }
        }
    }

    override fun onVideosClick() {
        profileViewModel.user.value?.let { user ->
            context?.let { androidContext ->
                androidContext.openUserObjects(user, 4)
            }
        }
    }

    /**
     * retainInstance keeps this instance, with its adapter and paging state, across configuration
     * changes. That is why setupProfile checks for an existing adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        retainInstance = true
    }

    /**
     * Own profile: the self menu, with no blacklist, fave or news items. Other users: the full
     * menu, whose items are kept and immediately matched to the user's flags. With no user loaded,
     * nothing is inflated.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        profileViewModel.user.value?.let { user ->
            if (user.isMe()) {
                inflater.inflate(R.menu.user_me_more_menu, menu)
            } else {
                inflater.inflate(R.menu.user_more_menu, menu)
                addBlacklistItem = menu.findItem(R.id.more_menu_add_blacklist)
                removeBlacklistItem = menu.findItem(R.id.more_menu_remove_blacklist)
                addFaveItem = menu.findItem(R.id.more_menu_add_fave)
                removeFaveItem = menu.findItem(R.id.more_menu_remove_fave)
                newsEnableItem = menu.findItem(R.id.more_news_enable)
                newsDisableItem = menu.findItem(R.id.more_news_disable)
                updateMenuVisibility()
            }
            appsItem = menu.findItem(R.id.more_menu_apps)
            // The apps item is shown on one's own profile or when friend_status is 3.
            appsItem?.isVisible = user.isMe() || user.friend_status == 3
        }
    }

    /**
     * Uses the default thread mode, so it runs on the posting thread. Uploads for userId 0 or for
     * another user are ignored; otherwise it toasts, refetches the user and reloads the feed.
     */
    @Subscribe
    fun onAvatarUploaded(event: OwnerPhotoUploadedEvent) {
        if (event.userId != 0 && profileViewModel.user.value?.id == event.userId) {
            context?.let {
                Toast.makeText(it, getString(R.string.profile_avatar_uploaded), Toast.LENGTH_SHORT).show()
            }
            reloadUserProfile()
            refresh()
        }
    }

    /**
     * BACKGROUND thread mode: the event fields are read on that thread and the update is posted to
     * the UI thread. Events arriving while the fragment has no activity are dropped. The remainder
     * by 256 is 0..255 for a non-negative flag.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onLPUserOffline(event: LPUserOfflineEvent) {
        val userId = event.update.userId
        val platform = event.update.flag % 256
        val timeStamp = event.update.timeStamp
        activity?.runOnUiThread {
            onUserOffline(userId, timeStamp, platform, event)
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onLPUserOnline(event: LPUserOnlineEvent) {
        val userId = event.update.userId
        val platform = event.update.flag % 256
        val timeStamp = event.update.timeStamp
        activity?.runOnUiThread {
            onUserOnline(userId, timeStamp, platform, event)
        }
    }

    /**
     * Rebuilds the adapter's stories from StoryCache as a list holding at most one group, that of
     * the viewed user (or the signed-in user when none is set). The footer is shown only when that
     * list is empty on one's own profile.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStoriesUpdated(event: StoriesUpdatedEvent) {
        val profileAdapter = adapter as? ProfileFeedAdapter ?: return
        val userData = profileViewModel.user
        val userId = userData.value?.id ?: APIManager.getUserId()
        val userStories = StoryCache.findUserStories(userId)
        val stories = if (userStories != null) {
            KList<KList<Story>>().apply { add(userStories) }
        } else {
            KList<KList<Story>>()
        }
        val ownerId = userData.value?.id ?: 0
        profileAdapter.stories = stories
        profileAdapter.showAllLoadedFooter = profileAdapter.stories.isNullOrEmpty() && ownerId == APIManager.getUserId()
        profileAdapter.notifyDataSetChanged()
    }

    /**
     * Loads the next page of 15 profile photos from loadedPhotosCount. The top view is rebound
     * only while the fragment is at least STARTED. The callback receives the list's string form.
     */
    override fun loadPhotoSize(callback: VKApiCallback<String?>) {
        if (isLoadingPhotos || noMorePhotos) {
            return
        }
        isLoadingPhotos = true
        VKPhotos.getPhotos(profileViewModel.user.value?.id ?: 0, "profile", loadedPhotosCount, 15, object : VKApiCallback<VKApiListPhotosResponse> {
            override fun success(result: VKApiListPhotosResponse) {
                isLoadingPhotos = false
                val photos = result.items
                // An offset of 0 means a fresh start, so the list is cleared before appending.
                // This keeps the first page from doubling photos already seeded by other paths.
                if (loadedPhotosCount == 0) {
                    profileViewModel.photos.value!!.clear()
                    loadedPhotosCount = 0
                }
                profileViewModel.appendPhotos(photos)
                // The offset advances by the page size received, so 15 photos loaded after 15 move
                // it to 30.
                loadedPhotosCount += photos.size
                totalPhotosCount = result.count
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    userTopView.bind(profileViewModel.user.value, profileViewModel.photos.value!!, Glide.with(this@UserFragment))
                }
                callback?.success(profileViewModel.photos.value!!.toString())
            }

            // A failure also ends paging and still calls success, so callers only learn that
            // loading has finished.
            override fun fail(error: VKApiExecutionException) {
                isLoadingPhotos = false
                noMorePhotos = true
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    userTopView.bind(profileViewModel.user.value, profileViewModel.photos.value!!, Glide.with(this@UserFragment))
                }
                callback?.success(profileViewModel.photos.value!!.toString())
            }
        })
    }

    /**
     * Looks up the header views in the layout built by the base class and installs the toolbar
     * early, so the options menu has an action bar before setupProfile runs.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        mToolbar = view.findViewById(R.id.toolbar)
        userTopView = view.findViewById(R.id.userTopview)
        mAppBarLayout = view.findViewById(R.id.appBarLayout)
        mCollapsingToolbarLayout = view.findViewById(R.id.collapsingTollbarLayout)

        setHasOptionsMenu(true)
        (activity as? AppCompatActivity)?.setSupportActionBar(mToolbar)
        return view
    }

    /**
     * No key: one combined profile request whose reply carries user, wall, photos, stories and
     * friends status. A key: only the next wall page.
     */
    override fun requestPage(key: String?, callback: VKApiCallback<in String>?) {
        // The offset comes from the base class's query, not from key. A null query means 0, and a
        // non-numeric query would throw here.
        val offset = (query ?: "0").toInt()
        if (key == null) {
            APIManager.getUserProfileInfo(profileViewModel.user.value?.id, true, 0, 15, filter, 0, 20, object : VKApiCallback<KontactUserProfileResponse> {
                override fun success(response: KontactUserProfileResponse) {
                    handleProfileResponse(response, offset, callback)
                }

                override fun fail(error: VKApiExecutionException) {
                    val userId = profileViewModel.user.value?.id
                    var authError = false
                    var fallbackToMinimal = false

                    // Execute errors are scanned. Code 30 sets authError, and code 15 from a
                    // stories.get method allows a retry with the second argument false; authError
                    // wins over the retry.
                    error.executeErrors?.let { errors ->
                        for (executeError in errors) {
                            if (executeError.code == 30) {
                                authError = true
                            } else if (executeError.code == 15 && executeError.apiMethod.contains("stories.get")) {
                                fallbackToMinimal = true
                            }
                        }
                    }

                    if (fallbackToMinimal && !authError) {
                        // retry without stories
                        APIManager.getUserProfileInfo(profileViewModel.user.value?.id, false, 0, 15, filter, 0, 20, object : VKApiCallback<KontactUserProfileResponse> {
                            override fun success(response: KontactUserProfileResponse) {
                                handleProfileResponse(response, offset, callback)
                            }

                            override fun fail(error: VKApiExecutionException) {
                                callback?.fail(error)
                            }
                        })
                    } else {
                        (adapter as? ProfileFeedAdapter)?.loading = authError
                        // Otherwise the adapter's loading flag is set to authError and the user
                        // alone is fetched as a fallback. With no user id, the pager gets a
                        // generic error.
                        if (userId != null) {
                            fetchUserInfo(userId, callback) { notifyLoadError(callback) }
                        } else {
                            notifyLoadError(callback)
                        }
                    }
                }
            })
        } else {
            loadWallPosts(offset, callback) { notifyLoadError(callback) }
        }
        // Runs right after the request is sent, not after its reply, so the header first shows the
        // current view model user.
        updateHeaderAdapter()
    }

    /**
     * With no post, message or comment, the size is that of the profile photo list.
     */
    override fun getPhotosSize(post: Post?, message: Message?, comment: Comment?): Int {
        if (post == null && message == null && comment == null) {
            return profileViewModel.photos.value!!.size
        }
        return super.getPhotosSize(post, message, comment)
    }

    /**
     * An empty photo list is seeded with the tapped photo so that the viewer and the delete action
     * have something to act on.
     */
    override fun onPhotoClick(view: View, photos: VKList<Photo>, photo: Photo?) {
        if (profileViewModel.photos.value!!.isEmpty() && photo != null) {
            profileViewModel.addPhoto(photo)
        }
        // Own profile: a bottom sheet whose item positions 1 (upload), 2 (open) and 3 (delete) are
        // read back in onItemSelected. Open and delete are offered only when there is at least one
        // photo.
        if (profileViewModel.user.value?.isMe() == true) {
            val items = VKList<DialogMenuItem>()

            items.add(DialogMenuItem(R.drawable.outline_cloud_upload_24, R.attr.menuItemPositiveColor,
                    getString(R.string.profile_photo_upload), R.attr.menuItemPositiveColor, 1))
            if (photos != null && !photos.isEmpty() || photo != null) {
                items.add(DialogMenuItem(R.drawable.outline_photo_24, R.attr.menuItemColor,
                        getString(R.string.profile_photo_open), R.attr.menuItemColor, 2))
            }
            if (photos != null && !photos.isEmpty() || photo != null) {
                items.add(DialogMenuItem(R.drawable.outline_delete_24, R.attr.menuItemNegativeColor,
                        getString(R.string.profile_photo_delete), R.attr.menuItemNegativeColor, 3))
            }

            // The photo list travels with the dialog as "object" and returns as obj in
            // onItemSelected.
            val args = Bundle().apply {
                putParcelable("items", items)
                putParcelable("object", photos)
            }
            RecyclerBottomSheetDialog.newInstance(childFragmentManager, args).showDialog()
        } else {
            // Someone else's profile opens the viewer directly at index 0, using totalPhotosCount
            // as the size.
            showAttachmentFragment(0, totalPhotosCount,
                    getString(R.string.profile_user_photos),
                    fragmentManager = childFragmentManager)
        }
    }

    /**
     * Dispatches on the bottom sheet item position set in onPhotoClick. Position 0 does nothing.
     */
    override fun onItemSelected(menuItem: DialogMenuItem, obj: Parcelable?) {
        when (menuItem.position) {
            0 -> {
            }

            1 -> {
                pickAvatarImage()
            }

            2 -> {
                val photos = obj as? VKList<*>
                // Opening needs a non-empty photo list, and fragmentManager must still be
                // available even though the viewer is shown in childFragmentManager.
                if (photos != null && photos.size > 0 && fragmentManager != null) {
                    showAttachmentFragment(0, totalPhotosCount,
                            getString(R.string.profile_user_photos),
                            fragmentManager = childFragmentManager)
                }
            }

            3 -> {
                val photos = obj as? VKList<*>
                if (photos != null && photos.size > 0) {
                    // Only the first photo of the list is offered for deletion.
                    confirmDeletePhoto(photos[0] as Photo)
                }
            }

            else -> {
                activity?.let {
                    Toast.makeText(it, menuItem.position, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The detailed info screen gets the whole user object, even when it is null.
     */
    override fun onInfoClick(view: View) {
        context?.startActivityWithParcelables(DetailedInfoActivity::class.java,
                mapOf("com.alsarex.kontakt.adapter.user" to profileViewModel.user.value))
    }

    override fun onMutualFriendsClick() {
        profileViewModel.user.value?.let { user ->
            context?.startActivityWithInts(FriendsMutualActivity::class.java,
                    mapOf("com.alsarex.kontakt.activity.UserObjectsActivity.user_id" to user.id))
        }
    }

    /**
     * Showing a hidden fragment selects tab 1, reinstalls the toolbar, reapplies its color and
     * reruns setupProfile. setupProfile reuses the existing adapter rather than reloading.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            (activity as? MainActivity)?.selectTab(1)
        }

        if (!hidden && view != null) {
            isFragmentVisible = !hidden
            if (activity is AppCompatActivity) {
                (activity as AppCompatActivity).setSupportActionBar(mToolbar)
            }
            updateToolbarColor()
            adapter?.notifyDataSetChanged()
            if (view != null) {
                setupProfile()
            }
        }
    }

    /**
     * Opens the new post screen aimed at the viewed user's wall.
     */
    override fun onViewClick(view: View) {
        context?.startNewPostActivity(userId = profileViewModel.user.value?.id)
    }

    fun onGiftsClick(view: View) {
        "https://vk.com/gifts${profileViewModel.user.value?.id}".openUrl(context)
    }

    /**
     * Every handled item returns true; unknown ids go to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The four complaint items map to a reason string sent with reportUser, and only
            // success shows a toast.
            R.id.complain_reason_insult, R.id.complain_reason_porno, R.id.complain_reason_spam, R.id.сomplain_reason_advertisment -> {
                profileViewModel.user.value?.let { currentUser ->
                    val reason = when (item.itemId) {
                        R.id.сomplain_reason_advertisment -> "advertisment"
                        R.id.complain_reason_insult -> "insult"
                        R.id.complain_reason_porno -> "porn"
                        R.id.complain_reason_spam -> "spam"
                        else -> ""
                    }
                    VKUsers.reportUser(currentUser.id, reason, callback = object : APIManager.ActionCallback() {
                        override fun onSuccess() {
                            context?.let { context -> Toast.makeText(context, getString(R.string.complain_user), Toast.LENGTH_SHORT).show() }
                        }
                    })
                }
                return true
            }

            // After a successful ban, the user is refetched so that blacklisted_by_me and the menu
            // reflect the server. A false result or a failure changes nothing.
            R.id.more_menu_add_blacklist -> {
                profileViewModel.user.value?.let { currentUser ->
                    VkAccountApi.banUser(currentUser.id, object : VKApiCallback<Boolean> {
                        override fun success(result: Boolean) {
                            if (result) {
                                context?.let { context -> Toast.makeText(context, getString(R.string.user_added_to_blacklist), Toast.LENGTH_SHORT).show() }
                                reloadUserProfile()
                            }
                        }

                        override fun fail(error: VKApiExecutionException) {
                        }
                    })
                }
                return true
            }

            // Fave changes are applied only to the local flag and the menu, without refetching the
            // user.
            R.id.more_menu_add_fave -> {
                profileViewModel.user.value?.let { currentUser ->
                    VKFave.addUser(currentUser.id, object : VKApiCallback<Boolean> {
                        override fun success(result: Boolean) {
                            if (result) {
                                profileViewModel.user.value?.is_favorite = true
                                context?.let { context -> Toast.makeText(context, getString(R.string.user_added_to_fave), Toast.LENGTH_SHORT).show() }
                                updateMenuVisibility()
                            }
                        }

                        override fun fail(error: VKApiExecutionException) {
                        }
                    })
                }
                return true
            }

            // With the feature flag on, the apps screen opens at once. Otherwise it opens only
            // after the purchase dialog grants a reward and then closes. The user is captured up
            // front, so the screen opens for the same user.
            R.id.more_menu_apps -> {
                val currentUser = profileViewModel.user.value ?: return true
                if (FeatureFlags.isEnabled()) {
                    context?.startActivityWithInts(UserAppsActivity::class.java, mapOf("user_id" to currentUser.getId()))
                    return true
                }
                PurchaseDialogs.showPurchaseDialog(
                        activity,
                        activity as? RewardAdHost,
                        StickerMenuItem.UsersAppItem,
                        object : RewardAdHost.CompletionListener {
                            override fun onRewarded() {
                                pendingOpenApps = true
                            }

                            override fun onClosed() {
                                if (pendingOpenApps) {
                                    pendingOpenApps = false
                                    context?.startActivityWithInts(UserAppsActivity::class.java, mapOf("user_id" to currentUser.getId()))
                                }
                            }
                        }
                )
                return true
            }

            R.id.more_menu_black_list -> {
                startFragmentActivity(BlackListActivity::class.java)
                return true
            }

            R.id.more_menu_copy_link -> {
                profileViewModel.user.value?.let { currentUser ->
                    val screenName = currentUser.screen_name
                    val rawUrl = "id" + currentUser.id
                    val url = if (!screenName.isNullOrEmpty()) "https://vk.com/$screenName" else "https://vk.com/$rawUrl"
                    context?.let { context ->
                        url.copyToClipboard(context, getString(R.string.link))
                        Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
                    }
                }
                return true
            }

            R.id.more_menu_docs -> {
                profileViewModel.user.value?.let { currentUser ->
                    context?.startActivityWithInts(DocsActivity::class.java, mapOf("com.alsarex.kontakt.activity.DocsActivity.owner_id" to currentUser.id))
                }
                return true
            }

            R.id.more_menu_edit -> {
                context?.startActivityWithParcelables(ProfileEditActivity::class.java, mapOf("com.alsarex.kontakt.adapter.user" to profileViewModel.user.value))
                return true
            }

            R.id.more_menu_faves -> {
                startFragmentActivity(FavouritesActivity::class.java)
                return true
            }

            R.id.more_menu_info -> {
                context?.startActivityWithParcelables(DetailedInfoActivity::class.java, mapOf("com.alsarex.kontakt.adapter.user" to profileViewModel.user.value))
                return true
            }

            // Builds the same link as the copy action and opens it instead.
            R.id.more_menu_open_browser -> {
                profileViewModel.user.value?.let { currentUser ->
                    val screenName = currentUser.screen_name
                    val rawUrl = "id" + currentUser.id
                    val url = if (!screenName.isNullOrEmpty()) "https://vk.com/$screenName" else "https://vk.com/$rawUrl"
                    context?.let { url.openUrl(it) }
                }
                return true
            }

            // Unbanning mirrors banning: a refetch on success, nothing on a false result or a
            // failure.
            R.id.more_menu_remove_blacklist -> {
                profileViewModel.user.value?.let { currentUser ->
                    VkAccountApi.unbanUser(currentUser.id, object : VKApiCallback<Boolean> {
                        override fun success(result: Boolean) {
                            if (result) {
                                context?.let { Toast.makeText(it, getString(R.string.user_removed_from_blacklist), Toast.LENGTH_SHORT).show() }
                                reloadUserProfile()
                            }
                        }

                        override fun fail(error: VKApiExecutionException) {
                        }
                    })
                }
                return true
            }

            R.id.more_menu_remove_fave -> {
                profileViewModel.user.value?.let { currentUser ->
                    VKFave.removeUser(currentUser.id, object : VKApiCallback<Boolean> {
                        override fun success(result: Boolean) {
                            if (result) {
                                profileViewModel.user.value?.is_favorite = false
                                context?.let { context -> Toast.makeText(context, getString(R.string.user_removed_from_fave), Toast.LENGTH_SHORT).show() }
                                updateMenuVisibility()
                            }
                        }

                        override fun fail(error: VKApiExecutionException) {
                        }
                    })
                }
                return true
            }

            R.id.more_menu_settings -> {
                context?.let { it.openSettings(profileViewModel.user.value, "main") }
                return true
            }

            R.id.more_menu_watching -> {
                if (profileViewModel.user.value != null) {
                    context?.startActivityWithParcelables(WatchingUserActivity::class.java,
                            mapOf("com.alsarex.kontakt.activity.UserObjectsActivity.user" to profileViewModel.user.value))
                }
                return true
            }

            // Both news items share this branch; enable is true for every item except the disable
            // one. On success is_hidden_from_feed becomes the opposite of enable, and the menu is
            // updated to match.
            R.id.more_news_disable, R.id.more_news_enable -> {
                val enable = item.itemId != R.id.more_news_disable
                profileViewModel.user.value?.let { currentUser ->
                    NewsfeedApi.updateBan(enable, currentUser.id, callback = object : APIManager.ActionCallback() {
                        override fun onError(error: VKApiExecutionException?) {
                            super.onError(error)
                            context?.let { context ->
                                val message = error?.toString()
                                        ?: this@UserFragment.context?.getString(R.string.an_error_occurred)
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            }
                        }

                        override fun onSuccess() {
                            profileViewModel.user.value?.is_hidden_from_feed = !enable
                            updateMenuVisibility()
                            context?.let { context ->
                                val stringId = if (enable) R.string.newsfeed_enabled else R.string.newsfeed_disabled
                                Toast.makeText(context, context.getString(stringId), Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                }
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * The saved-state keys stay inside this fragment. USER_KEY, IS_ACTIVITY_KEY and
     * BACK_ENABLED_KEY are read from the arguments, and USER_KEY is rewritten after each user
     * load.
     */
    companion object {
        private const val IS_NO_MORE_PROFILE_PHOTOS_KEY = "is_no_more_profile_photos"
        private const val NUMBER_LOADED_PHOTOS_KEY = "number_loaded_photos"
        private const val TOTAL_COUNT_KEY = "total_count"
        private const val TAB_NAME_KEY = "filter"
        private const val IS_BACK_KEY = "is_back"
        private const val IS_USER_KEY = "is_visible"
        private const val USER_KEY = "com.alsarex.kontakt.activity.UserActivity.user"
        private const val IS_ACTIVITY_KEY = "com.alsarex.kontakt.activity.UserActivity.is_activity"
        private const val BACK_ENABLED_KEY = "com.alsarex.kontakt.activity.UserActivity.back"
        /**
         * Request code for the avatar picker; onActivityResult handles only this code.
         */
        private const val REQUEST_CODE_CHOOSE_FILES = 101
        /**
         * The fields requested whenever the user is fetched alone, in reloadUserProfile and
         * fetchUserInfo. crop_photo feeds the single-photo fallback, and blacklisted_by_me,
         * is_favorite and is_hidden_from_feed drive the menu.
         */
        private const val USER_FIELDS = "sex,bdate,city,country,photo_100,photo_200,photo_200_orig,photo_max,photo_max_orig,photo_id,online,last_seen,common_count,status,counters,friend_status,is_favorite,can_write_private_message,can_post,can_see_all_posts,blacklisted_by_me,verified,blacklisted,is_hidden_from_feed,crop_photo"
    }

    /**
     * Holds the fragment strongly until the call ends. Both outcomes dismiss the shared
     * progressDialog. Success also toasts and stores the new status locally through setStatus,
     * which redraws the profile.
     */
    class StatusChangeCallback(private val userFragment: UserFragment, private val status: String) : APIManager.ActionCallback() {
        override fun onSuccess() {
            userFragment.progressDialog?.dismiss()
            userFragment.context?.let { Toast.makeText(it, userFragment.getString(R.string.status_success_changed), Toast.LENGTH_SHORT).show() }
            userFragment.setStatus(status)
        }
        override fun onError(e: VKApiExecutionException?) {
            userFragment.progressDialog?.dismiss()
            userFragment.context?.let { Toast.makeText(it, e?.message ?: userFragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show() }
        }
    }
}
