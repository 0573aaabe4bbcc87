package com.alsarex.kontakt

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.animation.TranslateAnimation
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.activity.RewardActivity
import ui.callback.MenuClickListener
import ui.callback.RefreshListener
import ui.callback.WeakListenerHolder
import com.alsarex.kontakt.activity.BirthdaysActivity
import com.alsarex.kontakt.activity.DocsActivity
import com.alsarex.kontakt.activity.FavouritesActivity
import com.alsarex.kontakt.activity.ImportantMessagesActivity
import com.alsarex.kontakt.activity.LikedActivity
import com.alsarex.kontakt.activity.MusicActivity
import com.alsarex.kontakt.activity.ProfileEditActivity
import com.alsarex.kontakt.activity.SearchActivity
import com.alsarex.kontakt.activity.ShopStickersActivity
import com.alsarex.kontakt.adapter.NavigationAdapter
import com.alsarex.kontakt.events.FriendsGroupsTabEvent
import com.alsarex.kontakt.events.UpdateAccountInfo
import com.alsarex.kontakt.events.UpdateUnreadAnswersCounterEvent
import com.alsarex.kontakt.events.UpdateUnreadFriendsCounterEvent
import com.alsarex.kontakt.events.UpdateUnreadMessagesCounterEvent
import com.alsarex.kontakt.fragment.MessagesControlFragment
import com.alsarex.kontakt.fragment.UserFragment
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.presentation.ui.activity.result.EditStoryPhotoObserver
import com.alsarex.kontakt.presentation.ui.activity.result.StoryGalleryPickerObserver
import com.alsarex.kontakt.utils.NpaLinearLayoutManager
import com.alsarex.kontakt.utils.StoryUploadHandler
import com.alsarex.kontakt.vk.api.model.KMainStartInfoResponse
import com.alsarex.kontakt.vk.api.model.VKApiAccountCountersResponse
import com.bumptech.glide.Glide
import com.bumptech.glide.manager.SupportRequestManagerFragment
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import dialogs.DialogHelper
import app.kontakt.extensions.*
import app.settings.AnswersFragment
import app.settings.BaseFragment
import app.settings.FriendsFragment
import app.settings.NewsFragment
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import navigation.AppLog
import app.res.ChatHost
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.data.AccountCountersCache
import app.data.AdManager
import app.data.TokenStore
import app.util.AppUtils
import app.util.PrefsHelper
import app.util.VkLinkParser
import kotlinx.coroutines.withContext
import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveAccountFields
import app.kontakt.extensions.isOffline
import io.realm.Realm

class MainActivity : RewardActivity(), ChatHost {

    inner class FragmentCache {
        private val fragments = hashMapOf<Int, Fragment>()
        fun getFragment(id: Int) = fragments[id]
    }

    private var answersCount = 0
    private var messagesCount = 0
    private var friendsCount = 0
    private lateinit var mBottomNavigationView: BottomNavigationView
    private var lastItemId: Int? = null

    private var fragmentCache: FragmentCache? = null

    private var savedTab: Int = 0
    private var currentUser: User? = null

    private var lastBackPressTime = 0L
    private var lastTab = 0
    private var drawerLayout: DrawerLayout? = null
    private var navigationAdapter: NavigationAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var navigationView: NavigationView? = null

    private lateinit var editStoryPhotoObserver: EditStoryPhotoObserver
    private lateinit var storyGalleryPicker: StoryGalleryPickerObserver
    private lateinit var storyUploadHandler: StoryUploadHandler

    private val drawerListener = object : MenuClickListener {
        override fun onMenuClick() {
            val layout = drawerLayout ?: return
            val view = navigationView ?: return
            if (layout.isDrawerOpen(view)) {
                layout.closeDrawer(view)
            } else {
                layout.openDrawer(view)
            }
        }
    }

    private val navigationListener = object : NavigationAdapter.NavigationListener {
        override fun onNavigationClick(view: android.view.View?, itemId: Int, position: Int, isLongClick: Boolean) {
            when (itemId) {
                2 -> { // news
                    selectNavigationItem(itemId)
                    if (!isLongClick) {
                        mBottomNavigationView.selectedItemId = R.id.navigation_news
                    }
                    drawerLayout?.closeDrawers()
                }
                3 -> { // messages
                    selectNavigationItem(itemId)
                    if (!isLongClick) {
                        mBottomNavigationView.selectedItemId = R.id.navigation_messages
                    }
                    drawerLayout?.closeDrawers()
                }
                4 -> { // important messages
                    startActivity(Intent(this@MainActivity, ImportantMessagesActivity::class.java))
                    drawerLayout?.closeDrawers()
                }
                5 -> { // cloud: own page
                    this@MainActivity.openUserProfile(APIManager.getUserId())
                    drawerLayout?.closeDrawers()
                }
                6 -> { // friends
                    selectNavigationItem(itemId)
                    if (!isLongClick) {
                        mBottomNavigationView.selectedItemId = R.id.navigation_friends
                        EventBus.getDefault().post(FriendsGroupsTabEvent(0))
                    }
                    drawerLayout?.closeDrawers()
                }
                7 -> { // groups
                    selectNavigationItem(itemId)
                    if (!isLongClick) {
                        mBottomNavigationView.selectedItemId = R.id.navigation_friends
                        EventBus.getDefault().post(FriendsGroupsTabEvent(1))
                    }
                    drawerLayout?.closeDrawers()
                }
                8 -> { // birthdays
                    this@MainActivity.startActivityWithInts(BirthdaysActivity::class.java,
                            mapOf("FriendsGroupsFragment.user" to APIManager.getUserId()))
                    drawerLayout?.closeDrawers()
                }
                9 -> { // settings
                    this@MainActivity.openSettings(currentUser, "main")
                    drawerLayout?.closeDrawers()
                }
                10 -> { // profile edit
                    currentUser?.let {
                        this@MainActivity.startActivityWithParcelables(
                            ProfileEditActivity::class.java,
                            mapOf("com.alsarex.kontakt.adapter.user" to it),
                        )
                    }
                    drawerLayout?.closeDrawers()
                }
                11 -> { // answers
                    selectNavigationItem(itemId)
                    if (!isLongClick) {
                        mBottomNavigationView.selectedItemId = R.id.navigation_answers
                    }
                    drawerLayout?.closeDrawers()
                }
                12 -> { // faves
                    startActivity(Intent(this@MainActivity, FavouritesActivity::class.java))
                    drawerLayout?.closeDrawers()
                }
                13 -> { // support the app
                    this@MainActivity.openGroupActivity(175575947)
                    drawerLayout?.closeDrawers()
                }
                14 -> { // search
                    startActivity(Intent(this@MainActivity, SearchActivity::class.java))
                    drawerLayout?.closeDrawers()
                }
                15 -> { // docs
                    this@MainActivity.startActivityWithInts(DocsActivity::class.java,
                        mapOf("com.alsarex.kontakt.activity.DocsActivity.owner_id" to APIManager.getUserId()))
                    drawerLayout?.closeDrawers()
                }
                16 -> { // stickers
                    startActivity(Intent(this@MainActivity, ShopStickersActivity::class.java))
                    drawerLayout?.closeDrawers()
                }
                17 -> { // videos
                    currentUser?.let { this@MainActivity.openUserObjects(it, 4) }
                    drawerLayout?.closeDrawers()
                }
                18 -> { // photos
                    currentUser?.let { this@MainActivity.openUserObjects(it, 3) }
                    drawerLayout?.closeDrawers()
                }
                19 -> { // account
                    this@MainActivity.changeAccount(position)
                    drawerLayout?.closeDrawers()
                }
                20 -> {
                    this@MainActivity.logout()
                    drawerLayout?.closeDrawers()
                }
                21 -> { // remove account
                    DialogHelper.showTwoButtonDialog(this@MainActivity, getString(R.string.multiaccount_exit_question), null, getString(R.string.yes), getString(R.string.no), { dialog, _ ->
                        dialog.dismiss()
                        this@MainActivity.deleteAccount(position)
                    }, { dialog, _ ->
                        dialog.dismiss()
                    })
                    drawerLayout?.closeDrawers()
                }
                22 -> { // toggle accounts list
                    if (PrefsHelper.getScopedBoolean(this@MainActivity.applicationContext, "show_accounts", true)) {
                        collapseAccounts()
                    } else {
                        expandAccounts()
                    }
                }
                23 -> { // music
                    startActivity(Intent(this@MainActivity, MusicActivity::class.java))
                    drawerLayout?.closeDrawers()
                }
                24 -> { // offline mode
                    navigationAdapter?.toggleBeOffline(this@MainActivity)
                    drawerLayout?.closeDrawers()
                }
                25 -> { // liked
                    startActivity(Intent(this@MainActivity, LikedActivity::class.java))
                    drawerLayout?.closeDrawers()
                }
            }
        }
    }

    @SuppressLint("RestrictedApi")
    private fun applyNavigationTint() {
        val navStateList = buildTintList()

        mBottomNavigationView.itemIconTintList = navStateList
        mBottomNavigationView.itemTextColor = navStateList

        val menuView = mBottomNavigationView.getChildAt(0) as? BottomNavigationMenuView
        val profileItemView = menuView?.getChildAt(4) as? BottomNavigationItemView
        profileItemView?.setIconTintList(null)
    }

    private fun buildTintList(): ColorStateList {
        val attribute = intArrayOf(R.attr.highlightDarkColor)
        val array = this.theme.obtainStyledAttributes(attribute)
        val selectedColor = getSelectedColor()

        val list = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf()
            ),
            intArrayOf(
                selectedColor,
                selectedColor,
                selectedColor,
                array.getColor(0, ContextCompat.getColor(this, R.color.grey_700)),
                array.getColor(0, ContextCompat.getColor(this, R.color.grey_700))
            )
        )
        array.recycle()
        return list
    }

    private val profileIconTarget = object : CustomTarget<Drawable>() {
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            val profileItem = mBottomNavigationView.menu.findItem(R.id.navigation_profile)
            profileItem.icon = resource
        }

        override fun onLoadCleared(placeholder: Drawable?) {
            val profileItem = mBottomNavigationView.menu.findItem(R.id.navigation_profile)
            profileItem.icon = placeholder
        }
    }

    private var lastSelectedItem = -1
    private var selectedItem = 2
    private var deepLinkType: Int = -1

    private fun initStoryHandlers() {
        storyUploadHandler = StoryUploadHandler(this)
        editStoryPhotoObserver = EditStoryPhotoObserver(activityResultRegistry).also { lifecycle.addObserver(it) }
        storyGalleryPicker = StoryGalleryPickerObserver(activityResultRegistry).also { lifecycle.addObserver(it) }
        storyUploadHandler.attach(this, editStoryPhotoObserver, storyGalleryPicker)
        lifecycle.addObserver(storyUploadHandler)
    }

    private fun loadAccountCounters(forceRefresh: Boolean) {
        val cachedCounters = AccountCountersCache.accountCounters
        if (cachedCounters != null) {
            AccountCountersCache.accountCounters?.notifications = cachedCounters.notifications
            setBadgeCount(mBottomNavigationView, 1, cachedCounters.notifications.formatCount())
            answersCount = cachedCounters.notifications
            AccountCountersCache.accountCounters?.messages = cachedCounters.messages
            setBadgeCount(mBottomNavigationView, 2, cachedCounters.messages.formatCount())
            messagesCount = cachedCounters.messages
            AccountCountersCache.accountCounters?.friends = cachedCounters.friends
            setBadgeCount(mBottomNavigationView, 3, cachedCounters.friends.formatCount())
            friendsCount = cachedCounters.friends
            EventBus.getDefault().post(UpdateUnreadAnswersCounterEvent(cachedCounters.notifications))
            EventBus.getDefault().post(UpdateUnreadMessagesCounterEvent(cachedCounters.messages))
            EventBus.getDefault().post(UpdateUnreadFriendsCounterEvent(cachedCounters.friends))
            updateMenuCounters()
        }

        if (forceRefresh || AccountCountersCache.lastUpdateTime == -1L || AppUtils.isOlderThanMillis(AccountCountersCache.lastUpdateTime, 15000L)) {
            APIManager.getMainStartInfo(APIManager.getUserId(), currentUser?.let { false } ?: true, object : VKApiCallback<KMainStartInfoResponse> {
                @SuppressLint("RestrictedApi")
                override fun success(result: KMainStartInfoResponse) {
                    val user = result.user
                    if (user != null) {
                        CoroutineScope(Dispatchers.Main).launch {
                            LoadCountersCoroutine(user).run()
                        }
                        currentUser = user
                        updateUserInAdapter(user)
                        val menuView = mBottomNavigationView.getChildAt(0) as? BottomNavigationMenuView
                        (menuView?.getChildAt(4) as? BottomNavigationItemView)?.setIconTintList(null)
                        updateProfileItem(user)
                    }
                    AccountCountersCache.messagesCount = result.messages
                    AccountCountersCache.accountCounters = VKApiAccountCountersResponse()
                    AccountCountersCache.accountCounters?.friends = result.friends
                    AccountCountersCache.accountCounters?.friendsSuggestions = result.friendsSuggestions
                    AccountCountersCache.accountCounters?.messages = result.messages
                    AccountCountersCache.accountCounters?.photos = result.messages
                    AccountCountersCache.accountCounters?.videos = result.videos
                    AccountCountersCache.accountCounters?.gifts = result.gifts
                    AccountCountersCache.accountCounters?.events = result.events
                    AccountCountersCache.accountCounters?.groups = result.groups
                    AccountCountersCache.accountCounters?.notifications = result.notifications
                    AccountCountersCache.lastUpdateTime = System.currentTimeMillis()
                    EventBus.getDefault().post(UpdateUnreadAnswersCounterEvent(result.notifications))
                    EventBus.getDefault().post(UpdateUnreadMessagesCounterEvent(result.messages))
                    EventBus.getDefault().post(UpdateUnreadFriendsCounterEvent(result.friends))
                    AccountCountersCache.accountCounters?.notifications = result.notifications
                    setBadgeCount(mBottomNavigationView, 1, result.notifications.formatCount())
                    answersCount = result.notifications
                    AccountCountersCache.accountCounters?.messages = result.messages
                    setBadgeCount(mBottomNavigationView, 2, result.messages.formatCount())
                    messagesCount = result.messages
                    AccountCountersCache.accountCounters?.friends = result.friends
                    setBadgeCount(mBottomNavigationView, 3, result.friends.formatCount())
                    friendsCount = result.friends
                    updateMenuCounters()
                }

                override fun fail(error: VKApiExecutionException) {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        val message = error.message ?: this@MainActivity.getString(R.string.an_error_occurred)
                        Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    private fun updateProfileItem(user: User?) {
        val profileItem = mBottomNavigationView.menu.findItem(R.id.navigation_profile)
        profileItem.title = user?.first_name
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            Glide.with(applicationContext).load(user?.smallPhoto).placeholder(ContextCompat.getDrawable(this, R.drawable.outline_account_circle_24)).apply(RequestOptions.circleCropTransform()).into(profileIconTarget)
        }
    }

    private val itemReselectedListener = NavigationBarView.OnItemReselectedListener { item ->
        if (item.itemId == lastItemId && lastSelectedItem != -1 && lastSelectedItem == selectedItem) {
            val fragmentTag = item.itemId.toString()
            var fragment = supportFragmentManager.findFragmentByTag(fragmentTag)

            if (fragment == null) {
                fragment = fragmentCache?.getFragment(item.itemId)
            }

            (fragment as? RefreshListener)?.onRefresh()
        } else {
            itemSelectedListener.onNavigationItemSelected(item)
        }
    }

    private val itemSelectedListener = NavigationBarView.OnItemSelectedListener { item ->
        onNavigationItemSelected(item)
    }

    // Fragment tags are the menu item ids written as strings.
    private fun onNavigationItemSelected(item: MenuItem): Boolean {
        lastSelectedItem = selectedItem

        if (supportFragmentManager.isStateSaved) {
            return false
        }

        val transaction = supportFragmentManager.beginTransaction()
        var fragment: Fragment?

        when (item.itemId) {
            R.id.navigation_answers -> {
                fragment = supportFragmentManager.findFragmentByTag("2131362711")
                if (fragment == null) {
                    fragment = AnswersFragment()
                    (fragment as? WeakListenerHolder)?.registerListener(WeakReference(drawerListener))
                    transaction.add(R.id.mainFragmentContainer, fragment, "2131362711")
                } else {
                    transaction.show(fragment)
                }
            }
            R.id.navigation_friends -> {
                val friendsTab = when (selectedItem) {
                    6 -> 0
                    7 -> 1
                    else -> -1
                }
                val hasTabArg = friendsTab != -1
                fragment = supportFragmentManager.findFragmentByTag("2131362718")
                if (fragment != null) {
                    transaction.show(fragment)
                    if (hasTabArg) {
                        val bundle = Bundle()
                        bundle.putInt("friends_tab", friendsTab)
                        fragment.arguments = bundle
                    }
                } else {
                    fragment = FriendsFragment()
                    (fragment as? WeakListenerHolder)?.registerListener(WeakReference(drawerListener))
                    if (hasTabArg) {
                        val bundle = Bundle()
                        bundle.putInt("friends_tab", friendsTab)
                        fragment.arguments = bundle
                    }
                    transaction.add(R.id.mainFragmentContainer, fragment, "2131362718")
                }
            }
            R.id.navigation_messages -> {
                fragment = supportFragmentManager.findFragmentByTag("2131362720")
                if (fragment == null) {
                    fragment = MessagesControlFragment()
                    (fragment as? WeakListenerHolder)?.registerListener(WeakReference(drawerListener))
                    transaction.add(R.id.mainFragmentContainer, fragment, "2131362720")
                } else {
                    transaction.show(fragment)
                }
            }
            R.id.navigation_profile -> {
                val tag = "2131362722"
                fragment = supportFragmentManager.findFragmentByTag(tag)
                if (fragment == null) {
                    fragment = UserFragment()
                    (fragment as? UserFragment)?.setStoryUploadHandler(storyUploadHandler)
                    val bundle = Bundle()
                    bundle.putBoolean("com.alsarex.kontakt.activity.UserActivity.back", false)
                    fragment.arguments = bundle
                    transaction.add(R.id.mainFragmentContainer, fragment, tag)
                } else {
                    (fragment as? UserFragment)?.setStoryUploadHandler(storyUploadHandler)
                    transaction.show(fragment)
                }
            }
            else -> {
                fragment = supportFragmentManager.findFragmentByTag("2131362721")
                if (fragment == null) {
                    fragment = NewsFragment()
                    (fragment as? NewsFragment)?.setStoryUploadHandler(storyUploadHandler)
                    (fragment as? WeakListenerHolder)?.registerListener(WeakReference(drawerListener))
                    transaction.add(R.id.mainFragmentContainer, fragment, "2131362721")
                } else {
                    (fragment as? NewsFragment)?.setStoryUploadHandler(storyUploadHandler)
                    transaction.show(fragment)
                }
            }
        }

        for (frag in supportFragmentManager.fragments) {
            if (frag != fragment) {
                transaction.hide(frag)
            }
        }

        transaction.commit()
        lastItemId = item.itemId
        lastTab = when (item.itemId) {
            R.id.navigation_answers -> 1
            R.id.navigation_messages -> 2
            R.id.navigation_friends -> 3
            R.id.navigation_profile -> 4
            else -> 0
        }
        return true
    }

    private fun requestConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this) { e -> logConsentLoaded(e) }
    }

    private fun logConsentLoaded(e: FormError?) {
        val message = if (e == null) {
            "UMP successfully loaded consent form"
        } else {
            "error occurred while load show content formCode = ${e.errorCode}, msg = ${e.message}"
        }
        Log.d(AppLog.tag(), message)
    }

    private fun logConsentError(e: FormError) {
        Log.d(
            AppLog.tag(),
            "error occured while request consent info.Code = ${e.errorCode}, msg = ${e.message}"
        )
    }

    override fun hideBottomNavigation() {
        if (mBottomNavigationView.visibility == android.view.View.VISIBLE) {
            animateBottomNavigation(android.view.View.GONE, 0, mBottomNavigationView.height)
        }
    }

    override fun showBottomNavigation() {
        if (mBottomNavigationView.visibility == android.view.View.GONE) {
            animateBottomNavigation(android.view.View.VISIBLE, mBottomNavigationView.height, 0)
        }
    }

    fun selectTab(index: Int) {
        selectNavigationItem(index)
    }

    private fun selectNavigationItem(id: Int) {
        selectedItem = id
        navigationAdapter?.selectedId = id
        navigationAdapter?.notifyDataSetChanged()
    }

    private fun handleIncomingIntent() {
        var action: String? = null
        if (intent?.hasExtra("action") == true) {
            action = intent.getStringExtra("action")
            intent.removeExtra("action")
        }

        var type: String? = null
        if (intent?.hasExtra("type") == true) {
            type = intent.getStringExtra("type")
            intent.removeExtra("type")
        }

        var urlIntent: Uri? = null
        if (intent?.hasExtra("data") == true) {
            urlIntent = intent.getParcelableExtra<Parcelable>("data") as? Uri
            intent.removeExtra("data")
        }

        if (action == Intent.ACTION_SEND && type != null) {
            when {
                "text/plain" == type -> {
                    handleSharedText(action, type, urlIntent, intent)
                }
                type.startsWith("image/") -> {
                    handleSingleImage(action, type, urlIntent, intent)
                }
            }
        } else if (action == Intent.ACTION_SEND_MULTIPLE && type != null) {
            if (type.startsWith("image/")) {
                handleMultipleImages(action, type, urlIntent, intent)
            }
        } else if (action == Intent.ACTION_VIEW && urlIntent != null) {
            val urlStr = urlIntent.toString()
            deepLinkType = VkLinkParser.getLinkType(urlStr)
            // Links the app cannot handle itself are opened outside
            if (deepLinkType == 0) {
                openLink(urlStr)
            }
        }
    }

    private fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            return
        }
        answersCount = savedInstanceState.getInt("Notification1", answersCount)
        messagesCount = savedInstanceState.getInt("Notification2", messagesCount)
        friendsCount = savedInstanceState.getInt("Notification3", friendsCount)
        savedTab = savedInstanceState.getInt(STATE_SELECTED_TAB, 0)
        if (savedInstanceState.containsKey("last_tab")) {
            lastTab = savedInstanceState.getInt("last_tab", lastTab)
        }
        if (savedInstanceState.containsKey("last_item_id")) {
            lastItemId = savedInstanceState.getInt("last_item_id")
        }
        selectedItem = savedInstanceState.getInt("selected_item", selectedItem)
    }

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        applySystemBarColors()
        super.onCreate(savedInstanceState)
        initStoryHandlers()
        bindViews()
        handleIncomingIntent()
        restoreState(savedInstanceState)
        if (fragmentCache == null) {
            fragmentCache = FragmentCache()
        }
        if (navigationAdapter == null) {
            navigationAdapter = NavigationAdapter(Glide.with(applicationContext))
        }
        navigationAdapter?.listener = WeakReference(navigationListener)
        navigationAdapter?.selectedId = selectedItem

        recyclerView?.layoutManager = NpaLinearLayoutManager(this)
        recyclerView?.adapter = navigationAdapter

        rebuildNavigationMenu()

        val legacyTabMap = mapOf(
            0 to R.id.navigation_news,
            1 to R.id.navigation_answers,
            2 to R.id.navigation_messages,
            3 to R.id.navigation_friends,
            4 to R.id.navigation_profile
        )

        val defaultTabId = legacyTabMap[0] ?: 0
        val prefsTabId = legacyTabMap[
            PrefsHelper.getScopedInt(applicationContext, "welcome_section", 0)
        ] ?: defaultTabId

        mBottomNavigationView.setOnItemSelectedListener(itemSelectedListener)
        mBottomNavigationView.setOnItemReselectedListener(itemReselectedListener)

        updateProfileItem(APIManager.getCurrentUser())

        if (deepLinkType != -1) {
            // Deep link type to drawer menu id
            val deepLinkItem = when (deepLinkType) {
                1 -> 2
                2 -> 6
                3 -> 7
                4 -> 3
                else -> -1
            }
            if (deepLinkItem == -1) {
                mBottomNavigationView.selectedItemId = prefsTabId
            } else {
                navigationListener.onNavigationClick(null, deepLinkItem, 0, false)
            }
        } else {
            mBottomNavigationView.selectedItemId = when (savedInstanceState) {
                null -> if (intent.hasExtra("first_tab_key")) {
                    legacyTabMap[intent.getIntExtra("first_tab_key", prefsTabId)] ?: defaultTabId
                } else {
                    prefsTabId
                }
                else -> legacyTabMap[lastTab] ?: defaultTabId
            }
        }

        val consentInfo = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()
        val consentInformation = UserMessagingPlatform.getConsentInformation(this)
        AdManager.setConsentChecker(consentInformation)
        consentInformation.requestConsentInfoUpdate(this, consentInfo,
            {
                requestConsentForm()
            },
            { e ->
                logConsentError(e)
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(editStoryPhotoObserver)
    }

    override fun onPause() {
        super.onPause()
        lastItemId = mBottomNavigationView.selectedItemId
        lastTab = when (mBottomNavigationView.selectedItemId) {
            R.id.navigation_answers -> 1
            R.id.navigation_messages -> 2
            R.id.navigation_friends -> 3
            R.id.navigation_profile -> 4
            else -> 0
        }
    }

    private fun removeBadge(bottomNavigationView: BottomNavigationView, tabPosition: Int) {
        val menuView = bottomNavigationView.getChildAt(0) as BottomNavigationMenuView
        val itemView = menuView.getChildAt(tabPosition) as BottomNavigationItemView
        val tag = "bottom$tabPosition"
        val badge = itemView.findViewWithTag<android.view.View>(tag)
        if (badge != null) {
            itemView.removeView(badge)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        answersCount = savedInstanceState.getInt("Notification1", answersCount)
        messagesCount = savedInstanceState.getInt("Notification2", messagesCount)
        friendsCount = savedInstanceState.getInt("Notification3", friendsCount)
        if (savedInstanceState.containsKey("last_tab")) {
            lastTab = savedInstanceState.getInt("last_tab", lastTab)
        }
        if (savedInstanceState.containsKey("last_item_id")) {
            lastItemId = savedInstanceState.getInt("last_item_id")
        }
        lastSelectedItem = savedInstanceState.getInt("lastSelectedItem", lastSelectedItem)
        selectedItem = savedInstanceState.getInt("selected_item", selectedItem)
        restoreFragmentListeners()
    }

    private fun restoreFragmentListeners() {
        val ids = listOf(
            R.id.navigation_answers,
            R.id.navigation_messages,
            R.id.navigation_friends,
            R.id.navigation_profile,
            R.id.navigation_news
        )
        for (id in ids) {
            val tag = id.toString()
            val fragment = supportFragmentManager.findFragmentByTag(tag)
            (fragment as? WeakListenerHolder)?.registerListener(WeakReference(drawerListener))
        }
    }

    override fun onResume() {
        super.onResume()
        val savedThemeId = getThemeId()
        if (savedThemeId != 0 && savedThemeId != getThemeStyleRes()) {
            finish()
            startActivity(intent)
            return
        }
        refreshNavigationState()
        applyTheme()
        applySystemBarColors()
        applyNavigationTint()
        updateCheckedItems()
        loadAccountCounters(true)
        drawerLayout?.closeDrawers()
        checkVersionMigration()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putInt(STATE_SELECTED_TAB, mBottomNavigationView.selectedItemId)
        savedInstanceState.putInt("lastSelectedItem", lastSelectedItem)
        savedInstanceState.putInt("selected_item", selectedItem)
        lastItemId?.let { savedInstanceState.putInt("last_item_id", it) }
        savedInstanceState.putInt("last_tab", lastTab)
        savedInstanceState.putInt("Notification1", answersCount)
        savedInstanceState.putInt("Notification2", messagesCount)
        savedInstanceState.putInt("Notification3", friendsCount)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onBackPressed() {
        val navView = navigationView
        if (navView != null && drawerLayout?.isDrawerOpen(navView) == true) {
            drawerLayout?.closeDrawers()
            return
        }
        if (lastBackPressTime != 0L && lastBackPressTime >= System.currentTimeMillis() - 1000 * 3) {
            lastBackPressTime = 0
            super.onBackPressed()
        } else {
            // On the messages tab the visible fragment may consume the back press
            val handledByFragment = if (lastTab == 2) {
                if (supportFragmentManager.fragments.size == 2) {
                    supportFragmentManager.fragments.last() is SupportRequestManagerFragment &&
                        (supportFragmentManager.fragments.first() as? BaseFragment)?.handleBackPressed() == true
                } else {
                    (supportFragmentManager.fragments.last() as? BaseFragment)?.handleBackPressed() == true
                }
            } else {
                false
            }
            if (handledByFragment) {
                return
            }
            lastBackPressTime = System.currentTimeMillis()
            val contentView = window?.decorView?.findViewById<android.view.View>(android.R.id.content)
            if (contentView != null) {
                Snackbar.make(
                    contentView,
                    R.string.double_tap_to_exit,
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUnreadAnswersCounterChanged(event: UpdateUnreadAnswersCounterEvent) {
        AccountCountersCache.accountCounters?.notifications = event.count
        answersCount = event.count
        setBadgeCount(mBottomNavigationView, 1, event.count.formatCount())
        updateMenuCounters()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUnreadDialogsCounterChanged(event: UpdateUnreadMessagesCounterEvent) {
        AccountCountersCache.accountCounters?.messages = event.number
        messagesCount = event.number
        setBadgeCount(mBottomNavigationView, 2, event.number.formatCount())
        updateMenuCounters()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUnreadFriendsCounterChanged(event: UpdateUnreadFriendsCounterEvent) {
        AccountCountersCache.accountCounters?.friends = event.count
        friendsCount = event.count
        setBadgeCount(mBottomNavigationView, 3, event.count.formatCount())
        updateMenuCounters()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAccountUpdate(ignored: UpdateAccountInfo) {
        refreshAccounts()
    }

    private fun rebuildNavigationMenu() {
        val adapter = navigationAdapter ?: return
        synchronized(adapter.items) {
        adapter.items.clear()
        val visibilityIcon = if (isOffline()) R.drawable.outline_visibility_off_24 else R.drawable.outline_visibility_white_24
        adapter.items.add(NavigationAdapter.HeaderItem(currentUser, visibilityIcon))
        reloadAccounts()
        if (PrefsHelper.getScopedBoolean(applicationContext, "show_accounts", true)) {
            adapter.items.addAll(adapter.sourceItems)
        }
        for (menuItemInfo in listOf(
            MenuItemInfo(R.string.title_news, R.drawable.outline_chat_white_24, 2, 0),
            MenuItemInfo(R.string.title_messages, R.drawable.outline_email_white_24, 3, messagesCount),
            MenuItemInfo(R.string.messages_important, R.drawable.outline_star_border_white_24, 4, 0),
            MenuItemInfo(R.string.title_cloud, R.drawable.outline_cloud_24, 5, 0),
            MenuItemInfo(R.string.title_answers, R.drawable.outline_notifications_active_24, 11, answersCount),
            MenuItemInfo(R.string.title_friends, R.drawable.outline_group_white_24, 6, friendsCount),
            MenuItemInfo(R.string.friends_birthday, R.drawable.outline_cake_white_24, 8, 0),
            MenuItemInfo(R.string.title_groups, R.drawable.outline_group_white_24, 7, 0),
            MenuItemInfo(R.string.title_photos, R.drawable.outline_insert_photo_white_24, 18, 0),
            MenuItemInfo(R.string.videos, R.drawable.outline_theaters_24, 17, 0),
            MenuItemInfo(R.string.docs, R.drawable.outline_insert_drive_file_24, 15, 0),
            MenuItemInfo(R.string.music, R.drawable.outline_music_note_24, 23, 0),
            MenuItemInfo(R.string.title_faves, R.drawable.outline_bookmarks_white_24, 12, 0),
            MenuItemInfo(R.string.favourite, R.drawable.icon_like_not_liked, 25, 0),
            MenuItemInfo(R.string.search, R.drawable.ic_search_white_24dp, 14, 0),
            MenuItemInfo(R.string.stickers, R.drawable.ic_insert_emoticon_24dp, 16, 0),
            MenuItemInfo(R.string.settings, R.drawable.outline_settings_white_24, 9, 0),
            MenuItemInfo(R.string.settings_support_app, R.drawable.outline_contact_support_24, 13, 0)
        )) {
            adapter.items.add(NavigationAdapter.MenuItem(getString(menuItemInfo.titleId), menuItemInfo.iconId, menuItemInfo.menuId, menuItemInfo.payload))
        }
        adapter.notifyDataSetChanged()
    }  // synchronized(adapter.items)
    }

    private fun updateUserInAdapter(user: User) {
        val adapter = navigationAdapter ?: return
        synchronized(adapter.items) {
            val headerIdx = adapter.items.indexOfFirst { it is NavigationAdapter.HeaderItem }
            if (headerIdx >= 0) {
                (adapter.items[headerIdx] as NavigationAdapter.HeaderItem).user = user
                adapter.notifyItemChanged(headerIdx)
            }
        }
        synchronized(adapter.sourceItems) {
            val idx = adapter.sourceItems.indexOfFirst { it is NavigationAdapter.AccountItem && it.index == user.id }
            if (idx >= 0) adapter.sourceItems[idx] = NavigationAdapter.AccountItem(user.id, user)
        }
        synchronized(adapter.items) {
            val idx = adapter.items.indexOfFirst { it is NavigationAdapter.AccountItem && it.index == user.id }
            if (idx >= 0) {
                adapter.items[idx] = NavigationAdapter.AccountItem(user.id, user)
                adapter.notifyItemChanged(idx)
            }
        }
    }

    private fun collapseAccounts() {
        val adapter = navigationAdapter ?: return
        synchronized(adapter.items) {
        PrefsHelper.putScopedBoolean(applicationContext, "show_accounts", false)
        val firstIdx = adapter.items.indexOfFirst { it is NavigationAdapter.AccountItem }
        val lastIdx = adapter.items.indexOfFirst { it is NavigationAdapter.AddAccountItem }
        if (firstIdx >= 0 && lastIdx >= 0) {
            adapter.items.removeAll(adapter.items.filterIndexed { idx, _ -> idx in firstIdx..lastIdx })
            adapter.notifyItemRangeRemoved(firstIdx, lastIdx)
        }
    }  // synchronized(adapter.items)
    }

    private fun expandAccounts() {
        val adapter = navigationAdapter ?: return
        synchronized(adapter.items) {
        PrefsHelper.putScopedBoolean(applicationContext, "show_accounts", true)
        val headerIdx = adapter.items.indexOfFirst { it is NavigationAdapter.HeaderItem }
        val accounts = adapter.sourceItems
        if (headerIdx >= 0) {
            adapter.items.addAll(headerIdx + 1, accounts)
            adapter.notifyItemRangeInserted(headerIdx + 1, accounts.size)
        }
    }  // synchronized(adapter.items)
    }

    private fun reloadAccounts() {
        val adapter = navigationAdapter ?: return
        synchronized(adapter.sourceItems) {
        adapter.sourceItems.clear()
        val tokens = TokenStore.loadTokens(this)
        val accountsRealm = openDefaultRealm()
        for (token in tokens) {
            val uid = token.userId ?: continue
            adapter.sourceItems.add(NavigationAdapter.AccountItem(uid, accountsRealm.loadAccountUser(uid)))
        }
        if (!accountsRealm.isClosed) {
            accountsRealm.close()
        }
        adapter.sourceItems.add(NavigationAdapter.AddAccountItem())
    }  // synchronized(adapter.sourceItems)
    }

    private fun refreshAccounts() {
        reloadAccounts()
        val adapter = navigationAdapter ?: return
        synchronized(adapter.items) {
        for (acc in adapter.sourceItems) {
            if (acc !is NavigationAdapter.AccountItem) continue
            for (i in adapter.items.indices) {
                val item = adapter.items[i]
                if (item is NavigationAdapter.AccountItem && item.index == acc.index) {
                    adapter.items[i] = acc
                    adapter.notifyItemChanged(i)
                    break
                }
            }
        }
    }  // synchronized(adapter.items)
    }

    private fun checkVersionMigration() {
        val savedVersion = PrefsHelper.getInt(this, "version_code", 0)
        if (savedVersion < 126) {
            if (savedVersion < 111 && savedVersion != 0) {
                AppUtils.resetPaidStickers(this)
            }
            PrefsHelper.putInt(this, "version_code", 126)
            DialogHelper.showChangelogDialog(this)
        }
    }

    private fun setBadgeCount(bottomNavigationView: BottomNavigationView, tabPosition: Int, badgeText: String) {
        val menuView = bottomNavigationView.getChildAt(0) as? BottomNavigationMenuView
        val itemView = menuView?.getChildAt(tabPosition) as BottomNavigationItemView
        val tag = "bottom$tabPosition"
        var badge = itemView.findViewWithTag<android.view.View>(tag)
        if (badge == null) {
            badge = createBadgeView(bottomNavigationView, tabPosition)
        }
        val countView = badge.findViewById<TextView>(R.id.counter)
        if (badgeText.isEmpty()) {
            badge.visibility = android.view.View.GONE
            countView?.text = badgeText
            itemView.removeView(badge)
        } else {
            badge.visibility = android.view.View.VISIBLE
            countView?.text = badgeText
        }
    }

    private fun updateCheckedItems() {
        mBottomNavigationView.menu.findItem(R.id.navigation_news).isCheckable = true
        mBottomNavigationView.menu.findItem(R.id.navigation_news).isChecked = false

        mBottomNavigationView.menu.findItem(R.id.navigation_answers).isCheckable = true
        mBottomNavigationView.menu.findItem(R.id.navigation_answers).isChecked = false

        mBottomNavigationView.menu.findItem(R.id.navigation_messages).isCheckable = true
        mBottomNavigationView.menu.findItem(R.id.navigation_messages).isChecked = false

        mBottomNavigationView.menu.findItem(R.id.navigation_friends).isCheckable = true
        mBottomNavigationView.menu.findItem(R.id.navigation_friends).isChecked = false

        mBottomNavigationView.menu.findItem(R.id.navigation_profile).isCheckable = true
        mBottomNavigationView.menu.findItem(R.id.navigation_profile).isChecked = false

        when (lastTab) {
            0 -> mBottomNavigationView.menu.findItem(R.id.navigation_news).isChecked = true
            1 -> mBottomNavigationView.menu.findItem(R.id.navigation_answers).isChecked = true
            2 -> mBottomNavigationView.menu.findItem(R.id.navigation_messages).isChecked = true
            3 -> mBottomNavigationView.menu.findItem(R.id.navigation_friends).isChecked = true
            4 -> mBottomNavigationView.menu.findItem(R.id.navigation_profile).isChecked = true
        }

        refreshNavigationState()
    }

    @SuppressLint("RestrictedApi")
    private fun refreshNavigationState() {
        mBottomNavigationView.itemIconTintList = buildTintList()
        removeBadge(mBottomNavigationView, 1)
        removeBadge(mBottomNavigationView, 2)
        removeBadge(mBottomNavigationView, 3)
        createBadgeView(mBottomNavigationView, 1)
        createBadgeView(mBottomNavigationView, 2)
        createBadgeView(mBottomNavigationView, 3)
        answersCount = AccountCountersCache.accountCounters?.notifications ?: answersCount
        messagesCount = AccountCountersCache.accountCounters?.messages ?: AccountCountersCache.messagesCount ?: messagesCount
        friendsCount = AccountCountersCache.accountCounters?.friends ?: friendsCount
        setBadgeCount(mBottomNavigationView, 1, answersCount.formatCount())
        setBadgeCount(mBottomNavigationView, 2, messagesCount.formatCount())
        setBadgeCount(mBottomNavigationView, 3, friendsCount.formatCount())
        APIManager.getCurrentUser()?.let { user ->
            currentUser = user
            updateUserInAdapter(user)
            mBottomNavigationView.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_SELECTED
            val menuView = mBottomNavigationView.getChildAt(0) as? BottomNavigationMenuView
            (menuView?.getChildAt(4) as? BottomNavigationItemView)?.setIconTintList(null)
            updateProfileItem(user)
        }
    }

    private fun createBadgeView(bottomNavigationView: BottomNavigationView, tabPosition: Int): android.view.View {
        val menuView = bottomNavigationView.getChildAt(0) as? BottomNavigationMenuView
        val itemView = menuView?.getChildAt(tabPosition) as BottomNavigationItemView
        val badge = LayoutInflater.from(this).inflate(R.layout.notification_badge, menuView, false)
        badge.tag = "bottom$tabPosition"
        badge.visibility = android.view.View.GONE
        itemView.addView(badge)
        return badge
    }

    private fun animateBottomNavigation(visibility: Int, from: Int, to: Int) {
        if (mBottomNavigationView.visibility != visibility) {
            val animation = TranslateAnimation(0F, 0F, from.toFloat(), to.toFloat())
            animation.duration = 500
            animation.fillAfter = false
            mBottomNavigationView.startAnimation(animation)
            mBottomNavigationView.visibility = visibility
            if (visibility == android.view.View.VISIBLE) {
                mBottomNavigationView.isClickable = true
                mBottomNavigationView.isFocusable = true
            } else {
                mBottomNavigationView.isClickable = false
                mBottomNavigationView.isFocusable = false
            }
        }
    }

    private fun updateMenuCounters() {
        val adapter = navigationAdapter ?: return
        synchronized(adapter.items) {
            val friendsIdx = adapter.items.indexOfLast { it is NavigationAdapter.MenuItem && it.actionId == 6 }
            val answersIdx = adapter.items.indexOfLast { it is NavigationAdapter.MenuItem && it.actionId == 11 }
            val msgsIdx = adapter.items.indexOfLast { it is NavigationAdapter.MenuItem && it.actionId == 3 }
            if (friendsIdx >= 0) {
                adapter.items[friendsIdx] = NavigationAdapter.MenuItem(
                    getString(R.string.title_friends), R.drawable.outline_group_white_24,
                    6, friendsCount
                )
                adapter.notifyItemChanged(friendsIdx)
            }
            if (answersIdx >= 0) {
                adapter.items[answersIdx] = NavigationAdapter.MenuItem(
                    getString(R.string.title_answers), R.drawable.outline_notifications_active_24,
                    11, answersCount
                )
                adapter.notifyItemChanged(answersIdx)
            }
            if (msgsIdx >= 0) {
                adapter.items[msgsIdx] = NavigationAdapter.MenuItem(
                    getString(R.string.title_messages), R.drawable.outline_email_white_24,
                    3, messagesCount
                )
                adapter.notifyItemChanged(msgsIdx)
            }
        }
    }

    private fun bindViews() {
        setContentView(R.layout.activity_main)
        mBottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_navigation)!!
        recyclerView = findViewById(R.id.navigationRecyclerView)
        drawerLayout = findViewById(R.id.mainDrawerLayout)
        navigationView = findViewById(R.id.mainNavigationView)
    }

    data class MenuItemInfo(val titleId: Int, val iconId: Int, val menuId: Int, val payload: Int)

    private fun handleSharedText(action: String?, type: String, urlIntent: Uri?, intent: Intent) {
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let { text ->
            DialogHelper.showShareDialog(this, { sendTextPost(action, type, urlIntent, text) }, { shareTextToMessages(text) })
        }
    }

    private fun sendTextPost(action: String?, type: String, urlIntent: Uri?, text: String) {
        startNewPostFromShare(action, type, urlIntent, text)
    }

    private fun shareTextToMessages(text: String) {
        shareToConversation(text)
    }

    private fun handleSingleImage(action: String?, type: String, urlIntent: Uri?, intent: Intent) {
        val imageUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
        imageUri?.let { uri ->
            DialogHelper.showShareDialog(this, { sendImagePost(action, type, urlIntent, uri) }, { shareImageToMessages(uri) })
        }
    }

    private fun sendImagePost(action: String?, type: String, urlIntent: Uri?, image: Uri) {
        startNewPostFromShare(action, type, urlIntent, null, image)
    }

    private fun shareImageToMessages(image: Uri) {
        shareToConversation(null, image)
    }

    private fun handleMultipleImages(action: String?, type: String, urlIntent: Uri?, intent: Intent) {
        val images = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        images?.let { imgs ->
            DialogHelper.showShareDialog(this, { sendImagesPost(action, type, urlIntent, imgs) }, { shareImagesToMessages(imgs) })
        }
    }

    private fun sendImagesPost(action: String?, type: String, urlIntent: Uri?, images: ArrayList<Uri>) {
        startNewPostFromShare(action, type, urlIntent, null, null, ArrayList<Parcelable>(images))
    }

    private fun shareImagesToMessages(images: ArrayList<Uri>) {
        shareToConversation(null, null, ArrayList<Parcelable>(images))
    }

    companion object {
        private const val STATE_SELECTED_TAB = "state_tab"
    }

    /**
     * Saves the loaded user's fields to realm on the IO dispatcher and posts [UpdateAccountInfo]
     */
    class LoadCountersCoroutine(private val user: User) {

        /**
         * The Realm write runs on the IO dispatcher, and with both callbacks null a failure is not
         * reported.
         */
        suspend fun run() {
            withContext(Dispatchers.IO) {
                RealmDatabaseManager
                        .runTransaction({ realm -> saveAccountInfo(user, realm) }, null, null)
            }
        }

        private fun saveAccountInfo(user: User,
                                    realm: Realm) {
            realm.saveAccountFields(user.id, user.fields)
            // The event is posted on every save, even when no field changed.
            EventBus.getDefault().post(UpdateAccountInfo())
        }
    }
}
