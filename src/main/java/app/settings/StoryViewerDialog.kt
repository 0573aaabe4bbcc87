/*
 * Shows stories in a bottom sheet as a two-level pager: an outer ViewPager pages between users,
 * and each user page holds an inner ViewPager over that user's stories. newInstance puts the
 * starting story and the user lists in StoryHolder, and setupDialog reads them back into the
 * shared StoryViewModel before building the pagers. One ExoPlayer and one PlayerView belong to the
 * dialog and are moved into whichever video page is shown. The pages are found by tags built from
 * the user index and story position. lastUserIndex and lastStoryIndex record the page last passed
 * to playVideo, so repeated scroll and select events do not rebind or restart it. Menu actions
 * rebuild the list and show it in a new dialog instance, which needs the fragment manager passed
 * to newInstance.
 */
package app.settings

import app.kontakt.extensions.openUrl
import android.app.Dialog
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.ui.view.ToolbarStoryView
import com.alsarex.kontakt.utils.KList
import app.kontakt.extensions.*
import ui.callback.ErrorSuccessCallback
import ui.callback.SimpleViewListener
import app.data.StoryCache
import app.data.StoryHolder
import app.glide.BlurTransformation
import ui.FullscreenHelper
import app.util.ZoomFadePageTransformer
import app.util.ZoomOutPageTransformer
import app.util2.dpToPx
import fragment.viewmodel.StoryViewModel
import app.ui.PhotoView
import app.ui.SpinnerDrawable
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.vk.sdk.api.model.VKApiPhoto
import com.vk.sdk.api.model.VKApiPhotoSize
import okhttp3.OkHttpClient
import java.lang.ref.WeakReference
import java.util.ArrayList

class StoryViewerDialog : BottomSheetDialogFragment(), SimpleViewListener {

  interface StoryChangeListener {
    fun onStoryChanged(index: Int)
  }

  private var coverView: View? = null
  private var playerView: PlayerView? = null
  private var player: ExoPlayer? = null
  private var coverVisibility: Int = -1
  private var dimAlpha: Float = 1f
  private var isUsersFiltered = false
  private var toolbar: ToolbarStoryView? = null
  private var linkButton: MaterialButton? = null
  private var storiesPager: ViewPager? = null
  private var coverImage: ImageView? = null
  private var progressBar: ProgressBar? = null
  private var isFullscreen = false
  private var adapter: UserPagerAdapter? = null
  /**
   * One slot per user, holding the inner pager position last seen for that user. setupDialog
   * rebuilds it with one zero per user and sets the starting user's slot to the starting story.
   */
  private var userStoryIndexes: ArrayList<Int> = arrayListOf(0)
  private var currentUserIndex = 0
  /**
   * With lastStoryIndex, holds the page last passed to playVideo. -1 means nothing has played yet.
   * bindStory and the page listeners return early when a page matches it.
   */
  private var lastUserIndex = -1
  private var lastStoryIndex = -1
  /**
   * True after playVideo puts the PlayerView into a page frame. It is cleared only when
   * detachPlayer really removes it, and onViewTap acts only while it is true.
   */
  private var isCoverShown = false
  /**
   * Set by newInstance. showDialog does nothing while this is null, and the value is passed on to
   * the replacement dialogs that the menu actions open.
   */
  private var fragmentManager: FragmentManager? = null
  private val viewModel: StoryViewModel by activityViewModels()

  /**
   * Returns the outer index of the first user whose list holds the selected story, matching
   * story_id and owner_id. Example: for lists [[a,b],[c]] with c selected it returns 1. Returns 0
   * when nothing matches or the lists are not loaded.
   */
  private fun findCurrentUserIndex(): Int {
    viewModel.stories.value?.forEachIndexed { userIndex, stories ->
      stories.forEachIndexed { _, current ->
        if (viewModel.story.value != null && viewModel.story.value?.story_id == current.story_id &&
          viewModel.story.value?.owner_id == current.owner_id
        ) {
          return userIndex
        }
      }
    }
    return 0
  }

  /**
   * Same search as findCurrentUserIndex, but returns both the user index and the story index. For
   * [[a,b],[c]] with c selected it returns (1, 0), and it returns (0, 0) when nothing matches.
   */
  private fun findStoryPosition(): Pair<Int, Int> {
    viewModel.stories.value?.forEachIndexed { userIndex, stories ->
      stories.forEachIndexed { index, current ->
        if (viewModel.story.value != null &&
          viewModel.story.value?.story_id == current.story_id &&
          viewModel.story.value?.owner_id == current.owner_id
        ) {
          return Pair(userIndex, index)
        }
      }
    }
    return Pair(0, 0)
  }

  class StoryPagerAdapter(
      private val glide: RequestManager,
      private val stories: KList<Story>,
      private val userIndex: Int,
      private var clickListener: View.OnClickListener?,
      private var indexListener: StoryChangeListener?,
      private var pageListener: SimpleViewListener?
  ) : PagerAdapter() {

    override fun isViewFromObject(view: View, o: Any): Boolean {
      return view === o
    }

    override fun getCount(): Int {
      return stories.size
    }

    /**
     * Builds one of three page kinds: a zoomable photo, a video frame holding a cover and a
     * spinner, or an empty ImageView for stories with neither, so the pager still has a view at
     * every position.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
      val displayWidth: Int = container.context.resources.displayMetrics.widthPixels
      val story: Story = stories[position]
      val photo: VKApiPhoto ?= story.photo
      val video: Video ?= story.video
      var builder: RequestBuilder<Drawable> = glide.asDrawable()
      if (photo != null) {
        val photoView = PhotoView(container.context)
        // With blurring on, the first entry in photo.src is loaded blurred as the thumbnail, and
        // it shows until the chosen size arrives.
        if (container.context.isBlurredPhotosEnabled()) {
          val thumbnail: RequestBuilder<Drawable> = builder.clone().load(photo.src.first()?.src)
              .transform(BlurTransformation(1), CenterCrop())
          builder = builder.thumbnail(thumbnail)
        }
        val photoSize: VKApiPhotoSize ?= pickPhotoSize(displayWidth, photo.src)
        val request: RequestBuilder<Drawable> = builder.load(photoSize?.src)
        request.placeholder(SpinnerDrawable(photoView.context)).into(photoView)
        // The tapped view is not passed on. The dialog gives fullscreenToggleListener here, and
        // that listener ignores its argument and toggles fullscreen.
        photoView.setOnClickListener(View.OnClickListener {
          clickListener?.onClick(null)
        })
        container.addView(photoView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT)
        return photoView
      } else if (video != null) {
        // Tags let the dialog find this page's frame, cover and progress bar when playback starts
        val frame = FrameLayout(container.context)
        // playVideo rebuilds these exact strings from the user and story indexes, so the two
        // formats must stay identical or the video is never found.
        frame.setTag("VPFL&" + userIndex + "#" + position)
        frame.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        val cover = ImageView(container.context)
        val vlp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        cover.layoutParams = vlp
        cover.tag = "CVPFL&" + userIndex + "#" + position
        // The full cover prefers the largest size (640, then 320, then 130). The blurred thumbnail
        // below tries them in the opposite order. Example: with only photo_320 set, both pick
        // photo_320.
        val coverUrl = if (!video.photo_640.isNullOrEmpty())
          video.photo_640
        else if (!video.photo_320.isNullOrEmpty())
          video.photo_320
        else video.photo_130
        val thumbCoverUrl = if (!video.photo_130.isNullOrEmpty())
          video.photo_130
        else if (!video.photo_320.isNullOrEmpty())
          video.photo_320
        else video.photo_640
        if (container.context.isBlurredPhotosEnabled()) {
          builder = builder.thumbnail(builder.clone().load(thumbCoverUrl)
              .transform(BlurTransformation(1), CenterCrop()))
        }
        builder.load(coverUrl).into(cover)
        frame.addView(cover)
        val progress = ProgressBar(container.context)
        val plp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        progress.setIndeterminate(true)
        val selected = container.context.getSelectedColor()
        progress.indeterminateDrawable?.setColorFilter(selected, PorterDuff.Mode.MULTIPLY)
        progress.setLayoutParams(plp)
        progress.setTag("PBVPFL&" + userIndex + "#" + position)
        plp.gravity = Gravity.CENTER
        frame.addView(progress)
        container.addView(frame, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT)
        // Building a video page reports its position at once. Through UserPagerAdapter this
        // reaches the dialog's listener, which binds and plays the story at that position in the
        // outer pager's current user.
        indexListener?.onStoryChanged(position)
        return frame
      } else {
        val v = ImageView(container.context)
        container.addView(v, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT)
        return v
      }
    }

    override fun getItemPosition(`object`: Any): Int {
      // POSITION_NONE makes each notifyDataSetChanged destroy and rebuild every live page.
      // refreshUserAdapter relies on this so that removed stories disappear.
      return PagerAdapter.POSITION_NONE
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
      val v = `object` as? View
      v?.let {
        // The dialog's onViewTap is called with the page before it is removed. If that page is the
        // frame holding the shared PlayerView, the player is detached from it first.
        pageListener?.onViewTap(it)
        container.removeView(it)
      }
    }
  }

  class UserPagerAdapter(
      private var glide: RequestManager,
      private val story: Story?,
      private val stories: KList<KList<Story>>,
      private var clickListener: View.OnClickListener?,
      private var pageChangeListener: ViewPager.OnPageChangeListener,
      private var indexListener: StoryChangeListener?,
      private var mediaListener: SimpleViewListener?
  ) : PagerAdapter() {
    /**
     * Inner adapters, cached by user position, so a user page that is rebuilt reuses its adapter
     * and refreshUserAdapter can reach it.
     */
    private val adapters = HashMap<Int, StoryPagerAdapter>()

    override fun isViewFromObject(view: View, o: Any): Boolean {
      return view === o
    }

    override fun getCount(): Int {
      return stories.size
    }

    private fun getUserAdapter(position: Int): StoryPagerAdapter {
      // Adapters are cached by user position. A new one is made the first time a position is shown,
      // in whatever order the pages are built.
      return if (!adapters.containsKey(position)) {
        val ad = StoryPagerAdapter(
            glide,
            stories[position],
            position,
            clickListener,
            object : StoryChangeListener {
              // Looked up on each call instead of captured, so the index goes to whatever listener
              // the outer adapter holds at that moment.
              override fun onStoryChanged(index: Int) {
                getStoryChangeListener()?.onStoryChanged(index)
              }
            },
            mediaListener
        )
        adapters[position] = ad
        ad
      } else {
        adapters[position]!!
      }
    }

    /**
     * Finds where the dialog's starting story sits in this user's list, matching on story_id
     * alone, and returns 0 when the story is absent or the position is out of range.
     */
    private fun findStartIndex(position: Int): Int {
      if (position < stories.size) {
        stories[position]?.let {
          it.forEachIndexed { storyIndex, current ->
            if (story != null && story.story_id == current.story_id
            ) {
              return storyIndex
            }
          }
        }
      }
      return 0
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
      val inflater = LayoutInflater.from(container.context)
      val layout = inflater.inflate(R.layout.stories_pager, container, false)
      val tabs = layout.findViewById<TabLayout>(R.id.tabs)
      val viewPager = layout.findViewById<ViewPager>(R.id.viewpager)
      viewPager.adapter = getUserAdapter(position)
      // The inflated pager is new, so clearing first guarantees exactly one forwarding listener.
      // Each callback is forwarded to the dialog's StoryPageChangeListener.
      viewPager.clearOnPageChangeListeners()
      viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
          getPageChangeListener().onPageScrollStateChanged(state)
          // When the scroll settles, the current item is reported again as selected, so the dialog
          // binds and plays the page even if no selection event came.
          if (state == ViewPager.SCROLL_STATE_IDLE) {
            val index = viewPager.currentItem
            getPageChangeListener().onPageSelected(index)
          }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
          getPageChangeListener().onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageSelected(position: Int) {
          getPageChangeListener().onPageSelected(position)
        }
      })
      viewPager.currentItem = findStartIndex(position)
      viewPager.adapter?.notifyDataSetChanged()
      viewPager.setPageTransformer(false, ZoomFadePageTransformer())
      // androidx ViewPager raises a limit below 1 to 1, so the neighbouring stories are still
      // built, and building a video page reports its position through onStoryChanged.
      viewPager.offscreenPageLimit = 0
      tabs.setupWithViewPager(viewPager)
      // The tab dots are shown only when the user has more than one story.
      tabs.visibility = if (stories[position].size > 1) View.VISIBLE else View.GONE
      container.addView(layout, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT)
      return layout
    }

    override fun getItemPosition(`object`: Any): Int {
      return PagerAdapter.POSITION_NONE
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
      container.removeView(`object` as View)
    }

    fun getUserStories(): KList<KList<Story>> {
      return stories
    }

    fun getStoryChangeListener(): StoryChangeListener? {
      return indexListener
    }

    fun getPageChangeListener(): ViewPager.OnPageChangeListener {
      return pageChangeListener
    }

    fun setGlide(glide: RequestManager) {
      this.glide = glide
    }

    /**
     * Rebuilds all outer pages, then the cached inner adapter for that user, so the changed story
     * list for that user is shown.
     */
    fun refreshUserAdapter(index: Int) {
      notifyDataSetChanged()
      adapters[index]?.notifyDataSetChanged()
    }
  }

  /**
   * Kept in a field because the toolbar holds it only through a WeakReference (set in
   * setupDialog). Without this strong reference it could be collected.
   */
  private val toolbarListener = object : ToolbarStoryView.StoryListener {
    override fun onUserClick(
        view: View,
        user: User
    ) {
      view.context.openUserProfile(user)
    }

    override fun onGroupClick(view: View, owner: Group) {
      view.context.openGroup(owner)
    }

    override fun onCloseClick(view: View) {
      dismissAllowingStateLoss()
    }

    override fun onMenuClick(view: View, story: Story) {
      var currentStory = story
      // When the full cache is shown, the menu acts on the cache entry at the current user and
      // that user's remembered story index, instead of on the story the toolbar passed in.
      if (!isUsersFiltered) {
        currentStory = StoryCache.getAllStories()[currentUserIndex][userStoryIndexes[currentUserIndex]]
      }
      activity?.let { act ->
        act.showStoryMenu(view, currentStory, object : ErrorSuccessCallback<Int>() {
          override fun onSuccess(result: Int) {
            // Result 0 removes the current story and reopens the viewer. Result 1 removes all of
            // this user's stories.
            when (result) {
              0 -> nextStory()
              1 -> removeCurrentUserAndShowNext()
            }
          }
        })
      }
    }
  }

  /**
   * Listener for every inner story pager. It binds and plays the story at the given position for
   * the user on the outer pager's current page, and records that position in userStoryIndexes.
   */
  private inner class StoryPageChangeListener : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
      // The pager reports position 0 with zero offset while it rests on the first page, so that
      // event is skipped instead of replaying the first story.
      if (position == 0 && positionOffset == 0f && positionOffsetPixels == 0) {
        return
      }
      val stories = viewModel.stories.value!!
      val userPosition = (storiesPager?.currentItem ?: 0)
      // Pages that are already playing are ignored, so the continuous stream of scroll events does
      // not restart the video.
      if (lastUserIndex == userPosition && lastStoryIndex == position) {
        return
      }
      if (userPosition < stories.size && position < stories[userPosition].size) {
        val s = stories[userPosition][position]
        bindStory(s, userPosition, position)
        playVideo(s, userPosition, position)
      }
      // The position is stored under currentUserIndex. The outer pager's onPageSelected keeps that
      // index up to date.
      if (userStoryIndexes[currentUserIndex] != position) {
        userStoryIndexes[currentUserIndex] = position
      }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageSelected(position: Int) {
      val stories = viewModel.stories.value!!
      val userPosition = (storiesPager?.currentItem ?: 0)
      if (lastUserIndex == userPosition && lastStoryIndex == position) {
        return
      }
      if (userPosition < stories.size && position < stories[userPosition].size) {
        val s = stories[userPosition][position]
        bindStory(s, userPosition, position)
        playVideo(s, userPosition, position)
      }
      if (userStoryIndexes[currentUserIndex] != position) {
        userStoryIndexes[currentUserIndex] = position
      }
    }
  }

  /**
   * Removes every story of the current user from the cache and from the adapter's list, then
   * reopens the viewer on a neighbouring user.
   */
  private fun removeCurrentUserAndShowNext() {
    adapter?.let {
      val stories = it.getUserStories()
      // The target is computed before removal. Example: with 3 users, removing user 2 targets 1.
      // Removing user 0 keeps 0, which after removal is the former user 1. With a single user the
      // target is -1, and the dialog just closes.
      val newIndex = if (currentUserIndex >= stories.size - 1) {
        currentUserIndex - 1
      } else {
        currentUserIndex
      }
      StoryCache.removeUserStories(stories[currentUserIndex][0].owner_id)
      var currentIndex = 0
      for (userStories in it.getUserStories()) {
        val first = userStories.firstOrNull()
        // Found by the owner_id of the current user's first story, and only the first matching
        // entry is removed.
        if (first != null && first.owner_id == stories[currentUserIndex][0].owner_id) {
          it.getUserStories().removeAt(currentIndex)
          break
        }
        currentIndex++
      }
      dismissAllowingStateLoss()
      if (stories.isNotEmpty() && newIndex >= 0) {
        StoryViewerDialog.newInstance(stories[newIndex][0], stories, fragmentManager)
            .showDialog()
      }
    }
  }

  private fun nextStory() {
    val all = StoryCache.getAllStories()
    val newList = all[currentUserIndex]
    var storyIndex = userStoryIndexes[currentUserIndex]
    val beforeSize = newList.size
    // StoryCache.removeStory may or may not shrink this same list. Comparing sizes removes the
    // story here only when the cache did not, so it leaves the list exactly once.
    StoryCache.removeStory(newList[storyIndex])
    if (beforeSize == newList.size) {
      newList.removeAt(storyIndex)
    }
    if (newList.isNotEmpty()) {
      adapter?.refreshUserAdapter(currentUserIndex)
      // Removing the last story steps back one. Example: with 3 stories, removing index 2 leaves
      // size 2, and the index becomes 1.
      if (storyIndex >= newList.size) {
        storyIndex--
      }
      userStoryIndexes[currentUserIndex] = storyIndex
      val newStory = all[currentUserIndex][storyIndex]
      StoryViewerDialog.newInstance(newStory, all, fragmentManager)
          .also {
            dismissAllowingStateLoss()
            it.showDialog()
          }
    } else {
      // The user's emptied entry is removed here only when this list is not the object
      // StoryCache.getStories() returns.
      if (StoryCache.getStories() !== all) {
        all.removeAt(currentUserIndex)
        userStoryIndexes.removeAt(currentUserIndex)
      }
      if (all.isNotEmpty()) {
        // Opens the user at the same index, or the new last user when the removed one was last.
        // Example: 3 users, remove user 2 → size 2, user 1 is shown.
        val story = all.get(minOf(currentUserIndex, all.size - 1))[0]
        StoryViewerDialog.newInstance(story, all, fragmentManager)
            .also {
              dismissAllowingStateLoss()
              it.showDialog()
            }
      } else {
        dismissAllowingStateLoss()
      }
    }
  }

  /**
   * Updates the toolbar and link button for a story. This is skipped when the page was the last
   * one played; the callers run it before playVideo records the new page.
   */
  private fun bindStory(story: Story, user: Int, index: Int) {
    if (lastUserIndex == user && lastStoryIndex == index) {
      return
    }
    this.context?.let {
      toolbar?.bind(story, Glide.with(this))
    }
    // The button is hidden when the story has neither link text nor URL. Its label prefers the
    // text and falls back to the URL.
    linkButton?.visibility = if (story.link_text.isEmpty() && story.link_url.isEmpty()) View.GONE else View.VISIBLE
    linkButton?.text = if (story.link_text.isNotEmpty()) story.link_text else if (story.link_url.isNotEmpty()) story.link_url else ""
    linkButton?.setOnClickListener { view -> onLinkClick(story, this, view) }
  }

  private fun animateLinkButton(hide: Boolean) {
    if (hide) hideLinkButton()
    else showLinkButton()
  }

  private fun showLinkButton() {
    linkButton?.animate()
      ?.translationY(0F)
      ?.setInterpolator(AccelerateInterpolator())
      ?.setDuration(200)
      ?.start()
  }

  private fun hideLinkButton() {
    linkButton?.let { button ->
      context?.let {
        button.animate()
          .translationY(button.height.toFloat() + it.dpToPx(80))
          .setInterpolator(DecelerateInterpolator())
          .setDuration(240)
          .start()
      }
    }
  }

  /**
   * Does nothing while the fragment has no activity. When the fragment has one, the toolbar is
   * toggled and the link button hides in fullscreen and shows otherwise.
   */
  private fun setFullscreen(fullscreen: Boolean) {
    activity?.let {
      this.isFullscreen = fullscreen
      FullscreenHelper.setFullscreenState(it, this.toolbar, fullscreen)
      animateLinkButton(this.isFullscreen)
    }
  }

  /**
   * Moves the shared player to the video page at user i, story j and starts it. Playback stops and
   * the indexes are recorded first, so a photo page also updates the deduplication state and
   * leaves the player detached and stopped.
   */
  private fun playVideo(story: Story, i: Int, j: Int) {
    if (player?.isPlaying == true) {
      player?.stop()
    }
    lastUserIndex = i
    lastStoryIndex = j
    playerView?.let {
      detachPlayer(it)
    }
    // Stories without a video, or whose video has no MP4 URI, end here with nothing playing.
    val video = (story.video ?: return)
    val uri = video.getMp4Uri()
    if (uri.isNullOrEmpty()) {
      return
    }
    // Returns when the page with this tag has not been built yet. Building it later calls
    // onStoryChanged, which comes back here.
    val frame = storiesPager?.findViewWithTag<FrameLayout>("VPFL&" + i + "#" + j) ?: return
    frame.addView(playerView)
    hideNavButtons()
    isCoverShown = true
    coverView = frame
    // Removing before adding keeps exactly one registration of the listener, however many times a
    // video is started.
    player?.removeListener(playerListener)
    player?.addListener(playerListener)
    playerView?.requestFocus()
    playerView?.setPlayer(player)
    // When the controller is hidden, the dialog goes fullscreen, and when it shows, fullscreen
    // ends.
    playerView?.setControllerVisibilityListener( PlayerControlView.VisibilityListener { visibility ->
      setFullscreen(visibility != View.VISIBLE)
    })
    coverImage = storiesPager?.findViewWithTag<ImageView>("CVPFL&" + i + "#" + j)
    progressBar = storiesPager?.findViewWithTag<ProgressBar>("PBVPFL&" + i + "#" + j)
    // The PlayerView was added last, so the cover and spinner are raised above it. They hide the
    // video until playerListener calls clearCover.
    coverImage?.bringToFront()
    progressBar?.bringToFront()
    context?.let {
      val app = activity?.application as? App?
      val cache = app?.storyCache
      // When the application has a story cache, media is read through it, with OkHttp and this
      // dialog's httpClient fetching misses. Otherwise a default data source is used.
      val dataSource: DataSource.Factory = cache?.let {
        CacheDataSource.Factory()
          .setCache(cache)
          .setUpstreamDataSourceFactory(OkHttpDataSource.Factory { request -> httpClient.newCall(request) })
      } ?: DefaultDataSourceFactory(it)
      val videoSource = ProgressiveMediaSource.Factory(dataSource)
          .createMediaSource(MediaItem.fromUri(uri))
      player?.setMediaSource(videoSource)
      player?.prepare()
      player?.repeatMode = Player.REPEAT_MODE_ALL
      player?.playWhenReady = true
    }
  }

  private fun hideNavButtons() {
    playerView?.findViewById<ImageButton>(R.id.exo_next)
        ?.visibility = View.GONE
    playerView?.findViewById<ImageButton>(R.id.exo_prev)
        ?.visibility = View.GONE
  }

  /**
   * Takes the PlayerView out of its current parent. A null view, a view without a parent, or one
   * not in its parent's children is left alone, and isCoverShown stays unchanged.
   */
  private fun detachPlayer(view: PlayerView?) {
    val p = view?.parent as? ViewGroup
    val cover = p?.findViewWithTag<ImageView>("video_cover")
    cover?.visibility = View.VISIBLE
    p?.let {
      val index = it.indexOfChild(view)
      if (index >= 0) {
        p.removeViewAt(index)
        isCoverShown = false
      }
    }
  }

  /**
   * Hides and forgets the cover image and spinner of the page currently playing, so later calls do
   * nothing until playVideo finds new ones.
   */
  fun clearCover() {
    progressBar?.visibility = View.GONE
    progressBar = null
    coverImage?.visibility = View.GONE
    coverImage = null
  }

  private val playerListener = object : Player.Listener{
    override fun onPlaybackStateChanged(state: Int) {
      when (state) {
        // A ready player shows its first frame, so the cover is removed. A finished video is
        // rewound and paused.
        Player.STATE_READY -> clearCover()
        Player.STATE_ENDED -> {
          clearCover()
          playerView?.player?.seekTo(0)
          playerView?.player?.playWhenReady = false
        }
      }
      // The screen stays on during buffering and playback, and is released when the player is idle
      // or ended.
      playerView?.keepScreenOn =
        !(state == Player.STATE_IDLE || state == Player.STATE_ENDED)
    }

    override fun onPlayerError(error: ExoPlaybackException) {
      clearCover()
    }
  }

  override fun onResume() {
    super.onResume()
    player?.apply{
      // Only a READY player is resumed or paused. A player that is still buffering keeps its
      // playWhenReady value.
      if(playbackState == Player.STATE_READY){
        playWhenReady = true

      }
    }
  }

  override fun onPause() {
    super.onPause()
    player?.apply{
      if(playbackState == Player.STATE_READY){
        playWhenReady = false
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // adapter is created later in setupDialog, so this has an effect only when an adapter already
    // exists on this instance.
    adapter?.setGlide(Glide.with(this))
  }

  private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
    override fun onSlide(bottomSheet: View, slideOffset: Float) {
    }

    override fun onStateChanged(bottomSheet: View, newState: Int) {
      when (newState) {
        BottomSheetBehavior.STATE_DRAGGING -> {
        }
        BottomSheetBehavior.STATE_EXPANDED -> {
        }
        // Collapsing or hiding the sheet closes the dialog. The other states change nothing.
        BottomSheetBehavior.STATE_COLLAPSED -> this@StoryViewerDialog.dismissAllowingStateLoss()
        BottomSheetBehavior.STATE_SETTLING -> {
        }
        BottomSheetBehavior.STATE_HIDDEN -> this@StoryViewerDialog.dismissAllowingStateLoss()
      }
    }
  }

  fun showDialog() {
    // Nothing is shown without a fragment manager. An IllegalStateException from show is dropped,
    // and the dialog then does not appear.
    try {
      fragmentManager?.let {
        show(it, tag)
      }
    } catch (ignored: IllegalStateException) {
    }
  }

  override fun setupDialog(dialog: Dialog, style: Int) {
    val contentView: View = View.inflate(context, R.layout.fragment_storyviewer, null)
    var startIndex = 0
    // The starting story and lists are read from StoryHolder only when newInstance marked the
    // arguments.
    arguments?.let {
      if (it.containsKey(HAS_STORY)) {
        val story = StoryHolder.getStory()
        viewModel.postStory(story)
        val stories = StoryHolder.getStories()
        stories?.apply {
          viewModel.postStories(stories)
          val size = this.size
          val originalSize = StoryCache.getAllStories().size
          // A list shorter than the full cache means only some users are shown. onMenuClick then
          // uses the toolbar's story instead of the cache entry.
          isUsersFiltered = size != originalSize // if short list of users
          if (story != null) {
            // The starting user is found by the owner_id of each list's first story, and the start
            // index by story id within that list.
            currentUserIndex = stories.indexOfFirst { storyList ->
              val cs = storyList.firstOrNull()
              cs != null && cs.owner_id == story.owner_id
            }
            val userStories = stories.get(currentUserIndex)
            startIndex = userStories.indexOfFirst { s -> s.id == story.id }
          }
        }
      }
    }
    if (viewModel.stories.value == null) {
      viewModel.postStories(KList<KList<Story>>())
    }
    // One zero per user. Example: 3 users gives [0,0,0], and the starting user's slot is then set
    // to startIndex below.
    userStoryIndexes = ArrayList<Int>(viewModel.stories.value!!.size).apply {
      var i = 0
      while (i < viewModel.stories.value!!.size) {
        add(0)
        i++
      }
    }
    // An empty user list leaves nothing to show, so the dialog closes before any view is bound.
    if (currentUserIndex == 0 && userStoryIndexes.isEmpty()) {
      dismissAllowingStateLoss()
      return
    }
    userStoryIndexes[currentUserIndex] = startIndex
    storiesPager = contentView.findViewById<ViewPager>(R.id.stories_pager)
    toolbar = contentView.findViewById<ToolbarStoryView>(R.id.dialog_toolbar)
    linkButton = contentView.findViewById(R.id.link_button)
    toolbar?.listener = WeakReference(toolbarListener)
    dialog.setContentView(contentView)
    val parent = contentView.parent as View
    val params = parent.layoutParams as CoordinatorLayout.LayoutParams
    val behavior = params.behavior
    behavior?.run {
      if (this is BottomSheetBehavior<*>) {
        this.setBottomSheetCallback(sheetCallback)
        // The sheet is expanded at setup and again when shown, so it opens at full height instead
        // of collapsed, which would dismiss it through sheetCallback.
        this.state = BottomSheetBehavior.STATE_EXPANDED
      }
    }
    dialog.setOnShowListener {
      behavior?.run {
        if (this is BottomSheetBehavior<*>) {
          this.state = BottomSheetBehavior.STATE_EXPANDED
        }
      }
    }
    if (viewModel.story.value == null) {
      viewModel.selectFirstStory()
    }
    context?.let { ctx->
      playerView = PlayerView(ctx.applicationContext)
      playerView?.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
      val trackSelector = DefaultTrackSelector(ctx)
      // Buffers at least 3 s and at most 5 s, starts after 1.5 s of media and resumes after 2.5 s
      // following a rebuffer. Duration limits take priority over byte limits.
      val loadControl =
        DefaultLoadControl.Builder()
          .setAllocator(DefaultAllocator(true, 16))
          .setBufferDurationsMs(3 * 1000, 5 * 1000, 1500, 2500)
          .setPrioritizeTimeOverSizeThresholds(true)
          .build()
      val renderersFactory = DefaultRenderersFactory(ctx)
      player = SimpleExoPlayer.Builder(ctx.applicationContext, renderersFactory)
        .setTrackSelector(trackSelector)
        .setLoadControl(loadControl)
        .build()
      playerView?.setUseController(true)
      playerView?.player = player
    }
    // The adapter is built once per dialog instance. The new instance opened after each menu
    // action builds its own.
    if (adapter == null) {
      adapter = UserPagerAdapter(
          Glide.with(this),
          viewModel.story.value,
          viewModel.stories.value!!,
          fullscreenToggleListener,
          StoryPageChangeListener(),
          object : StoryChangeListener {
            // Receives video page positions from the inner adapters, and binds and plays the story
            // at that position for the user on the outer current page.
            override fun onStoryChanged(index: Int) {
              val stories = viewModel.stories.value!!
              val userPosition = (storiesPager?.currentItem ?: 0)
              if (userPosition < stories.size && index < stories[userPosition].size) {
                val s = stories[userPosition][index]
                bindStory(s, userPosition, index)
                playVideo(s, userPosition, index)
              }
            }
          },
          this
      )
    }
    storiesPager?.adapter = adapter
    storiesPager?.clearOnPageChangeListeners()
    storiesPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {
      }

      // Selecting a user records it as current and starts that user's first story, whatever
      // position userStoryIndexes holds for that user.
      override fun onPageSelected(position: Int) {
        currentUserIndex = position
        val stories = viewModel.stories.value!!
        if (position >= stories.size || stories[position].size <= 0) {
          return
        }
        val s = stories[position]
        val story = s.first()
        bindStory(story, position, 0)
        playVideo(stories[position][0], position, 0)
      }

      // Bound on every scroll event, but the video restarts only when the first story of the page
      // under the scroll is not already playing.
      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val stories = viewModel.stories.value!!
        if (position >= stories.size || stories[position].size <= 0) {
          return
        }
        val s = stories[position]
        val story = s.first()
        bindStory(story, position, 0)
        if (lastUserIndex == position && lastStoryIndex == 0) {
          return
        }
        playVideo(stories[position][0], position, 0)
      }
    })

    storiesPager?.setPageTransformer(false, ZoomOutPageTransformer())
    storiesPager?.offscreenPageLimit = 0
    // The outer pager is moved to the selected story's user, and that story is bound at its found
    // position.
    storiesPager?.currentItem = findCurrentUserIndex()
    storiesPager?.adapter?.notifyDataSetChanged()
    viewModel.story.value?.let {
      val pos = findStoryPosition()
      bindStory(it, pos.first, pos.second)
    }
  }

  private fun onLinkClick(
      story: Story,
      fragment: StoryViewerDialog,
      view: View
  ) {
    // A link with text but no URL shows the button, but tapping it does nothing.
    if (story.link_url.isNotEmpty()) {
      story.link_url.openUrl(fragment.context)
    }
  }

  private val httpClient: OkHttpClient = OkHttpClient.Builder()
    .build()

  /**
   * Called by StoryPagerAdapter.destroyItem. When the destroyed page is the frame holding the
   * player, the controller listener is replaced by a no-op so that hiding the controller no longer
   * toggles fullscreen, and the player is detached and hidden.
   */
  override fun onViewTap(view: View) {
    if (isCoverShown && coverView != null && coverView == view && playerView != null) {
      val detachedPlayerView = playerView
      this@StoryViewerDialog.playerView?.setControllerVisibilityListener( PlayerControlView.VisibilityListener { v ->
        ignoreControllerVisibility(v)
      })
      detachPlayer(detachedPlayerView)
      coverVisibility = -1
      detachedPlayerView?.visibility = View.INVISIBLE
    }
  }

  private val fullscreenToggleListener = View.OnClickListener { view -> onToggleClick(this, view) }

  private fun onToggleClick(viewer: StoryViewerDialog, view: View) {
    viewer.setFullscreen(!viewer.isFullscreen)
  }

  private fun ignoreControllerVisibility(v: Int) {

  }

  override fun onDestroyView() {
    // The view is detached before the player is released. Nulling player and coverView makes later
    // callbacks do nothing.
    detachPlayer(playerView)
    player?.release()
    player = null
    coverView = null
    super.onDestroyView()
  }

  fun setFragmentManager(fm: FragmentManager?) {
    fragmentManager = fm
  }

  companion object {
    private const val HAS_STORY = "StoryViewerFragment.has_story"

    /**
     * If the list is empty, the story is wrapped in a one-user list; this adds to the caller's
     * list. The arguments carry only a flag, while the story and lists travel through StoryHolder.
     */
    fun newInstance(
        story: Story,
        stories: KList<KList<Story>>,
        fragmentManager: FragmentManager?
    ): StoryViewerDialog {
      if (stories.isEmpty()) {
        val list = KList<Story>()
        list.add(story)
        stories.add(list)
      }
      val args = Bundle()
      args.putBoolean(HAS_STORY, true)
      StoryHolder.setStory(story)
      StoryHolder.setStories(KList(stories))
      val fragment = StoryViewerDialog()
      fragment.arguments = args
      fragment.setFragmentManager(fragmentManager)
      return fragment
    }
  }

}
