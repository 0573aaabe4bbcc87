/*
 * Reads the user's colour choices and text size from scoped preferences into the shared
 * ColorSettings object, caching each value the first time it is asked for, and applies them to
 * buttons, system bars and the activity theme. The four colour getters follow one path: a legacy
 * key holding a colour resource id is resolved to a colour and moved to a key that stores the
 * colour value itself, then a loaded flag stops further reads. getSelectedColor and
 * getToolbarColor first call their "Main" counterparts, so each pair is cached together. Logout
 * clears in-memory caches, APIManager session fields, notifications, background work and the VK
 * session, then restarts at LoginActivity. Account deletion runs a delete action off the main
 * thread before clearing account data.
 */
package app.kontakt.extensions

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import api.APIManager
import app.data.AccountCountersCache
import app.data.CityCache
import app.data.ColorSettings
import app.data.ConversationsCache
import app.data.CountryCache
import app.data.FriendSectioner
import app.data.GroupSearch
import app.data.MessageShareManager
import app.data.NotificationHelper
import app.data.PendingList
import app.data.ProfileCache
import app.data.UnreadCounters
import app.ui.AlbumCardView
import app.util.AppUtils
import app.util.PrefsHelper
import app.vk.api.VkAccountApi
import com.alsarex.kontakt.LoginActivity
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.PostActivity
import com.alsarex.kontakt.activity.SearchFriendsGroupsActivity
import com.alsarex.kontakt.activity.SettingsActivity
import com.alsarex.kontakt.model.Album
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.receivers.ConstantOnlineReceiver
import com.alsarex.kontakt.services.LongPollService
import com.bumptech.glide.RequestManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.iid.FirebaseInstanceId
import com.vk.api.sdk.VK
import com.vk.sdk.api.model.VKList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.callback.AccountCallback
import progress.LoadingDialog

// This file is one part of a larger Kotlin file of helper functions for activities,
// fragments, colours and account handling. This part holds the colour lookups, the
// system bar and theme setup, the album view builder and the logout and delete flows.
// Used here, declared in other parts:
//   fun isNavigationBarColored(context: Context): Boolean
//   fun isTranslucentEnabled(context: Context): Boolean
//   fun clearAccountData(activity: Activity, code: Int, loading: LoadingDialog?, callback: ActionCallback?)
fun Context.getSelectedColor(): Int {
    // Called only to load and cache the main colour as well; its return value is ignored.
    getSelectedColorMain()
    val preferences = ColorSettings

    // Once isSelectedColorLoaded is true, every later call returns the cached selectedColor and
    // skips the preferences.
    if (!preferences.isSelectedColorLoaded()) {

        // MARK: PrefsHelper usage
        if (PrefsHelper.containsScopedKey(this, "selected_color")) {
            // The legacy key holds a colour resource id, not a colour. ContextCompat.getColor
            // turns it into an ARGB value and throws if the stored int is not a valid resource id,
            // which sends control to the catch below.
            try {
                preferences.setSelectedColor(ContextCompat.getColor(this, PrefsHelper.getScopedInt(applicationContext, "selected_color", R.color.blue_500)))
                preferences.setSelectedColorLoaded(true)
                // The legacy key is removed before the resolved colour is written under
                // "selectedColor", so the next process start takes the else-if branch and reads
                // the value directly.
                PrefsHelper.removeScoped(this, "selected_color")
                PrefsHelper.putScopedInt(applicationContext, "selectedColor", preferences.getSelectedColor())
            } catch (e: Exception) {
                // On failure the bad legacy key is dropped and blue_500 is used for this process
                // only. Nothing is written under the new key, so later starts fall through to the
                // default branch.
                PrefsHelper.removeScoped(this, "selected_color")
                preferences.setSelectedColor(ContextCompat.getColor(this, R.color.blue_500))
                preferences.setSelectedColorLoaded(true)
            }

        } else if (PrefsHelper.containsScopedKey(this, "selectedColor")) {
            try {
                // The new key stores the colour value itself, so the fallback is the resolved
                // blue_500 colour rather than its resource id.
                preferences.setSelectedColor(PrefsHelper.getScopedInt(applicationContext, "selectedColor", ContextCompat.getColor(this, R.color.blue_500)))
                preferences.setSelectedColorLoaded(true)
            } catch (e: Exception) {
                // Removing the unreadable key means the next start takes the default branch
                // instead of failing again.
                PrefsHelper.removeScoped(this, "selectedColor")
                preferences.setSelectedColor(ContextCompat.getColor(this, R.color.blue_500))
                preferences.setSelectedColorLoaded(true)
            }
        } else {
            // No key at all: the default colour is cached but not persisted.
            preferences.setSelectedColor(ContextCompat.getColor(this, R.color.blue_500))
            preferences.setSelectedColorLoaded(true)
        }
    }
    // Returns the cached value whether it was loaded just now or by an earlier call.
    return preferences.getSelectedColor()
}

/**
 * Same lookup as getSelectedColor, but for the "main" colour under "selected_color_main" and
 * "selectedColorMain". It does not depend on any other getter.
 */
fun Context.getSelectedColorMain(): Int {
    val preferences = ColorSettings

    if (!preferences.isSelectedColorMainLoaded()) {

        // Old keys hold a colour resource id; it is resolved once and stored under the new key
        if (PrefsHelper.containsScopedKey(this, "selected_color_main")) {
            try {
                preferences.setSelectedColorMain(ContextCompat.getColor(this, PrefsHelper.getScopedInt(applicationContext, "selected_color_main", R.color.blue_500)))
                preferences.setSelectedColorMainLoaded(true)
                PrefsHelper.removeScoped(this, "selected_color_main")
                PrefsHelper.putScopedInt(applicationContext, "selectedColorMain", preferences.getSelectedColorMain())
            } catch (e: Exception) {
                PrefsHelper.removeScoped(this, "selected_color_main")
                preferences.setSelectedColorMain(ContextCompat.getColor(this, R.color.blue_500))
                preferences.setSelectedColorMainLoaded(true)
            }

        } else if (PrefsHelper.containsScopedKey(this, "selectedColorMain")) {
            try {
                preferences.setSelectedColorMain(PrefsHelper.getScopedInt(applicationContext, "selectedColorMain", ContextCompat.getColor(this, R.color.blue_500)))
                preferences.setSelectedColorMainLoaded(true)
            } catch (e: Exception) {
                PrefsHelper.removeScoped(this, "selectedColorMain")
                preferences.setSelectedColorMain(ContextCompat.getColor(this, R.color.blue_500))
                preferences.setSelectedColorMainLoaded(true)
            }
        } else {
            preferences.setSelectedColorMain(ContextCompat.getColor(this, R.color.blue_500))
            preferences.setSelectedColorMainLoaded(true)
        }
    }
    // ColorSettings is the same object held in preferences, so this is the cached main colour.
    return ColorSettings.getSelectedColorMain()
}

/**
 * Loads the toolbar main colour as a side effect, then resolves the toolbar colour itself using
 * the same legacy-to-new key steps.
 */
fun Context.getToolbarColor(): Int {
    getToolbarColorMain()
    val preferences = ColorSettings

    if (!preferences.isToolbarColorLoaded()) {

        // Legacy toolbar key stores a resource id. After it is resolved, its value moves to
        // "selectedToolbarColor".
        if (PrefsHelper.containsScopedKey(this, "selected_toolbar_color")) {
            try {
                preferences.setToolbarColor(ContextCompat.getColor(this, PrefsHelper.getScopedInt(applicationContext, "selected_toolbar_color", R.color.blue_500)))
                preferences.setToolbarColorLoaded(true)
                PrefsHelper.removeScoped(this, "selected_toolbar_color")
                PrefsHelper.putScopedInt(applicationContext, "selectedToolbarColor", preferences.getToolbarColor())
            } catch (e: Exception) {
                PrefsHelper.removeScoped(this, "selected_toolbar_color")
                preferences.setToolbarColor(ContextCompat.getColor(this, R.color.blue_500))
                preferences.setToolbarColorLoaded(true)
            }

        } else if (PrefsHelper.containsScopedKey(this, "selectedToolbarColor")) {
            try {
                preferences.setToolbarColor(PrefsHelper.getScopedInt(applicationContext, "selectedToolbarColor", ContextCompat.getColor(this, R.color.blue_500)))
                preferences.setToolbarColorLoaded(true)
            } catch (e: Exception) {
                // An unreadable stored toolbar colour is deleted, and blue_500 is cached for this
                // process.
                PrefsHelper.removeScoped(this, "selectedToolbarColor")
                preferences.setToolbarColor(ContextCompat.getColor(this, R.color.blue_500))
                preferences.setToolbarColorLoaded(true)
            }
        } else {
            preferences.setToolbarColor(ContextCompat.getColor(this, R.color.blue_500))
            preferences.setToolbarColorLoaded(true)
        }
    }
    return ColorSettings.getToolbarColor()
}

/**
 * Toolbar main colour lookup, with keys "selected_toolbar_color_main" (resource id) and
 * "selectedToolbarColorMain" (colour value).
 */
fun Context.getToolbarColorMain(): Int {
    val preferences = ColorSettings

    if (!preferences.isToolbarColorMainLoaded()) {

        if (PrefsHelper.containsScopedKey(this, "selected_toolbar_color_main")) {
            try {
                preferences.setToolbarColorMain(ContextCompat.getColor(this, PrefsHelper.getScopedInt(applicationContext, "selected_toolbar_color_main", R.color.blue_500)))
                preferences.setToolbarColorMainLoaded(true)
                PrefsHelper.removeScoped(this, "selected_toolbar_color_main")
                PrefsHelper.putScopedInt(applicationContext, "selectedToolbarColorMain", preferences.getToolbarColorMain())
            } catch (e: Exception) {
                PrefsHelper.removeScoped(this, "selected_toolbar_color_main")
                preferences.setToolbarColorMain(ContextCompat.getColor(this, R.color.blue_500))
                preferences.setToolbarColorMainLoaded(true)
            }

        } else if (PrefsHelper.containsScopedKey(this, "selectedToolbarColorMain")) {
            try {
                preferences.setToolbarColorMain(PrefsHelper.getScopedInt(applicationContext, "selectedToolbarColorMain", ContextCompat.getColor(this, R.color.blue_500)))
                preferences.setToolbarColorMainLoaded(true)
            } catch (e: Exception) {
                PrefsHelper.removeScoped(this, "selectedToolbarColorMain")
                preferences.setToolbarColorMain(ContextCompat.getColor(this, R.color.blue_500))
                preferences.setToolbarColorMainLoaded(true)
            }
        } else {
            // Neither key exists, so blue_500 is cached without writing any preference.
            preferences.setToolbarColorMain(ContextCompat.getColor(this, R.color.blue_500))
            preferences.setToolbarColorMainLoaded(true)
        }
    }
    return ColorSettings.getToolbarColorMain()
}

fun Context.getTextSize(): Int {
    val preferences = ColorSettings
    // -1 means the text size has not been read from the preferences yet
    if (preferences.getTextSize() == -1) {
        // Uses 14 when "text_size" is absent. After the first read, the cached size is returned
        // without touching the preferences.
        preferences.setTextSize(PrefsHelper.getScopedInt(this, "text_size", 14))
    }
    return preferences.getTextSize()
}

/**
 * The accent colour is loaded and cached even when button is null. A null button just makes the
 * tint call a no-op.
 */
fun Context.tintButton(button: FloatingActionButton?) {
    val color = getSelectedColor()
    button?.setColorFilter(color)
}

fun Context.openPostActivity(post: Post, comment: Comment?) {
    val intent = Intent(this, PostActivity::class.java)
    intent.putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.post", post)
    // The comment extra is added only when present, so the receiving activity sees it as absent
    // rather than null.
    if (comment != null)
        intent.putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.comment", comment)
    startActivity(intent)
}

/**
 * Shows a loading dialog, runs DeleteAccountAction on the IO dispatcher, then resumes on the main
 * thread. There it hands the same dialog, the code and the callback to clearAccountData, so that
 * step runs only after execute() returns.
 */
fun Activity.deleteAccount(code: Int, callback: AccountCallback? = null) {
    val alert = LoadingDialog(this)
    alert.show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
    CoroutineScope(Dispatchers.Main).launch {
        withContext(Dispatchers.IO) {
            DeleteAccountAction(code).execute()
        }
        clearAccountData(this@deleteAccount, code, alert, callback)
    }
}

/**
 * The user id and the pager tab to open are passed as extras under the activity's own keys.
 */
fun Context.openSearchFriendsGroups(pagerSelectedTab: Int, userId : Int) {
    val intent = Intent(this, SearchFriendsGroupsActivity::class.java)
    intent.putExtra("com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.user", userId)
    intent.putExtra("com.alsarex.kontakt.activity.SearchFriendsGroupsActivity.tab", pagerSelectedTab)
    startActivity(intent)
}

/**
 * Appends one AlbumCardView per album, each bound through the given Glide RequestManager. A null
 * or empty list adds nothing.
 */
fun ViewGroup.addAlbumViews(returnedAlbumList: VKList<Album>?, glideRequests: RequestManager, layoutWidth: Int) {
    if (returnedAlbumList != null && !returnedAlbumList.isEmpty()) {

        // Converted once, outside the loop, and used as the top margin that separates consecutive
        // album cards.
        val density = AppUtils.floatDpiToPx(2f, context)

        for (item in returnedAlbumList) {
            val albumView = AlbumCardView(context)
            albumView.layoutWidth = layoutWidth
            albumView.bind(item, glideRequests)
            // childCount counts views already in the group, not only albums. In an empty group
            // with three albums, the first keeps default params and the second and third get the
            // top margin. In a group that already has children, every album gets it.
            if (childCount > 0) {
                val layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.setMargins(0, density, 0, 0)
                albumView.layoutParams = layoutParams
            }
            addView(albumView)
        }
    }
}

/**
 * Joins id and version with an underscore, e.g. buildCacheKey(42, 3) gives "42_3".
 */
fun buildCacheKey(id: Long, version: Int) = "${id}_$version"

/**
 * Same format as buildCacheKey, so buildIdKey("42", 3) produces the same key as buildCacheKey(42,
 * 3).
 */
fun buildIdKey(id: String, version: Int) = "${id}_$version"

/**
 * Colours the status and navigation bars from the cached toolbar colour. The toolbar colour is
 * read before any window change.
 */
fun Activity.applySystemBarColors() {
    if (applicationContext != null) {
        val color = getToolbarColor()
        window?.apply {
            // Android draws statusBarColor and navigationBarColor only when the translucent flags
            // are cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so these flag changes must
            // come before the colour assignments.
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        window?.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
        window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        // With the translucent option on, the status bar gets a darkened toolbar colour. Otherwise
        // it gets the toolbar colour unchanged.
        if (isTranslucentEnabled())
            window?.apply {
                statusBarColor = AppUtils.darkenColor(color)
            }
        else
            window?.apply {
                statusBarColor = color
            }
        // The navigation bar takes the toolbar colour only when that option is enabled. Otherwise
        // it is set to black.
        if (isNavigationBarColored())
            window?.apply {
                navigationBarColor = color
            }
        else
            window?.apply {
                navigationBarColor = ContextCompat.getColor(this@applySystemBarColors, R.color.black)
            }
    }
}

/**
 * A fragment that is not attached has no activity, and then nothing is changed.
 */
fun Fragment.applyFragmentSystemBars() {
    val act = activity
    if (act != null) {
        act.applySystemBarColors()
    }
}

/**
 * setTheme takes effect only for views inflated afterwards, so this must run before the activity
 * sets its content view. Any unknown stored value falls back to the day theme, as does a missing
 * key.
 */
fun Activity.applyTheme() {
    // MARK: SP usage
    val theme = PrefsHelper.getScopedString(applicationContext, "theme", "day")
    when (theme) {
        "day" -> setTheme(R.style.MyMaterialTheme)
        "night" -> setTheme(R.style.KontactDarkTheme)
        "amoled" -> setTheme(R.style.KontactAmoledTheme)
        else -> setTheme(R.style.MyMaterialTheme)
    }
}

fun Activity.logout() {
    clearSessionAndLogout(this)
}

/**
 * Clears every in-memory cache and the stored API session before the device is unregistered and
 * the login screen starts, so no data from the old account is left in memory.
 */
private fun clearSessionAndLogout(activity: Activity) {
    MessageShareManager.clearPending()
    CityCache.cities.clear()
    AccountCountersCache.clear()
    val countryCache = CountryCache
    countryCache.countries.clear()
    countryCache.priorityCountries.clear()
    ConversationsCache.clear()
    PendingList.clearPending()
    FriendSectioner.clear()
    NotificationHelper.clearCaches()
    UnreadCounters.resetAll()
    ColorSettings.resetDefaults()
    GroupSearch.clearGroups()
    ProfileCache.clear()
    val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.cancelAll()
    // User id 0, an empty server token and null settings reset APIManager's session fields.
    APIManager.setUserId(0)
    APIManager.serverToken = ""
    APIManager.settings = null
    APIManager.clearSession()
    // Stops the long-poll service so that it no longer receives updates for the logged-out
    // account.
    activity.applicationContext?.stopService(Intent(activity.applicationContext, LongPollService::class.java))
    VkAccountApi.unregisterDevice()
    // deleteInstanceId blocks, so it runs on the IO dispatcher. It is not awaited: the login
    // screen starts while it may still be running, and a failure is only logged.
    CoroutineScope(Dispatchers.IO).launch {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId()
        } catch (e: Exception) {
            Log.e("KontactExt", e.toString())
        }
    }
    // AlarmManager.cancel removes alarms whose PendingIntent matches this one by intent equality
    // and request code, here the ConstantOnlineReceiver intent with code 0. From Android 12 a
    // mutability flag is required, hence FLAG_IMMUTABLE on S and above.
    val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
    if (alarmManager != null) {
        val intent = Intent(activity, ConstantOnlineReceiver::class.java)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_CANCEL_CURRENT
        }
        val sender = PendingIntent.getBroadcast(activity, 0, intent, flags)
        alarmManager.cancel(sender)
    }
    // Ends the VK SDK session only when one exists.
    if (VK.isLoggedIn()) {
        VK.logout()
    }
    val intent = Intent(activity.applicationContext, LoginActivity::class.java)
    // NEW_TASK with CLEAR_TASK removes the whole back stack, so Back cannot return to screens of
    // the logged-out account.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    activity.startActivity(intent)
}

/**
 * Opens the settings activity at the page named by pageName. currentUser may be null and is passed
 * as is.
 */
fun Context.openSettings(currentUser: User?, pageName: String) {
    val settingsFragmentIntent = Intent(this, SettingsActivity::class.java)
    settingsFragmentIntent.putExtra("page_name", pageName)
    settingsFragmentIntent.putExtra("com.alsarex.kontakt.adapter.user", currentUser)
    startActivity(settingsFragmentIntent)
}
