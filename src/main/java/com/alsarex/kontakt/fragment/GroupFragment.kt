/*
 * Shows a community's page: a collapsing app bar with the avatar and cover, and a RecyclerView
 * whose GroupHeadingFeedPostAdapter puts header rows above the wall posts. onViewCreated restores
 * the group and paging state from the arguments and saved state. It then registers this fragment
 * with the adapter as its tab, segment, header and profile listener through weak references, and
 * refreshes when the adapter is new. loadFeed pages the wall 20 posts at a time through
 * WallThread, which appends on the main thread and reports the next offset; header taps either
 * switch the wall filter, which clears and reloads the feed, or start other activities.
 * Membership, favourite, news-feed and status actions call the API and then update the cached
 * group and the menu, while profile photos are paged separately, 15 at a time, into profilePhotos,
 * which also backs the gallery when no post, message or comment is given.
 */
package com.alsarex.kontakt.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.DetailedGroupInfoActivity
import com.alsarex.kontakt.activity.GroupManageListsActivity
import com.alsarex.kontakt.activity.GroupObjectsActivity
import com.alsarex.kontakt.activity.SearchWallActivity
import com.alsarex.kontakt.activity.WikiActivity
import com.alsarex.kontakt.adapter.FeedAdapter
import com.alsarex.kontakt.adapter.GroupHeadingFeedPostAdapter
import com.alsarex.kontakt.adapter.PhotosAdapter
import com.alsarex.kontakt.adapter.StoryAdapter
import api.APIManager
import app.vk.api.NewsfeedApi
import app.vk.api.VKFave as FaveGroupsApi
import app.vk.api.GroupsApi
import app.vk.api.VKPhotos as PhotosApi
import app.vk.api.WallApi
import dialogs.DialogHelper
import com.alsarex.kontakt.dialogs.RecyclerBottomSheetDialog
import com.alsarex.kontakt.events.PurchasesUpdateEvent
import app.kontakt.extensions.copyToClipboard
import app.kontakt.extensions.pickPhotoSize
import app.kontakt.extensions.getToolbarColor
import app.kontakt.extensions.startFragmentActivityWithStrings
import app.kontakt.extensions.startFragmentActivityWithParcelables
import app.kontakt.extensions.openGroupManagement
import app.kontakt.extensions.openChat
import app.kontakt.extensions.openUrl
import app.kontakt.extensions.showAttachmentFragment
import app.kontakt.extensions.openStory
import app.kontakt.extensions.showStoryMenu
import app.kontakt.extensions.openVideoViewer
import app.kontakt.extensions.startNewPostActivity
import ui.callback.ClickListener
import ui.callback.AttachmentListener
import ui.callback.EndlessScrollListener
import com.alsarex.kontakt.interfaces.GroupTabListener
import ui.callback.VideoListener
import com.alsarex.kontakt.model.AudioMessage
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.ui.view.GroupProfileView
import com.alsarex.kontakt.ui.view.GroupSegmentedView
import com.alsarex.kontakt.ui.view.GroupTopView
import com.alsarex.kontakt.ui.view.GroupWallTabView
import app.util.AppUtils
import com.alsarex.kontakt.utils.KList
import com.alsarex.kontakt.vk.api.model.VKApiGetNewsfeedResponse
import com.alsarex.kontakt.vk.api.model.VKApiGroupsResponse
import com.alsarex.kontakt.vk.api.model.VKApiListPhotosResponse
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.crashlytics.android.Crashlytics
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiPhoto
import com.vk.sdk.api.model.VKList
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import billing.FeatureFlags
import progress.LoadingDialog
import ui.callback.ErrorSuccessCallback

class GroupFragment : BaseFeedFragment(),
		GroupProfileView.Listener, GroupSegmentedView.SegmentListener, GroupWallTabView.WallTabListener,
		GroupTabListener, GroupHeadingFeedPostAdapter.HeaderClickListener, RecyclerBottomSheetDialog.ItemSelectedListener {

	/**
	 * Delivers one page of wall posts to the adapter. The post list and callback are read out of
	 * their weak references once, at construction, and held as strong references, so they stay
	 * reachable until run(). The activity and adapter stay weak and are read again in run().
	 */
	class WallThread(mActivity: WeakReference<Activity>, mFragment: WeakReference<Fragment>, val query: String?, val offset: Int, val width: Int, mAdapter: WeakReference<GroupHeadingFeedPostAdapter>, val count: Int, mListener: WeakReference<VKApiCallback<String>>, mItems: WeakReference<MutableList<Post>>) : Runnable {
		private val activity: WeakReference<Activity> = mActivity
		private val adapter: WeakReference<GroupHeadingFeedPostAdapter> = mAdapter
		private val listener: WeakReference<VKApiCallback<String>> = mListener
		private val items: WeakReference<MutableList<Post>> = mItems
		private val loadedItems: MutableList<Post>? = mItems.get()
		private val loadedListener: VKApiCallback<String>? = mListener.get()

		/**
		 * run() itself only reads the references; every adapter change happens inside a coroutine
		 * on Dispatchers.Main, since RecyclerView adapters must be changed on the main thread.
		 */
		override fun run() {
			val _activity = activity.get()
			val _adapter = adapter.get()
			val _items = loadedItems
			val _listener = loadedListener
			// If the post list is missing, the caller is still answered through
			// fail(), so its loading state ends.
			if (_items != null) {
				// Example: offset 40 with 20 posts reports "60"; a short page of 7 posts at offset
				// 40 reports "47".
				CoroutineScope(Dispatchers.Main).launch {
					// append the loaded posts to the feed; a first page (no query) replaces the
					// old ones, behind the adapter's header rows
					if (_activity != null && _adapter != null) {
						if (query == null) _adapter.clearItems()
						_adapter.items.addAll(_items)
						_adapter.notifyDataSetChanged()
					}
					// Success is reported even when the activity or adapter was gone and nothing
					// was appended. The result is the next page's offset, which loadFeed reads back.
					_listener?.success((offset + _items.size).toString())
				}
			} else {
				// Code -5 marks this failure, which is reached only when the post list was already
				// null when the thread was built.
				_listener?.fail(VKApiExecutionException(-5, "GroupFragment.WallThread", false, "Произошла ошибка", Bundle.EMPTY))
			}
		}
	}

	/**
	 * Built once in onViewCreated and kept when the view is created again, since the instance is
	 * retained; later views only hand it the current layout manager.
	 */
	private var scrollListener: EndlessScrollListener? = null

	@BindView(R.id.appBarLayout)
	lateinit var mAppBarLayout: AppBarLayout

	@BindView(R.id.header_top)
	lateinit var mGroupTopView: GroupTopView

	@BindView(R.id.toolbar)
	lateinit var mToolbar: Toolbar

	@BindView(R.id.toolbar_collapsing)
	lateinit var mCollapsingToolbarLayout: CollapsingToolbarLayout

	@BindView(R.id.toolbar_photo_image)
	lateinit var mPhotoView: ImageView

	/**
	 * These four items are looked up in onCreateOptionsMenu and stay null until then, so
	 * updateMenuItems changes nothing for them before the menu exists.
	 */
	private var removeFavouriteItem: MenuItem? = null
	private var addFavouriteItem: MenuItem? = null

	private var enableNewsItem: MenuItem? = null
	private var disableNewsItem: MenuItem? = null

	/**
	 * Menu kept from onCreateOptionsMenu; updateMenuItems searches it for the admin-only entries.
	 */
	private var menu: Menu? = null

	private var fadeInAnimation: Animation? = null
	private var fadeOutAnimation: Animation? = null

	/**
	 * Community shown here. It is set from the arguments, overridden by saved state in
	 * onViewCreated and replaced by loadGroup with a fresh copy; while it is null most actions do
	 * nothing.
	 */
	var group: Group? = null

	/**
	 * Stops loadMorePhotos from starting a second request while one is still running.
	 */
	private var loadingPhotos: Boolean = false
	/**
	 * Set after a failed profile photo request or restored from saved state; once true,
	 * loadMorePhotos returns at once.
	 */
	internal var noMorePhotos: Boolean = false
	/**
	 * Offset of the next profile photo page, grown by each page's size; 0 means the next page
	 * replaces profilePhotos instead of extending it.
	 */
	internal var loadedPhotoCount: Int = 0
	/**
	 * Server count of profile photos from the last page, passed to the gallery as its size.
	 */
	internal var totalPhotoCount: Int = 0


	/**
	 * Wall filter sent with every getNewsfeed request: empty for all posts, or "suggests",
	 * "others", "owner" or "postponed" as set by the filter handlers.
	 */
	var filter: String = ""

	/**
	 * Profile photos loaded so far, in server order; the first one becomes the avatar when the
	 * group has no crop photo.
	 */
	var profilePhotos: VKList<Photo> = VKList()


	/**
	 * The adapter holds its listeners only through WeakReference, so each listener object is kept
	 * in a field here to stay reachable as long as the fragment.
	 */
	private val photoClickListener = object : PhotosAdapter.OnPhotoClickListener {
		override fun onClick(view: View, post: Post?, message: Message?, item: Comment?, type: Int, groupId: Int, photoId: String?) {
			// Attachments open in a child fragment of this one.
			showAttachmentFragment(type, groupId, photoId, post, comment = item, fragmentManager = childFragmentManager)
		}
	}


	private val itemClickListener = object : ClickListener {
		override fun onViewClick(view: View) {
			// Opens the post editor for the current group with its type and admin rights; does
			// nothing without a group or context.
			group?.let { context?.startNewPostActivity(groupId = it.id, groupType = it.type, isAdmin = it.is_admin, adminLevel = it.admin_level) }
		}
	}


	private val videoClickListener = object : VideoListener {
		override fun onVideoClick(view: View, video: Video) {
			openVideoViewer(video)
		}
	}


	private val documentClickListener = object : AttachmentListener {
		override fun onDocClick(view: View, document: Doc) {
			showDocMenu(view, document)
		}

		override fun onAudioMessageClick(view: View, message: Message, audioMessage: AudioMessage) {

		}
	}


	private var storyClickListener: StoryAdapter.StoryClickListener = object : StoryAdapter.StoryClickListener {

		// Opens the story; on success the story is marked viewed in the adapter, but only when the
		// group adapter is installed.
		override fun onStoryClick(view: View, story: Story, stories: KList<KList<Story>>) {
			activity?.let { a ->
				openStory(a, view, story, object : APIManager.ActionCallback() {
					override fun onSuccess() {
						val recyclerAdapter = this@GroupFragment.getFeedAdapter()
						if (recyclerAdapter is GroupHeadingFeedPostAdapter) {
							recyclerAdapter.markStoryViewed(story.story_id)
						}
					}
				})
			}
		}

		override fun onStoryLongClick(view: View, story: Story, stories: KList<KList<Story>>) {
			// The story menu reports its result to StoryUpdateCallback, which removes the story
			// from the adapter when the result is 0.
			activity?.showStoryMenu(view, story, StoryUpdateCallback(this@GroupFragment, story))
		}

	}


	/**
	 * Switches the toolbar between its expanded and collapsed looks as the app bar scrolls.
	 */
	private var appBarOffsetListener: AppBarLayout.OnOffsetChangedListener = object : AppBarLayout.OnOffsetChangedListener {

		var totalScrollRange = -1
		var collapsed: Boolean = false

		override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
			totalScrollRange = appBarLayout.totalScrollRange
			// Collapsed exactly when the offset reaches the full scroll range, e.g. range 420 and
			// offset -420; any smaller offset counts as expanded.
			collapsed = totalScrollRange + verticalOffset == 0

			(activity as AppCompatActivity).supportActionBar?.setTitle(if (collapsed) group?.name else null)

			// The title shows the group name only while collapsed. The avatar fades out over 300
			// ms and becomes GONE only when the fade ends, so offset events during the fade start
			// it again; the reverse fade sets it VISIBLE at its end.
			if (collapsed) {
				if (getPhotoView().visibility != View.GONE) {
					getPhotoView().animate().alpha(0.0f).setDuration(300)
					.setListener(object : AnimatorListenerAdapter() {
						override fun onAnimationEnd(animation: Animator) {
							super.onAnimationEnd(animation)
							getPhotoView().visibility = View.GONE
						}
					})
				}
			} else if (getPhotoView().visibility != View.VISIBLE) {
				getPhotoView().animate().alpha(1.0f).setDuration(300)
					.setListener(object : AnimatorListenerAdapter() {
						override fun onAnimationEnd(animation: Animator) {
							super.onAnimationEnd(animation)
							getPhotoView().visibility = View.VISIBLE
						}
					})
			}
		}
	}

	/**
	 * Hands the signed-in user to the adapter and rebinds only the first row so it reflects that
	 * user; the cast assumes the group adapter is installed.
	 */
	private fun updateAdapterUser() {
		val user = APIManager.getCurrentUser()
		val adapter = getFeedAdapter() as GroupHeadingFeedPostAdapter
		adapter.currentUser = user
		if (adapter.itemCount > 0) {
			adapter.notifyItemChanged(0)
		}
	}

	/**
	 * Reloads the group by id and takes the last item of the response as the new group. The
	 * argument bundle is rewritten with it so a later onViewCreated starts from the fresh copy.
	 * setupViews runs even for an empty response, redrawing from the old group; a failure only
	 * shows a toast.
	 */
	internal fun loadGroup() {
		this.group?.let {
			GroupsApi.getById(it.id.toString(), callback = object : VKApiCallback<VKApiGroupsResponse> {
				override fun success(result: VKApiGroupsResponse) {
					val lastGroup: Group? = result.items.lastOrNull()
					if (lastGroup is Group) {
						group = lastGroup
						arguments?.let {
							if (it.containsKey("com.alsarex.kontakt.adapter.GroupActivity.group")) {
								it.remove("com.alsarex.kontakt.adapter.GroupActivity.group")
							}
							it.putParcelable("com.alsarex.kontakt.adapter.GroupActivity.group", group)
						}
					}
					setupViews()
				}

				override fun fail(error: VKApiExecutionException) {
					context?.let { c ->
						Toast.makeText(c, error.message ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
					}
				}
			})
		}
	}

	/**
	 * Resizes the photos of the feed adapter to the screen width.
	 */
	private fun loadCoverPhotos() {
		val infiniteGradientLength: Int = resources.getDimensionPixelSize(R.dimen.desired_photo_height)

		// screen width in pixels without the left and right margins
		val dm = resources.displayMetrics
		// Example: a 1080 px wide screen with 32 px of edge margins in total gives a content width
		// of 1048 px.
		val contentWidth = (dm.widthPixels
				- (resources.getDimensionPixelSize(R.dimen.left_edge_margin)
				+ resources.getDimensionPixelSize(R.dimen.right_edge_margin))).toFloat()

		val adapter = getFeedAdapter()

		if (adapter is GroupHeadingFeedPostAdapter) {
			// The resize call runs in a main-thread coroutine, and the adapter is told to redraw
			// once it returns.
			CoroutineScope(Dispatchers.Main).launch {
				resizeCollageTaskCoroutine(this@GroupFragment, adapter, contentWidth.toInt(), infiniteGradientLength)
				adapter.notifyAdapterChanged()
			}
		}
	}

	/**
	 * Pushes the group's flags into the adapter and redraws every row; does nothing unless the
	 * group adapter is installed and a group is set.
	 */
	private fun updateHeader() {
		val adapter = getFeedAdapter()

		if (adapter is GroupHeadingFeedPostAdapter) {

			//update header explicitly
			group?.let {

				adapter.setGroup(it)

				adapter.showMedia = it.is_admin
				adapter.gridColumns = it.admin_level
				// The what's-up row shows for anyone allowed to post and always for admins.
				adapter.showWhatsUp = it.can_post || it.is_admin

				context?.let { context ->
					// screen width in pixels
					val metrics = context.resources.displayMetrics
					// The top view is bound only when getOptimalCover finds a cover for the screen
					// width; the cover itself is not passed on, and no profile photos are given.
					val photo = it.getOptimalCover(metrics.widthPixels)
					photo?.apply {
						val glide = Glide.with(this@GroupFragment)
						mGroupTopView.bindGroup(it, null, glide)
					}
				}


				//update view
				adapter.notifyDataSetChanged()
			}
		}
	}

	/**
	 * Needs both a group and a context. Admin-only entries show for admins only. Exactly one
	 * favourite item is visible, following is_favorite. News feed: a hidden group offers enable, a
	 * member group that is not hidden offers disable, and a non-member sees neither.
	 */
	private fun updateMenuItems() {
		group?.let { g ->
			context?.let { c ->

				//show admin menu items
				menu?.let { m ->
					val groupRequests = m.findItem(R.id.more_group_requests)
					groupRequests?.isVisible = g.is_admin
				}

				menu?.let { m ->
					val groupBanned = m.findItem(R.id.more_group_banned)
					groupBanned?.isVisible = g.is_admin
				}

				menu?.let { m ->
					val groupInvited = m.findItem(R.id.more_group_invited)
					groupInvited?.isVisible = g.is_admin
				}

				if (g.is_favorite) {
					addFavouriteItem?.isVisible = false
					removeFavouriteItem?.isVisible = true
				} else {
					addFavouriteItem?.isVisible = true
					removeFavouriteItem?.isVisible = false
				}

				if (g.is_hidden_from_feed) {
					enableNewsItem?.isVisible = true
					disableNewsItem?.isVisible = false
				} else if (g.is_member) {
					enableNewsItem?.isVisible = false
					disableNewsItem?.isVisible = true
				} else {
					enableNewsItem?.isVisible = false
					disableNewsItem?.isVisible = false
				}
			}
		}
	}

	/**
	 * Registers this fragment again as each header listener, redraws the header, installs the
	 * toolbar as action bar with an empty title and refreshes the menu; loadGroup and applyStatus
	 * call it after the group changes.
	 */
	internal fun setupViews() {
		val adapter = getFeedAdapter()
		if (adapter is GroupHeadingFeedPostAdapter) {
			adapter.setTabListener(WeakReference<GroupTabListener>(this))
		}

		if (adapter is GroupHeadingFeedPostAdapter) {
			adapter.setWallTabListener(WeakReference<GroupWallTabView.WallTabListener>(this))
		}

		if (adapter is GroupHeadingFeedPostAdapter) {
			adapter.setSegmentedListener(WeakReference<GroupSegmentedView.SegmentListener>(this))
		}

		if (adapter is GroupHeadingFeedPostAdapter) {
			adapter.setHeaderListener(WeakReference<GroupHeadingFeedPostAdapter.HeaderClickListener>(this))
		}

		if (adapter is GroupHeadingFeedPostAdapter) {
			adapter.setProfileListener(WeakReference<GroupProfileView.Listener>(this))
		}

		updateHeader()

		if (activity is AppCompatActivity) {
			(activity as AppCompatActivity).let {
				it.setSupportActionBar(mToolbar)
				it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
				it.supportActionBar?.setDisplayShowHomeEnabled(true)
				it.supportActionBar?.setTitle(null as CharSequence?)
			}
		}

		//hide hidden menu items
		updateMenuItems()
	}

	override fun onVideosClicked() {
		group?.let { openGroupObjects(it, 4, it.is_admin, it.admin_level) }
	}

	/**
	 * The player is released before the base class tears the fragment down.
	 */
	override fun onDestroy() {
		getRecyclerView()?.releasePlayer()
		super.onDestroy()
	}

	/**
	 * The five filter handlers (suggests, others, all, owner, postponed) share one pattern: a tap
	 * on the current filter is ignored, otherwise the filter is stored, given to the adapter, the
	 * loaded posts are dropped and the feed is refreshed.
	 */
	override fun onSuggestsClicked() {
		if (filter == "suggests") {
			return
		}
		filter = "suggests"
		val adapter = getFeedAdapter()
		if (adapter is GroupHeadingFeedPostAdapter) {
			adapter.setFilter(filter)
		}
		if (adapter is GroupHeadingFeedPostAdapter) {
			adapter.items.clear()
		}
		refresh()
	}

	/**
	 * The player is destroyed on pause and set up again in onResume, so none runs while the
	 * fragment is paused.
	 */
	override fun onPause() {
		super.onPause()
		getRecyclerView()?.destroy()
	}

	override fun onResume() {
		super.onResume()

		// The scrim colour is read again on each resume, as in onViewCreated.
		context?.let {
			val tintColor = it.getToolbarColor()
			mCollapsingToolbarLayout.setContentScrimColor(tintColor)
		}

		// With the flag on, ad slots are removed from the group adapter; otherwise the whole list
		// is redrawn.
		if (FeatureFlags.isEnabled()) {
			(getFeedAdapter() as? GroupHeadingFeedPostAdapter)?.removeAdSlots()
		} else {
			getFeedAdapter()?.notifyDataSetChanged()
		}

		loadCoverPhotos()

		getRecyclerView()?.setupPlayer()
	}

	override fun onStart() {
		super.onStart()
		// Registration lasts only from onStart to onStop, so onUpdatePurchases runs only while the
		// fragment is started and the subscriber is never registered twice.
		EventBus.getDefault().register(this)
	}

	override fun onStop() {
		super.onStop()
		EventBus.getDefault().unregister(this)
	}

	/**
	 * A non-member whose member_status is not 4 joins at once behind a loading dialog, and the
	 * group is reloaded on success. Members and status 4 get a one-entry popup instead: leave or
	 * unsubscribe for members (type 0 gets the leave label), cancel request otherwise; every
	 * choice calls GroupsApi.leave.
	 */
	override fun onSubscribe(view: View) {
		group?.let { g ->
			if (!g.is_member && g.member_status != 4) {
				val ld = LoadingDialog(activity)
				ld.show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
				GroupsApi.join(g.id, callback = object : APIManager.ActionCallback() {
					override fun onSuccess() {
						// ld.dismiss() runs first on both outcomes, before the group is reloaded or the
						// toast is shown.
						ld.dismiss()
						loadGroup()
					}

					override fun onError(error: VKApiExecutionException?) {
						ld.dismiss()
						context?.let { c ->
							Toast.makeText(c, error?.message ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
						}
					}
				})
			} else {
				context?.let { c ->
					val menuBuilder = PopupMenu(c, view)

					// Item id and order are 1 for members and 2 otherwise; the click handler does
					// not look at them.
					val menuId = if (g.is_member) 1 else 2
					val menuTitle = if (g.is_member) {
						if (g.type == 0) getString(R.string.group_leave) else getString(R.string.group_unsubscribe)
					} else {
						getString(R.string.group_cancel_request)
					}
					menuBuilder.menu.add(0, menuId, menuId, menuTitle)
					// leave the group or cancel the request, then reload it
					menuBuilder.setOnMenuItemClickListener {
						val ld = LoadingDialog(activity)
						ld.show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
						GroupsApi.leave(g.id, object : APIManager.ActionCallback() {
							override fun onSuccess() {
								ld.dismiss()
								loadGroup()
							}

							override fun onError(error: VKApiExecutionException?) {
								ld.dismiss()
								context?.let { context ->
									Toast.makeText(context, error?.message ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
								}
							}
						})
						// Returning true marks the click as handled.
						true
					}
					menuBuilder.show()
				}
			}
		}
	}

	override fun onOtherClicked() {
		if (filter == "others") {
			return
		}
		filter = "others"
		val adapter = getFeedAdapter()
		if (adapter is GroupHeadingFeedPostAdapter) {
			adapter.setFilter(filter)
		}
		if (adapter is GroupHeadingFeedPostAdapter) {
			adapter.items.clear()
		}
		refresh()
	}

	override fun onMarketClick() {
		group?.let {
			openGroupObjects(it, 1, it.is_admin, it.admin_level)
		}
	}

	/**
	 * Opens tab 1, the same page as onMarketClick; the context is only checked for null.
	 */
	override fun onFollowersClicked() {
		group?.let { group ->
			context?.let { context ->
				openGroupObjects(group, 1, group.is_admin, group.admin_level)
			}
		}
	}

	override fun refresh() {
		super.refresh()
	}

	override fun onEditClick(view: View) {
		context?.let {
			it.openGroupManagement(group = group)
		}
	}

	fun getGroupTopView(): GroupTopView {
		return mGroupTopView
	}

	/**
	 * Only event type 1 is handled, and only while the feature flag is on; other types are
	 * ignored.
	 */
	@Subscribe
	fun onUpdatePurchases(event: PurchasesUpdateEvent) {
		when (event.type) {
			1 -> {

				if (FeatureFlags.isEnabled()) {
					(getFeedAdapter() as? FeedAdapter)?.removeAdSlots()
				}
			}
		}
	}

	fun getPhotoView(): ImageView {
		return mPhotoView
	}

	override fun onWallClick() {
		group?.let { openGroupObjects(it, 5, it.is_admin, it.admin_level) }
	}

	/**
	 * The retained instance keeps fields such as group, filter and the paging counters across
	 * configuration changes, which onViewCreated relies on when it finds an adapter already set.
	 */
	override fun onCreate(bundle: Bundle?) {
		super.onCreate(bundle)
		setHasOptionsMenu(true)
		setRetainInstance(true)
	}

	override fun onAllClicked() {
		if (filter == "") {
			return
		}
		filter = ""
		val adapter = getFeedAdapter()
		if (adapter is GroupHeadingFeedPostAdapter) {
			adapter.setFilter(filter)
		}
		if (adapter is GroupHeadingFeedPostAdapter) {
			adapter.items.clear()
		}
		refresh()
	}

	/**
	 * These keys are the ones onViewCreated reads back from its bundle.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		Crashlytics.log(Log.DEBUG, "GroupFragment", "onSaveInstanceState")
		outState.putParcelable("group", group)
		outState.putString("filter", filter)
		outState.putParcelable("profile_photos", profilePhotos)
		outState.putBoolean("is_no_more_profile_photos", noMorePhotos)
		outState.putInt("number_loaded_photos", loadedPhotoCount)
		outState.putInt("total_count", totalPhotoCount)

	}

	override fun onActivityCreated(bundle: Bundle?) {
		super.onActivityCreated(bundle)

		// Image loads in the adapter are tied to this fragment's lifecycle through
		// Glide.with(this).
		val adapter = getFeedAdapter()
		if (adapter is GroupHeadingFeedPostAdapter) {
			adapter.glide = Glide.with(this@GroupFragment)
		}

	}

	/**
	 * Every handled item returns true; unknown ids go to super.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.menu_add_to_favourite -> {
				group?.let {
					FaveGroupsApi.addGroup(it.id, object : VKApiCallback<Boolean> {
						override fun success(result: Boolean) {
							// The local flag changes only when the API reports true; the menu then
							// swaps the two favourite items.
							if (result) {
								group?.is_favorite = true
								updateMenuItems()
								context?.let {
									Toast.makeText(it, R.string.group_added_to_fave, Toast.LENGTH_SHORT).show()
								}
							} else {
								context?.let {
									Toast.makeText(it, R.string.group_no_added_to_fave, Toast.LENGTH_SHORT).show()
								}
							}
						}

						override fun fail(error: VKApiExecutionException) {
							context?.let {
								Toast.makeText(it, error.toString() ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
							}
						}
					})
				}
			}
			R.id.menu_remove_from_favourite -> {
				group?.let {
					FaveGroupsApi.removeGroup(it.id, object : VKApiCallback<Boolean> {
						override fun success(result: Boolean) {
							if (result) {
								group?.is_favorite = false
								updateMenuItems()
								context?.let {
									Toast.makeText(it, R.string.group_removed_from_fave, Toast.LENGTH_SHORT).show()
								}
							} else {
								context?.let {
									Toast.makeText(it, R.string.group_no_removed_from_fave, Toast.LENGTH_SHORT).show()
								}
							}
						}

						override fun fail(error: VKApiExecutionException) {
							context?.let {
								Toast.makeText(it, error.toString() ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
							}
						}
					})
				}
			}
			R.id.more_news_enable, R.id.more_news_disable -> {
				// Enable and disable share this branch: enabled is true only for the enable item,
				// and on success is_hidden_from_feed becomes its inverse, e.g. disable sets it
				// true so updateMenuItems offers enable next.
				val enabled =  item.itemId != R.id.more_news_disable
				group?.let {
					NewsfeedApi.updateBan(enabled, groupId = it.id, callback = object : APIManager.ActionCallback() {
						override fun onSuccess() {
							group?.is_hidden_from_feed = !enabled
							updateMenuItems()
							context?.let {
								Toast.makeText(it, it.getString(if (enabled) R.string.newsfeed_enabled else R.string.newsfeed_disabled), Toast.LENGTH_SHORT).show()
							}
						}

						override fun onError(e: VKApiExecutionException?) {
							super.onError(e)
							if (context != null) {
								Toast.makeText(context, e?.toString() ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
							}
						}
					})
				}
			}
			// The three management entries open the same activity and differ only in tab: 0
			// requests, 1 invited, 2 banned.
			R.id.more_group_requests -> {
				group?.let { g ->
					val intentManager = Intent(context, GroupManageListsActivity::class.java)
					intentManager.putExtra("group_id", g.id)
					intentManager.putExtra("tab", 0)
					intentManager.putExtra("is_admin", g.is_admin)
					intentManager.putExtra("admin_level", g.admin_level)
					startActivity(intentManager)
				}
			}
			R.id.more_group_invited -> {
				group?.let { g ->
					val intentManager = Intent(context, GroupManageListsActivity::class.java)
					intentManager.putExtra("group_id", g.id)
					intentManager.putExtra("tab", 1)
					intentManager.putExtra("is_admin", g.is_admin)
					intentManager.putExtra("admin_level", g.admin_level)
					startActivity(intentManager)
				}
			}
			R.id.more_group_banned -> {
				group?.let { g ->
					val intentManager = Intent(context, GroupManageListsActivity::class.java)
					intentManager.putExtra("group_id", g.id)
					intentManager.putExtra("tab", 2)
					intentManager.putExtra("is_admin", g.is_admin)
					intentManager.putExtra("admin_level", g.admin_level)
					startActivity(intentManager)
				}
			}
			// The copied link uses the screen name when it is non-empty, else the word public
			// followed by the numeric id.
			R.id.more_group_link -> {
				group?.let {
					val groupId = "public${it.id}"
					val screenName = it.screen_name
					val longUrl =
								if (screenName != null && screenName.isNotEmpty()) "https://vk.com/$screenName"
								else "https://vk.com/$groupId"
					context?.let { context ->
						longUrl.copyToClipboard(context, context.getString(R.string.link))
						Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
					}
				}
			}
			R.id.more_group_open_browser -> {
				group?.let { group ->
					group.getUrl()?.let { url ->
						url.openUrl(context)
					}
				}
			}
			else -> return super.onOptionsItemSelected(item)
		}
		return true
	}

	override fun onOnlyUserClicked() {
		if (filter == "owner") {
			return
		}
		filter = "owner"
		val adapter = getFeedAdapter()
		if (adapter is GroupHeadingFeedPostAdapter) {
			adapter.setFilter(filter)
		}
		if (adapter is GroupHeadingFeedPostAdapter) {
			adapter.items.clear()
		}
		refresh()
	}

	override fun onPhotosClicked() {
		group?.let { openGroupObjects(it, 3, it.is_admin, it.admin_level) }
	}

	/**
	 * Item references are stored only when a context exists; updateMenuItems then applies the
	 * current group to them.
	 */
	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.group_more_menu, menu)
		context?.let {
			this.menu = menu
			addFavouriteItem = menu.findItem(R.id.menu_add_to_favourite)
			removeFavouriteItem = menu.findItem(R.id.menu_remove_from_favourite)

			enableNewsItem = menu.findItem(R.id.more_news_enable)
			disableNewsItem = menu.findItem(R.id.more_news_disable)

			updateMenuItems()
		}
	}

	override fun onAudiosClick() {
		group?.let { openGroupObjects(it, 4, it.is_admin, it.admin_level) }
	}

	/**
	 * Only the local copy changes; setupViews redraws the header from it.
	 */
	internal fun applyStatus(status: String) {
		group?.status = status
		setupViews()
	}

	override fun onAlbumsClicked() {
		group?.let { openGroupObjects(it, 2, it.is_admin, it.admin_level) }
	}

	override fun onDocsClicked() {
		group?.let { openGroupObjects(it, 5, it.is_admin, it.admin_level) }
	}

	override fun onMessage(v: View) {
		context?.openChat(group = group)
	}

	override fun onTopicsClicked() {
		group?.let { openGroupObjects(it, 0, it.is_admin, it.admin_level) }
	}

	override fun onViewCreated(view: View, bundle: Bundle?) {
		super.onViewCreated(view, bundle)

		// Restore order matters: the arguments give the group first and the saved bundle overrides
		// it.
		arguments?.let {
			if (it.containsKey("com.alsarex.kontakt.adapter.GroupActivity.group")) {
				group = it.getParcelable("com.alsarex.kontakt.adapter.GroupActivity.group")
			}
		}

		bundle?.let {
			if (it.containsKey("group")) {
				group = it.getParcelable("group")
			}
			// The filter is taken from the bundle only while it is still empty, so a value kept by
			// the retained instance wins.
			if (filter.isEmpty() && it.containsKey("filter")) {
				filter = it.getString("filter") ?: ""
			}
			if (it.containsKey("profile_photos")) {
				profilePhotos = it.getParcelable("profile_photos") ?: profilePhotos
			}
			if (it.containsKey("is_no_more_profile_photos")) {
				noMorePhotos = it.getBoolean("is_no_more_profile_photos", false)
			}
			if (it.containsKey("number_loaded_photos")) {
				loadedPhotoCount = it.getInt("number_loaded_photos", 0)
			}
			if (it.containsKey("total_count")) {
				totalPhotoCount = it.getInt("total_count", 0)
			}
		}

		activity?.let {
			it.application?.let { c ->
				fadeInAnimation = AnimationUtils.loadAnimation(c, R.anim.transparency_show)
				fadeOutAnimation = AnimationUtils.loadAnimation(c, R.anim.transparency_hide)
			}
		}
		if (activity is AppCompatActivity) {
			(activity as AppCompatActivity).let {
				it.setSupportActionBar(mToolbar)
				it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
				it.supportActionBar?.setDisplayShowHomeEnabled(true)
				it.supportActionBar?.setTitle(null as CharSequence?)
			}
		}

		//apply color scheme to collapsing toolbar
		context?.let {
			val tintColor = it.getToolbarColor()
			mCollapsingToolbarLayout.setContentScrimColor(tintColor)
		}

		// init appbar
		mAppBarLayout.removeOnOffsetChangedListener(appBarOffsetListener)
		// Removing first keeps a single registration of the same listener object when the view is
		// created again.
		mAppBarLayout.addOnOffsetChangedListener(appBarOffsetListener)

		// update marks an adapter that survived from an earlier view of the retained instance.
		var update = false
		if (getFeedAdapter() == null) {
			// init the feed adapter
			setFeedAdapter(GroupHeadingFeedPostAdapter(Glide.with(this)))
		} else {
			update = true
		}

		//apply settings for feed adapter
		with(getFeedAdapter() as GroupHeadingFeedPostAdapter) {
			// Each adapter slot gets a weak reference to one of the listener fields above; they
			// are set again on every view creation.
			actionListenerRef = WeakReference(itemClickListener)
			actionListener = WeakReference(photoClickListener)
			userListener = WeakReference(videoClickListener)
			photoListener = WeakReference(documentClickListener)

			setTabListener(WeakReference<GroupTabListener>(this@GroupFragment))
			setWallTabListener(WeakReference<GroupWallTabView.WallTabListener>(this@GroupFragment))
			setSegmentedListener(WeakReference<GroupSegmentedView.SegmentListener>(this@GroupFragment))
			setHeaderListener(WeakReference<GroupHeadingFeedPostAdapter.HeaderClickListener>(this@GroupFragment))
			setProfileListener(WeakReference<GroupProfileView.Listener>(this@GroupFragment))

			storyListenerRef = WeakReference(storyClickListener)
		}


		val adapter = getFeedAdapter() as GroupHeadingFeedPostAdapter
		updateHeader()

		// The adapter and scroll listener are attached only when the RecyclerView has no adapter
		// yet; the scroll listener calls loadMore(true) as the list nears its end.
		if (getRecyclerView()?.adapter == null) { //set the adapter
			getRecyclerView()?.adapter = adapter

			// init the endless scroll listener
			if (scrollListener == null) {
				scrollListener = object : EndlessScrollListener((getFeedLayoutManager() as LinearLayoutManager)) {
					override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
						loadMore(true)
					}
				}
			} else {
				getFeedLayoutManager()?.let {
					scrollListener?.layoutManager = it // update the layout manager
				}
			}

			scrollListener?.let {
				// add the onScroll listener
				getRecyclerView()?.addOnScrollListener(it)
			}
		}

		// and finally update cover photo on start

		val cropPhoto: VKApiPhoto? = group?.crop_photo
		val b: RequestBuilder<Drawable> = Glide.with(this@GroupFragment).asDrawable()
		var request: RequestBuilder<Drawable>

		// Avatar source, in order: the group's crop photo scaled for 104 dp, then the first
		// profile photo scaled the same way, else the group's large photo; a scaled choice with no
		// usable src also falls back to the large photo.
		if (group != null && cropPhoto != null) {

			// check if the group has the cropped photo
			val cropPhotoScaled = pickPhotoSize(AppUtils.dpIntToPx(mPhotoView.context, 104), cropPhoto.src)

			if (cropPhotoScaled != null && cropPhotoScaled.src != null && !cropPhotoScaled.src.isEmpty()) {
				request = b.load(cropPhotoScaled.src)
			} else {
				//use original photo as a fallback
				request = b.load(group?.getLargePhoto())
			}
		} else {
			if (profilePhotos.size > 0) {

				val avatar = profilePhotos.first()

				val avatarScaled = pickPhotoSize(AppUtils.dpIntToPx(mPhotoView.context, 104), avatar.src)

				if (avatarScaled != null && avatarScaled.src != null && !avatarScaled.src.isEmpty()) {
					request = b.load(avatarScaled.src)
				} else {
					//use original photo as a fallback
					request = b.load(group?.getLargePhoto())
				}
			} else {
				request = b.load(group?.getLargePhoto())
			}
		}

		// The circle crop keeps the avatar round.
		request.circleCrop().into(mPhotoView)


		// Update a header view
		val glide = Glide.with(this@GroupFragment)
		// The header is bound with whatever profile photos are held now; loadMorePhotos binds it
		// again when a page arrives.
		mGroupTopView.bindGroup(group, profilePhotos, glide)

		updateMenuItems()

		// Tapping the avatar does nothing until at least one profile photo is loaded.
		mPhotoView.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View) {
				if (profilePhotos.size > 0) {
					onProfilePhotoClick(v, profilePhotos)
				}
			}
		})

		// refresh runs only when the adapter was created in this call; a retained adapter keeps
		// its posts.
		if (!update)
			refresh()
	}

	override fun onPostponedClicked() {
		if (filter == "postponed") {
			return
		}
		filter = "postponed"
		val adapter = getFeedAdapter()
		if (adapter is GroupHeadingFeedPostAdapter) {
			adapter.setFilter(filter)
		}
		if (adapter is GroupHeadingFeedPostAdapter) {
			adapter.items.clear()
		}
		refresh()
	}

	override fun onWikiClick(view: View, group: Group) {
		val i = Intent(context, WikiActivity::class.java)
		i.putExtra("com.alsarex.kontakt.activity.WikiActivity.title", group.wiki_page)
		// The wiki is addressed by the negated group id as its owner.
		i.putExtra("com.alsarex.kontakt.activity.WikiActivity.owner_id", -group.id)
		startActivity(i)
	}

	/**
	 * Loads one page of 20 wall posts. The offset comes from getNextFrom() and defaults to "0". A
	 * null query uses APIManager.getWall with the positive group id. Otherwise WallApi.getWall is
	 * called with the negated id. With no group, nothing is requested and callback is not invoked.
	 */
	override fun loadFeed(query: String?, callback: VKApiCallback<String>?) {
		val infiniteGradientLength: Int = resources.getDimensionPixelSize(R.dimen.desired_photo_height)

		// screen width in pixels without the left and right margins
		val dm = resources.displayMetrics
		// contentWidth is the screen width minus both edge margins and reaches WallThread as its
		// width.
		val contentWidth = (dm.widthPixels
				- (resources.getDimensionPixelSize(R.dimen.left_edge_margin)
				+ resources.getDimensionPixelSize(R.dimen.right_edge_margin))).toFloat()

		// Both branches send the same WallApi.getNewsfeed request for the negated group id with
		// the current filter; query only reaches WallThread, where null clears the adapter first.
		// Example: getNextFrom() returning "40" asks for 20 posts starting at offset 40.
		val count = 20
		if (query == null) {

			val group = group
			group?.let { g ->
				val offsetValue = getNextFrom() ?: "0"
				val offset = offsetValue.toInt()
				WallApi
						.getNewsfeed(-g.id, offset, count, filter, object : VKApiCallback<VKApiGetNewsfeedResponse> {
							// If the group adapter is no longer installed, the callback is never
							// answered.
							override fun success(result: VKApiGetNewsfeedResponse) {
								// prepare the loaded posts off the main thread
								val feedAdapter = getFeedAdapter() as? GroupHeadingFeedPostAdapter ?: return
								Thread(WallThread(WeakReference<Activity>(activity), WeakReference<Fragment>(this@GroupFragment), query, offset, contentWidth.toInt(), WeakReference(feedAdapter), count, WeakReference<VKApiCallback<String>>(callback), WeakReference<MutableList<Post>>(result.items))).start()
							}

							override fun fail(error: VKApiExecutionException) {
								callback?.fail(error)
							}
						})
			}
		} else {

			group?.let { g ->
				val offsetValue = getNextFrom() ?: "0"
				val offset = offsetValue.toInt()
				WallApi.getNewsfeed(-g.id, offset, count, filter, object : VKApiCallback<VKApiGetNewsfeedResponse> {
					override fun success(result: VKApiGetNewsfeedResponse) {
						// prepare the loaded posts off the main thread
						val feedAdapter = getFeedAdapter() as? GroupHeadingFeedPostAdapter ?: return
						Thread(WallThread(WeakReference<Activity>(activity), WeakReference<Fragment>(this@GroupFragment), query, offset, contentWidth.toInt(), WeakReference(feedAdapter), count, WeakReference<VKApiCallback<String>>(callback), WeakReference<MutableList<Post>>(result.items))).start()
					}

					override fun fail(error: VKApiExecutionException) {
						callback?.fail(error)
					}
				})
			}
		}
		// Runs right after the request is sent, not after the response, so the user reaches the
		// header before the new posts do.
		updateAdapterUser()
	}

	/**
	 * Non-admins, and the case without a group, go straight to the profile gallery when photos
	 * exist. Admins get a bottom sheet whose only entry, at position 2, opens the same gallery;
	 * with no photos the sheet is shown with no entries.
	 */
	fun onProfilePhotoClick(view: View, photos: VKList<Photo>) {
		if (group == null || !group!!.is_admin) {
			if (profilePhotos.size > 0) {
				showAttachmentFragment(0, totalPhotoCount, getString(R.string.profile_user_photos), fragmentManager = childFragmentManager)
			}
			return
		}
		if (activity == null) {
			return
		}
		val items = VKList<com.alsarex.kontakt.dialogs.MenuItem>()
		if (profilePhotos.size > 0) {
			items.add(com.alsarex.kontakt.dialogs.MenuItem(R.drawable.outline_photo_24, R.attr.menuItemColor, getString(R.string.profile_photo_open), R.attr.menuItemColor, 2))
		}
		val args = Bundle()
		args.putParcelable("items", items)
		RecyclerBottomSheetDialog.newInstance(childFragmentManager, args).showDialog()
	}

	override fun onItemSelected(item: com.alsarex.kontakt.dialogs.MenuItem, extras: Parcelable?) {
		// Positions 0, 1 and 3 do nothing; unknown positions only show their number in a toast.
		when (item.position) {
			0, 1 -> { }
			2 -> {
				if (profilePhotos.size > 0) {
					showAttachmentFragment(0, totalPhotoCount, getString(R.string.profile_user_photos), fragmentManager = childFragmentManager)
				}
			}
			3 -> { }
			else -> activity?.let { a -> Toast.makeText(a, item.position.toString(), Toast.LENGTH_SHORT).show() }
		}
	}

	override fun onSearchClicked() {
		// The search is scoped by an owner id string: a minus sign followed by the group id.
		group?.let { group ->
			startFragmentActivityWithStrings(SearchWallActivity::class.java, mapOf("com.alsarex.kontakt.activity.SearchWallActivity.owner_id" to "-${group.id}"))
		}
	}

	override fun onInfoClick(view: View, group: Group) {
		startFragmentActivityWithParcelables(DetailedGroupInfoActivity::class.java, mapOf("com.alsarex.kontakt.activity.DetailedGroupInfoActivity" to group))
	}

	/**
	 * The status dialog starts from the current text s. Without a group, id 0 is sent; on success
	 * the new text is stored locally through applyStatus.
	 */
	override fun onTextSelected(s: String) {
		DialogHelper.showTextInputDialog(
				context,
				s,
				title = getString(R.string.status),
				yesLabel = getString(R.string.save),
				noLabel = getString(R.string.cancel),
				listener = object : DialogHelper.TextInputListener {
					override fun onTextInput(dialog: DialogInterface, text: String) {
						dialog.dismiss()
						val ld = LoadingDialog(activity)
						ld.show(getString(R.string.status_sending), LoadingDialog.ProgressTextColor.Black)
						APIManager.setStatus(text, group?.id ?: 0, object : APIManager.ActionCallback() {
							override fun onSuccess() {
								ld.dismiss()
								context?.let { context ->
									Toast.makeText(context, getString(R.string.status_success_changed), Toast.LENGTH_SHORT).show()
								}
								applyStatus(text)
							}

							override fun onError(e: VKApiExecutionException?) {
								ld.dismiss()
								context?.let { context ->
									Toast.makeText(context, e?.toString() ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
								}
							}
						})
					}

					override fun onCancel(dialog: DialogInterface) {
						dialog.dismiss()
					}

				}
		)
	}

	/**
	 * The tab is GroupObjectsFragment's page: 0 topics, 1 members, 2 albums, 3 photos, 4 videos,
	 * 5 docs (market, audios and wall, which have no page there, open 1, 4 and 5).
	 * The tab is sent as a string and user_id carries the positive group id.
	 */
	private fun openGroupObjects(group: Group, type: Int, isAdmin: Boolean, adminLevel: Int) {
		val intent = Intent(context, GroupObjectsActivity::class.java)
		intent.putExtra("com.alsarex.kontakt.activity.GroupObjectsActivity.group", group)
		intent.putExtra("com.alsarex.kontakt.activity.GroupObjectsActivity.user_id", group.id)
		intent.putExtra("com.alsarex.kontakt.activity.GroupObjectsActivity.tab", type.toString())
		intent.putExtra("is_admin", isAdmin)
		intent.putExtra("admin_level", adminLevel)
		// Nothing starts when the fragment has no context.
		context?.startActivity(intent)
	}

	/**
	 * All three null means the profile photo gallery; its size is the number of photos loaded so
	 * far, not totalPhotoCount.
	 */
	override fun getPhotosCount(post: Post?, message: Message?, item: Comment?): Int {
		return if (post == null && message == null && item == null) {
			profilePhotos.size
		} else {
			super.getPhotosCount(post, message, item)
		}
	}

	override fun getPhoto(post: Post?, message: Message?, item: Comment?, itemPosition: Int): Photo? {
		return if (post == null && message == null && item == null) {
			// An index outside the loaded photos starts loading the next page and returns null at
			// once; when the page arrives the feed adapter is redrawn. Example: with 15 loaded,
			// index 15 requests the page at offset 15.
			if (itemPosition < 0 || profilePhotos.size <= itemPosition) {
				// the photo is not loaded yet, load the next page
				loadMorePhotos(object : VKApiCallback<String> {
					override fun success(result: String) {
						getFeedAdapter()?.notifyDataSetChanged()
					}

					override fun fail(error: VKApiExecutionException) {

					}
				})

				null
			} else {
				profilePhotos[itemPosition]
			}
		} else {
			super.getPhoto(post, message, item, itemPosition)
		}
	}

	override fun setPhoto(post: Post?, message: Message?, item: Comment?, itemPosition: Int, photo: Photo?, callback: APIManager.ActionCallback?) {
		if (post == null && message == null && item == null) {
			// Only an index inside the loaded list is replaced locally, and the callback is told
			// of success; any other index goes to the base class.
			if (itemPosition < 0 || profilePhotos.size <= itemPosition) {
				super.setPhoto(post, message, item, itemPosition, photo, callback)
			} else {
				profilePhotos[itemPosition] = photo
				callback?.onSuccess()
			}
		} else {
			super.setPhoto(post, message, item, itemPosition, photo, callback)
		}
	}

	/**
	 * Loads the next page of 15 profile photos, starting at offset loadedPhotoCount.
	 */
	override fun loadMorePhotos(callback: VKApiCallback<String>?) {
		if (loadingPhotos || noMorePhotos) {
			return
		}
		loadingPhotos = true
		val g = group
		if (g != null) {
			PhotosApi.getPhotos(-g.id, "profile", loadedPhotoCount, 15, object : VKApiCallback<VKApiListPhotosResponse> {
				override fun success(result: VKApiListPhotosResponse) {
					loadingPhotos = false
					val photos = result.items
					// A first page replaces any list restored from saved state instead of
					// appending to it.
					if (loadedPhotoCount == 0) {
						profilePhotos.clear()
					}
					profilePhotos.addAll(photos)
					// Example: 30 loaded plus a page of 15 gives 45; totalPhotoCount takes the
					// server count on every page.
					loadedPhotoCount += photos.size
					totalPhotoCount = result.count

					// Views are touched only while the fragment is at least STARTED; the counters
					// above change either way.
					if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
						getGroupTopView().bindGroup(group, profilePhotos, Glide.with(this@GroupFragment))
						if (profilePhotos.size > 0) {
							// The avatar shows the first profile photo, as the failure path
							// below does.
							val photo = profilePhotos.firstOrNull()
							if (photo != null) {
								val b: RequestBuilder<Drawable> = Glide.with(this@GroupFragment).asDrawable()
								val avatarScaled = pickPhotoSize(AppUtils.dpIntToPx(getPhotoView().context, 104), photo.src)
								val request: RequestBuilder<Drawable>
								if (avatarScaled != null && avatarScaled.src != null && !avatarScaled.src.isEmpty()) {
									request = b.load(avatarScaled.src)
								} else {
									request = b.load(group?.getLargePhoto())
								}
								request.circleCrop().into(this@GroupFragment.getPhotoView())
							}
						} else {
							Glide.with(this@GroupFragment).load(group?.getLargePhoto()).circleCrop().into(getPhotoView())
						}
					}

					callback?.success("Success")
				}

				// A failure stops further paging for this instance; while started, the header is
				// redrawn without photos and the avatar from what is held, and the callback is
				// still told of success.
				override fun fail(error: VKApiExecutionException) {
					loadingPhotos = false
					noMorePhotos = true

					if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
						getGroupTopView().bindGroup(group, null, Glide.with(this@GroupFragment))
						if (profilePhotos.size > 0) {
							val photo = profilePhotos.first()
							val b: RequestBuilder<Drawable> = Glide.with(this@GroupFragment).asDrawable()
							val avatarScaled = pickPhotoSize(AppUtils.dpIntToPx(getPhotoView().context, 104), photo.src)
							val request: RequestBuilder<Drawable>
							if (avatarScaled != null && avatarScaled.src != null && !avatarScaled.src.isEmpty()) {
								request = b.load(avatarScaled.src)
							} else {
								request = b.load(group?.getLargePhoto())
							}
							request.circleCrop().into(getPhotoView())
						} else {
							Glide.with(this@GroupFragment).load(group?.getLargePhoto()).circleCrop().into(getPhotoView())
						}
					}

					callback?.success("Success")
				}
			})
		} else {
			// Code -4 is reported when there is no group to load photos for.
			callback?.fail(VKApiExecutionException(-4, "photos.get", false, "Один из обязательных параметров null", Bundle.EMPTY))
		}
	}

	override fun getLayoutId(): Int {
		return R.layout.fragment_group
	}


	companion object



    /**
     * Receives the story menu's result: 0 removes the story from the group adapter and any other
     * result is ignored. It holds a strong reference to the fragment.
     */
    class StoryUpdateCallback(
        private val fragment: GroupFragment,
        private val story: Story
    ): ErrorSuccessCallback<Int>() {

        override fun onSuccess(result: Int) {
            when(result) {
                0 -> {
                    val adapter = fragment.getFeedAdapter() as? GroupHeadingFeedPostAdapter
                    adapter?.removeStory(story.story_id)
                }
            }
        }
    }
}
