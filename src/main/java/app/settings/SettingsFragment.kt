/*
 * Renders every settings page inside one RecyclerView, picking the page by the string key in
 * currentSection, which comes from the "page_name" argument or from saved state. showSection
 * passes that key to a page builder. The builder clears the MixedItemAdapter's items, adds cards
 * of row views, notifies the adapter and sets the toolbar title. Rows do one of three things:
 * write scoped preferences and redraw, open another page by key through openSettingsPage, or send
 * push settings through VkAccountApi. For the last kind, nested callbacks save the settings
 * locally, dismiss the shared progressDialog and redraw. onCreateView must bind the views before
 * onViewCreated creates the adapter and first calls showSection.
 */
package app.settings

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.fragment.app.Fragment
import api.APIManager
import dialogs.DialogHelper
import app.kontakt.extensions.PushSettingsUtil
import progress.LoadingDialog
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import app.util.PrefsHelper
import app.vk.api.VkAccountApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.data.ColorSettings
import app.kontakt.extensions.applyFragmentSystemBars
import app.kontakt.extensions.openChatByPeer
import app.kontakt.extensions.openSettingsPage
import app.kontakt.extensions.openUrl
import ui.AboutItemView
import app.ui.ColorPickerView
import app.ui.SettingsDividerView
import app.vk.api.WallApi
import com.alsarex.kontakt.App
import com.alsarex.kontakt.activity.NewsfeedBanListActivity
import com.alsarex.kontakt.activity.StoriesBanListActivity
import com.alsarex.kontakt.adapter.MixedItemAdapter
import com.alsarex.kontakt.model.User
import com.google.android.material.appbar.AppBarLayout
import permission.PermissionRequester
import java.io.File
import java.lang.ref.WeakReference
import app.kontakt.extensions.isAutoPlayGifs
import app.kontakt.extensions.isBlurredPhotosEnabled
import app.ui.CheckItemView
import app.ui.TextActionView
import com.alsarex.kontakt.activity.MultiAccountSettingsActivity
import com.alsarex.kontakt.activity.WebViewActivity
import app.products.FirstDonationProduct
import app.products.ThirdDonationProduct
import app.products.FeatureProduct
import app.products.SecondDonationProduct
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import app.data.UnreadCounters
import app.ui.CheckItemView2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.ArrayList
import app.data.LanguageManager
import app.kontakt.extensions.NavigationUtils
import app.ui.SettingsTextUnderTextView
import app.ui.SubTextItemView
import app.kontakt.extensions.isDarkTextColor
import app.kontakt.extensions.isDontMarkAsReadEnabled
import app.kontakt.extensions.isFastSendEnabled
import app.kontakt.extensions.isFocusChatKeyboardEnabled
import app.kontakt.extensions.isHideTypingEnabled
import app.kontakt.extensions.isUnsupportedFeature
import app.kontakt.extensions.isVibrateOnMessageEnabled
import app.ui.IconTextView2
import app.ui.LogoutButton
import app.ui.SwitchBetweenView
import app.products.FirstFeatureProduct
import billing.FeatureFlags
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.util.Log
import com.alsarex.kontakt.LoginActivity
import com.alsarex.kontakt.activity.SessionsActivity
import com.alsarex.kontakt.receivers.ConstantOnlineReceiver
import com.alsarex.kontakt.services.LongPollService
import com.google.firebase.iid.FirebaseInstanceId
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import app.vk.api.GroupsApi
import app.data.GroupSearch
import app.data.ProfileCache
import app.data.NotificationHelper
import app.data.FriendSectioner
import app.data.MessageShareManager
import app.data.CityCache
import app.data.AccountCountersCache
import app.data.CountryCache
import app.data.PendingList
import app.data.CacheManager
import app.data.TokenStore
import app.data.ConversationsCache
import app.kontakt.extensions.isChatVibrateEnabled
import app.kontakt.extensions.isMessageVibrateEnabled
import app.kontakt.extensions.jsonArrayContains
import app.kontakt.extensions.turnOffBirthday
import app.kontakt.extensions.turnOffChat
import app.kontakt.extensions.turnOffFriendAccepted
import app.kontakt.extensions.turnOffGroupAccepted
import app.kontakt.extensions.turnOffGroupInvite
import app.kontakt.extensions.turnOffMsg
import app.kontakt.extensions.turnOffReply
import app.kontakt.extensions.turnOffWallPost
import app.kontakt.extensions.turnOffWallPublish
import app.kontakt.extensions.turnOnBirthday
import app.kontakt.extensions.turnOnChat
import app.kontakt.extensions.turnOnFriendAccepted
import app.kontakt.extensions.turnOnGroupAccepted
import app.kontakt.extensions.turnOnGroupInvite
import app.kontakt.extensions.turnOnMsg
import app.kontakt.extensions.turnOnReply
import app.kontakt.extensions.turnOnWallPost
import app.kontakt.extensions.turnOnWallPublish
import app.ui.SwitchRowView
import app.ui.TextSubtextItemView
import app.util.AppUtils
import biometric.BiometricHelper
import app.data.PinLockManager
import app.kontakt.extensions.isOffline
import app.kontakt.extensions.isOnlineStatusEnabled
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.getSelectedColorMain
import app.kontakt.extensions.getToolbarColor
import app.kontakt.extensions.getToolbarColorMain
import app.kontakt.extensions.isColoredLinksEnabled
import app.kontakt.extensions.isNavigationBarColored
import app.kontakt.extensions.isTranslucentEnabled
import app.util.ColorPalette
import app.ui.BlurredSeekBarView
import app.ui.TextSizeSeekBarView
import com.alsarex.kontakt.activity.PrivacyPolicyActivity
import com.alsarex.kontakt.activity.PrivacySettingsActivity
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.bumptech.glide.Glide
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import com.alsarex.kontakt.events.PurchasesUpdateEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Host of all settings pages. The nested callback classes keep a strong reference to the fragment
 * they are given and read its context only through context?.let. When the server answers, they
 * call back into showSection and into the public progressDialog field.
 */
@Suppress("LocalVariableName", "PropertyName")
class SettingsFragment : Fragment() {
    /**
     * Push-settings callback for the comments choice. On success it stores the sent settings
     * through saveSetCommentFriendsOfFriends and, when invokeCallback is set, passes success on to
     * the toggle's own callback. Both outcomes redraw the page. On the notifications page,
     * showSection fetches the settings again, so the rows follow the server state rather than the
     * in-memory change.
     */
    class FrOfFrPushSettingsDialogCallback(private val dialog: DialogInterface,
                                           private val settingsFragment: SettingsFragment,
                                           private val settings: AccountPushSettings,
                                           private val invokeCallback: Boolean,
                                           private val callback: APIManager.ActionCallback?): APIManager.ActionCallback() {

        /**
         * The choice dialog closes first, so it is gone even when the fragment has no context and
         * the local save is skipped.
         */
        override fun onSuccess() {
            dialog.dismiss()
            settingsFragment.context?.let {
                PushSettingsUtil.saveSetCommentFriendsOfFriends(it, settings)
            }
            // callback is the one that came with the toggle request; calling it lets the toggling
            // row finish its own state change.
            if (invokeCallback) callback?.onSuccess()
            settingsFragment.showSection()
            settingsFragment.progressDialog?.dismiss()
        }

        /**
         * Failure leaves the choice dialog open so another option can be picked; only the progress
         * dialog is closed after the base class handling.
         */
        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)

            settingsFragment.showSection()
            settingsFragment.progressDialog?.dismiss()

            settingsFragment.context?.let {
                // Shows the exception text, or the generic error string when no exception was
                // passed.
                Toast.makeText(it, e?.toString() ?: settingsFragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Same flow for the comment turn-off choice, saved through saveTurnOffComment. The dialog is
     * the last constructor parameter here, unlike in the turn-on and friends-of-friends callbacks,
     * so callers must pass arguments in this order.
     */
    class OffPushSettingsDialogCallback(private val settingsFragment: SettingsFragment,
                                        private val settings: AccountPushSettings,
                                        private val invokeCallback: Boolean,
                                        private val callback: APIManager.ActionCallback?,
                                        private val dialog: DialogInterface): APIManager.ActionCallback() {
        /**
         * The local save needs a context; the redraw and both dismissals run regardless.
         */
        override fun onSuccess() {
            settingsFragment.context?.let {
                PushSettingsUtil.saveTurnOffComment(it, settings)
            }
            if (!invokeCallback) callback?.onSuccess()

            settingsFragment.showSection()
            settingsFragment.progressDialog?.dismiss()
            // The choice dialog closes only after the page has been redrawn.
            dialog.dismiss()
        }

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)

            settingsFragment.showSection()

            settingsFragment.progressDialog?.dismiss()

            settingsFragment.context?.let {
                Toast.makeText(it, e?.toString() ?: settingsFragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Callback for turning comment notifications on. It saves through saveTurnOnComment and
     * forwards success to the toggle's callback when invokeCallback is set. It redraws on both
     * outcomes; errors keep the choice dialog open.
     */
    class DefaultPushSettingsDialogCallback(private val dialog: DialogInterface,
                                                    private val settingsFragment: SettingsFragment,
                                                    private val settings: AccountPushSettings,
                                                    private val invokeCallback: Boolean,
                                                    private val callback: APIManager.ActionCallback?): APIManager.ActionCallback() {

        /**
         * Same order as the friends-of-friends callback: close the dialog, save, forward, redraw,
         * dismiss progress.
         */
        override fun onSuccess() {
            dialog.dismiss()
            settingsFragment.context?.let {
                PushSettingsUtil.saveTurnOnComment(it, settings)
            }
            if (invokeCallback) callback?.onSuccess()

            settingsFragment.showSection()
            settingsFragment.progressDialog?.dismiss()
        }

        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)

            settingsFragment.showSection()
            settingsFragment.progressDialog?.dismiss()

            settingsFragment.context?.let {
                Toast.makeText(it, e?.toString() ?: settingsFragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Handles the choice made in the friends-of-friends dialog that the reposts row opens. Each
     * branch shows a fresh loading dialog, changes the repost field of the shared settings object
     * in place, and sends the whole settings payload with the matching save callback.
     */
    class RepostChoiceListener(private val settingsFragment: SettingsFragment,
                                     private val settings: AccountPushSettings,
                                     private val invokeCallback: Boolean,
                                     private val callback: APIManager.ActionCallback?): DialogHelper.TextInputListener {
        /**
         * Cancelling sends nothing and leaves the settings object unchanged; no loading dialog has
         * been shown at this point.
         */
        override fun onCancel(dialog: DialogInterface) {
            dialog.dismiss()
        }

        // "fr_of_fr" and "off" pick those modes, any other choice turns the setting on
        override fun onTextInput(dialog: DialogInterface, text: String) {
            // The new LoadingDialog is stored in the fragment's field because the callbacks
            // dismiss it through that field, not through a local reference.
            if (text == "fr_of_fr") {
                settingsFragment.progressDialog = LoadingDialog(settingsFragment.context)
                settingsFragment.progressDialog?.show(settingsFragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                // The in-memory settings change before the request is made; only a successful
                // answer writes them to local storage.
                PushSettingsUtil.setRepostFriendsOfFriends(settings)
                // settings.settings is sent whole, so every category goes to the server, not only
                // reposts. FriendsOfFriendsDialogCallback then saves the repost choice locally.
                VkAccountApi.setPushSettings(settings.settings,
                        callback = FriendsOfFriendsDialogCallback(dialog, settingsFragment, settings, invokeCallback, callback))
            } else if (text == "off") {
                // Same steps as the "fr_of_fr" branch, with turnOffRepost as the change.
                settingsFragment.progressDialog = LoadingDialog(settingsFragment.context)
                settingsFragment.progressDialog?.show(settingsFragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                PushSettingsUtil.turnOffRepost(settings)
                // TurnOffDialogCallback takes the dialog as its last argument, unlike the
                // callbacks of the two other branches.
                VkAccountApi.setPushSettings(settings.settings,
                        callback = TurnOffDialogCallback(settingsFragment, settings, invokeCallback, callback, dialog))
            } else {
                // Any other text turns reposts on, and TurnOnDialogCallback handles the answer.
                settingsFragment.progressDialog = LoadingDialog(settingsFragment.context)
                settingsFragment.progressDialog?.show(settingsFragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                PushSettingsUtil.turnOnRepost(settings)
                VkAccountApi.setPushSettings(settings.settings,
                        callback = TurnOnDialogCallback(dialog, settingsFragment, settings, invokeCallback, callback))
            }
        }
    }

    /**
     * Stores the stories switch of the newsfeed page under "title_stories".
     * populateNewsfeedSettings reads that key with a default of true, and clearAccountData removes
     * it.
     */
    class StoriesNotificationToggleListener(private val context: Context): SwitcherView.OnCheckedListener {
        override fun onCheckedChanged(checked: Boolean) {
            PrefsHelper.putScopedBoolean(context.applicationContext, "title_stories", checked)
        }
    }

    /**
     * Same pattern for the magazines switch, under the key "title_magazines".
     */
    class MagazinesNotificationToggleListener(private val context: Context): SwitcherView.OnCheckedListener {
        override fun onCheckedChanged(checked: Boolean) {
            PrefsHelper.putScopedBoolean(context.applicationContext, "title_magazines", checked)
        }
    }

    /**
     * Same pattern for the news switch, under the key "title_news".
     */
    class NewsNotificationToggleListener(private val context: Context): SwitcherView.OnCheckedListener {
        override fun onCheckedChanged(checked: Boolean) {
            PrefsHelper.putScopedBoolean(context.applicationContext, "title_news", checked)
        }
    }

    /**
     * Result of the wall-publish switch on the notifications page. enabled is the state the switch
     * was moved to, and it decides whether saveTurnOnWallPublish or saveTurnOffWallPublish records
     * the sent settings.
     */
    class StoriesPushSettingsCallback(private val enabled: Boolean,
                                      private val settingsFragment: SettingsFragment,
                                      private val settings: AccountPushSettings): APIManager.ActionCallback() {
        override fun onSuccess() {
            if (enabled) {
                settingsFragment.context?.let {
                    PushSettingsUtil.saveTurnOnWallPublish(it, settings)
                }
            } else {
                settingsFragment.context?.let {
                    PushSettingsUtil.saveTurnOffWallPublish(it, settings)
                }
            }
            // The redraw and the dismissal run even without a context; only the local save is
            // skipped.
            settingsFragment.showSection()
            settingsFragment.progressDialog?.dismiss()
        }

        /**
         * Failure skips the local save, so the stored copy keeps the previous wall-publish value
         * and the redraw shows it.
         */
        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)

            settingsFragment.showSection()
            settingsFragment.progressDialog?.dismiss()

            settingsFragment.context?.let {
                Toast.makeText(it, e?.toString() ?: settingsFragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Result of the wall-post switch. It works like StoriesPushSettingsCallback but saves through
     * saveTurnOnWallPost or saveTurnOffWallPost.
     */
    class NewsPushSettingsCallback(private val enabled: Boolean,
                                   private val settingsFragment: SettingsFragment,
                                   private val settings: AccountPushSettings): APIManager.ActionCallback() {
        override fun onSuccess() {
            if (enabled) {
                settingsFragment.context?.let {
                    PushSettingsUtil.saveTurnOnWallPost(it, settings)
                }
            } else {
                settingsFragment.context?.let {
                    PushSettingsUtil.saveTurnOffWallPost(it, settings)
                }
            }

            settingsFragment.showSection()
            settingsFragment.progressDialog?.dismiss()
        }

        /**
         * Failure leaves the stored wall-post value as it was before the toggle.
         */
        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            settingsFragment.showSection()
            settingsFragment.progressDialog?.dismiss()

            settingsFragment.context?.let {
                Toast.makeText(it, e?.toString() ?: settingsFragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Result of the chat-text row handled by enableChatText; success saves through
     * saveToggleChatSoundOrOn. Here the progress dialog is dismissed before the redraw.
     */
    class TogglePushSettingsCallback(private val settingsFragment: SettingsFragment,
                                     private val settings: AccountPushSettings): APIManager.ActionCallback() {
        override fun onSuccess() {
            settingsFragment.context?.let {
                PushSettingsUtil.saveToggleChatSoundOrOn(it, settings)
            }
            settingsFragment.progressDialog?.dismiss()
            settingsFragment.showSection()
        }

        /**
         * Failure redraws from the stored copy, which still holds the chat mode from before the
         * request.
         */
        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            settingsFragment.progressDialog?.dismiss()
            settingsFragment.showSection()
            settingsFragment.context?.let {
                Toast.makeText(it, e?.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Result of enablePushSettings, the "only name" row of the chat text page. Success saves the
     * cycled mode through saveCycleChatTextMode, then closes the dialog and redraws.
     */
    class PushSettingsSaveCallback(private val settingsFragment: SettingsFragment,
                                   private val settings: AccountPushSettings): APIManager.ActionCallback() {
        override fun onSuccess() {
            settingsFragment.context?.let {
                PushSettingsUtil.saveCycleChatTextMode(it, settings)
            }
            settingsFragment.progressDialog?.dismiss()
            settingsFragment.showSection()
        }

        /**
         * On failure the saved copy keeps the old chat text mode, so the redraw shows the previous
         * check.
         */
        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            settingsFragment.progressDialog?.dismiss()
            settingsFragment.showSection()
            settingsFragment.context?.let {
                Toast.makeText(it, e?.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Result of disablePushSettings, the "only name" row of the message text page; success saves
     * through saveToggleMsgSoundMode.
     */
    class PushSettingsUpdateCallback(private val settingsFragment: SettingsFragment,
                                     private val settings: AccountPushSettings): APIManager.ActionCallback() {
        override fun onSuccess() {
            settingsFragment.context?.let {
                PushSettingsUtil.saveToggleMsgSoundMode(it, settings)
            }
            settingsFragment.progressDialog?.dismiss()
            settingsFragment.showSection()
        }

        /**
         * Failure closes the dialog and redraws without a toast.
         */
        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)
            settingsFragment.progressDialog?.dismiss()
            settingsFragment.showSection()
        }
    }

    /**
     * Result of the reposts "fr_of_fr" choice in RepostChoiceListener. On success it closes the
     * choice dialog, saves through saveRepostFriendsOfFriends and forwards success when
     * invokeCallback is set.
     */
    class FriendsOfFriendsDialogCallback(private val dialog: DialogInterface,
                                         private val settingsFragment: SettingsFragment,
                                         private val settings: AccountPushSettings,
                                         private val invokeCallback: Boolean,
                                         private val callback: APIManager.ActionCallback?): APIManager.ActionCallback() {

        override fun onSuccess() {
            dialog.dismiss()
            settingsFragment.context?.let {
                PushSettingsUtil.saveRepostFriendsOfFriends(it, settings)
            }
            if (invokeCallback) callback?.onSuccess()
            settingsFragment.showSection()
            settingsFragment.progressDialog?.dismiss()
        }

        /**
         * Failure keeps the choice dialog open and shows the error text, or the generic message.
         */
        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)

            settingsFragment.showSection()
            settingsFragment.progressDialog?.dismiss()

            settingsFragment.context?.let {
                Toast.makeText(it, e?.toString() ?: settingsFragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Result of the reposts "off" choice; success saves through saveTurnOffRepost. The constructor
     * puts the dialog last, matching the call in RepostChoiceListener.
     */
    class TurnOffDialogCallback(private val settingsFragment: SettingsFragment,
                                private val settings: AccountPushSettings,
                                private val invokeCallback: Boolean,
                                private val callback: APIManager.ActionCallback?,
                                private val dialog: DialogInterface): APIManager.ActionCallback() {
        override fun onSuccess() {
            settingsFragment.context?.let {
                PushSettingsUtil.saveTurnOffRepost(it, settings)
            }
            if (!invokeCallback) callback?.onSuccess()

            settingsFragment.showSection()
            settingsFragment.progressDialog?.dismiss()
            dialog.dismiss()
        }

        /**
         * Failure keeps the dialog open; the stored copy still has reposts in their previous
         * state.
         */
        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)

            settingsFragment.showSection()
            settingsFragment.progressDialog?.dismiss()

            settingsFragment.context?.let {
                Toast.makeText(it, e?.toString() ?: settingsFragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Result of any other reposts choice. It saves through saveTurnOnRepost and forwards success
     * to the toggle's callback when invokeCallback is set.
     */
    class TurnOnDialogCallback(private val dialog: DialogInterface,
                               private val settingsFragment: SettingsFragment,
                               private val settings: AccountPushSettings,
                               private val invokeCallback: Boolean,
                               private val callback: APIManager.ActionCallback?): APIManager.ActionCallback() {

        override fun onSuccess() {
            dialog.dismiss()
            settingsFragment.context?.let {
                PushSettingsUtil.saveTurnOnRepost(it, settings)
            }
            if (invokeCallback) callback?.onSuccess()

            settingsFragment.showSection()
            settingsFragment.progressDialog?.dismiss()
        }

        /**
         * Failure keeps the dialog open and redraws from stored or fetched settings.
         */
        override fun onError(e: VKApiExecutionException?) {
            super.onError(e)

            settingsFragment.showSection()
            settingsFragment.progressDialog?.dismiss()

            settingsFragment.context?.let {
                Toast.makeText(it, e?.toString() ?: settingsFragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }
    }


    /**
     * The three views are bound in onCreateView. They are lateinit, so any read before that, a
     * showSection call included, throws.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var recyclerView: RecyclerView
    /**
     * Created in onViewCreated. Page builders reach it through ?., so before then they add
     * nothing, while their recyclerView calls still need the bound view.
     */
    private var adapter: MixedItemAdapter? = null
    /**
     * Key of the page on screen. "main" matches no branch in showSection and falls to its else
     * branch, which builds the top-level list; any unknown key does the same.
     */
    private var currentSection = "main"
    /**
     * Set in populateThemeItems and used as the author of the preview post and messages.
     */
    private var currentUser: User? = null
    /**
     * Shared by every server action: each one stores a new LoadingDialog here, and the callbacks
     * dismiss whatever is stored when the answer arrives. Only the latest dialog is reachable
     * through this field.
     */
    var progressDialog: LoadingDialog? = null
    /**
     * Chosen once, at construction: READ_MEDIA_IMAGES on API 33 or later, READ_EXTERNAL_STORAGE
     * below that. On API 34 the value is READ_MEDIA_IMAGES.
     */
    private val storagePermission =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
    /**
     * Requester without result actions; onCreateView uses it to ask for the permission as soon as
     * the page opens.
     */
    private val permissionRequester = PermissionRequester(this, storagePermission)
    /**
     * Requester used by the wallpaper controls; its actions run when the user answers the
     * permission prompt.
     */
    private val permissionHelper = PermissionRequester(
        this,
        storagePermission
    ).apply {
        // Granting continues what the click started: redraw, then open the image picker.
        setGrantedAction {
            showSection()
            openImagePicker()
        }
        // Denial only informs the user. The wallpaper switch keeps its state because its result
        // listener is not called on this path.
        setDeniedAction {
            context?.let { Toast.makeText(it, R.string.files_permission_denied, Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * The four color fields hold the picker values. Color.BLUE is only the initial value;
     * populateThemeItems replaces it from stored colors before the pickers are bound.
     */
    private var primaryColor = Color.BLUE

    private var secondaryColor = Color.BLUE

    private var lightColor = Color.BLUE

    private var darkColor = Color.BLUE

    /**
     * Shared by the rows of populateIconColors; each row's tag carries its color index.
     */
    private val onColorClick = View.OnClickListener { view ->
        onAppIconColorClick(view)
    }

    /**
     * Bound to the "only name" row of the chat text page, built by populateNotificationSettings
     * with settings.
     */
    private val onlyDialogNameClickListener = View.OnClickListener { view ->
        enablePushSettings(this, view)
    }

    /**
     * Bound to the "only name" row of the message text page, built by showMessagesTextSettings.
     */
    private val onlyNameListener = View.OnClickListener { view ->
        disablePushSettings(this, view)
    }

    /**
     * The three donation rows map to purchase(1), purchase(2) and purchase(3) through the
     * companion helpers.
     */
    private val donate1ClickListener = View.OnClickListener { view ->
        onRefreshSectionClick(this, view)
    }

    private val donate2ClickListener = View.OnClickListener { view ->
        onPrimaryActionClick(this, view)
    }

    private val donate3ClickListener = View.OnClickListener { view ->
        onSecondaryActionClick(this, view)
    }

    /**
     * Handles the message color picker: color1 becomes lightColor and color2 becomes darkColor.
     */
    private val mainColorListener = object : ColorPickerView.OnColorSelectedListener {
        override fun onColorSelected(color1: Int, color2: Int) {
            lightColor = color1
            darkColor = color2
            // Inside apply the receiver is ColorSettings, so these calls update its values and set
            // their loaded flags.
            ColorSettings.apply {
                setSelectedColor(lightColor)
                setSelectedColorLoaded(true)
                setSelectedColorMain(darkColor)
                setSelectedColorMainLoaded(true)
            }
            // Persists under the camelCase keys and removes the snake_case keys, so afterwards
            // only the camelCase entries hold a chosen color.
            context?.let {
                PrefsHelper.putScopedInt(it, "selectedColor", lightColor)
                PrefsHelper.putScopedInt(it, "selectedColorMain", darkColor)
                PrefsHelper.removeScoped(it, "selected_color")
                PrefsHelper.removeScoped(it, "selected_color_main")
                PrefsHelper.removeScoped(it, "selected_toolbar_color")
                PrefsHelper.removeScoped(it, "selected_toolbar_color_main")
            }
            // The system bars are recolored and the page is rebuilt so that the previews pick up
            // the new colors.
            this@SettingsFragment.applyFragmentSystemBars()
            showSection()
        }
    }

    /**
     * Handles the toolbar color picker: color1 is the toolbar color and color2 its main pair. The
     * app bar is repainted at once, before the redraw.
     */
    private val toolbarColorPickerListener = object : ColorPickerView.OnColorSelectedListener {
        override fun onColorSelected(color1: Int, color2: Int) {
            primaryColor = color1
            secondaryColor = color2
            ColorSettings.apply {
                // Inside apply the receiver is ColorSettings; the fragment fields are named
                // through this@SettingsFragment.
                setToolbarColor(this@SettingsFragment.primaryColor)
                setToolbarColorLoaded(true)
                setToolbarColorMain(this@SettingsFragment.secondaryColor)
                setToolbarColorMainLoaded(true)
            }
            appBarLayout.setBackgroundColor(0)
            appBarLayout.setBackgroundColor(primaryColor)
            // Storage mirrors mainColorListener, including removal of all four snake_case keys.
            context?.let {
                PrefsHelper.putScopedInt(it, "selectedToolbarColor", primaryColor)
                PrefsHelper.putScopedInt(it, "selectedToolbarColorMain", secondaryColor)
                PrefsHelper.removeScoped(it, "selected_color")
                PrefsHelper.removeScoped(it, "selected_color_main")
                PrefsHelper.removeScoped(it, "selected_toolbar_color")
                PrefsHelper.removeScoped(it, "selected_toolbar_color_main")
            }
            this@SettingsFragment.applyFragmentSystemBars()
            showSection()
        }
    }

    /**
     * Each progress change, dragging included, updates ColorSettings, stores "text_size" and
     * rebuilds the theme page. The bar is bound in populateThemeItems with 10 to 20, step 1,
     * default 14.
     */
    private val textSizeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            ColorSettings.setTextSize(progress)
            // Written through the application context and skipped when detached; ColorSettings
            // already holds the new size either way.
            context?.let { PrefsHelper.putScopedInt(it.applicationContext, "text_size", progress) }
            showSection()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

        override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
    }

    /**
     * Bubble transparency bar, bound with 60 to 100, step 5, default 100.
     */
    private val bubbleAlphaListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            ColorSettings.setBubbleAlphaPercent(progress)
            // The value is written through App.context rather than the fragment's context, so the
            // write does not depend on the fragment being attached.
            App.context?.let { PrefsHelper.putScopedInt(it, "bubble_alpha", progress) }
            showSection()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

        override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
    }

    /**
     * Builds the about page: a card with changelog, privacy policy and terms rows, separated by
     * dividers, under a header with the version label. Without a context the card is empty, but
     * the header is still added.
     */
    private fun buildAboutSection() {
        val links = ArrayList<View>()

        // Clears the shared list first, as each page builder does, so items from the previous page
        // are dropped.
        adapter?.items?.clear()

        context?.let {
            // Each row gets its listener through a WeakReference; the listener fields keep the
            // listeners alive as long as the fragment.
            val changelogBlock = AboutItemView(it)
            changelogBlock.bind(
                    getString(R.string.settings_changelog_text),
                    true,
                    clickListener = WeakReference(changelogClickListener)
            )
            links.add(changelogBlock)
            links.add(SettingsDividerView(it))

            val privacyPolicyBlock = AboutItemView(it)
            privacyPolicyBlock.bind(
                    getString(R.string.settings_privacy_policy_text),
                    true,
                    clickListener = WeakReference(privacyPolicyClickListener)
            )
            links.add(privacyPolicyBlock)

            links.add(SettingsDividerView(it))

            val termsBlock = AboutItemView(it)
            termsBlock.bind(
                    getString(R.string.settings_terms_of_use_text),
                    true,
                    clickListener = WeakReference(termsClickListener)
            )
            links.add(termsBlock)
        }

        val versionText = getString(R.string.current_version_text)
        adapter?.items?.apply {
            // The version number is a literal appended to the localized label, not read from the
            // installed package.
            add(MixedItemAdapter.HeaderItem("$versionText 1.5.2"))
            add(MixedItemAdapter.CardItem(links))
        }
    }
    /**
     * Opens the "notifications_messages" page, which showSection fills through
     * loadMessagesSettings.
     */
    private val messagesNotificationSettingsClickListener = View.OnClickListener { view ->
        openMessagesNotificationSettings(this, view)
    }

    private val changelogClickListener = View.OnClickListener { view ->
        showChangelog(view)
    }

    private val privacyPolicyClickListener = View.OnClickListener { view ->
        openPrivacyPolicy(view)
    }

    private val termsClickListener = View.OnClickListener { view ->
        openTermsOfService(view)
    }

    /**
     * Starts the ad-free purchase from the disable-ads row of the main page.
     */
    private val disableAdsListener = View.OnClickListener { view ->
        onPurchaseClick(view)
    }

    /**
     * Decides the wallpaper switch's new state; isChecked is the current state. When the switch is
     * off, it tries to turn the wallpaper on and reports true only if it can. When it is on, it
     * clears the stored wallpaper and reports false.
     */
    private val wallpaperSwitchListener = object : SwitcherView.ToggleRequester() {
        override fun request(isChecked: Boolean, onResultListener: SwitcherView.OnCheckedListener) {
            if (!isChecked) {
                // Without a context it returns without reporting, so the switch keeps its state.
                val context = context ?: return
                val wallpaperFile = File("${context.filesDir.path}/wallpaper.jpg")
                // A file saved earlier is reused, so turning the switch back on needs no new pick.
                if (wallpaperFile.exists()) {
                    PrefsHelper.putScopedString(context, "wallpaper", Uri.fromFile(wallpaperFile).toString())
                    // Reporting true moves the switch on; the redraw then adds the change and blur
                    // rows.
                    onResultListener.onCheckedChanged(true)
                    showSection()
                } else {
                    activity?.let {
                        // With permission, the picker opens and the switch reports on at once,
                        // before an image is chosen; onActivityResult saves the picked image.
                        if (permissionHelper.isGranted(it.applicationContext)) {
                            openImagePicker()
                            onResultListener.onCheckedChanged(true)
                        } else {
                            // Without permission only the request is launched. permissionHelper's
                            // granted action opens the picker later, and the switch is not
                            // reported on.
                            permissionHelper.launch()
                        }
                    }
                }
            } else {
                // populateWallpaperItems treats the stored value as set only when it is neither
                // null nor empty, so after this write the change and blur rows are left out on
                // redraw. wallpaper.jpg stays in the files directory.
                context?.let {
                    PrefsHelper.putScopedString(it.applicationContext, "wallpaper", "")
                }
                onResultListener.onCheckedChanged(false)
                showSection()
            }
        }
    }

    /**
     * Change-wallpaper row: opens the picker directly when storage access is granted, and asks for
     * it first otherwise.
     */
    private val wallpaperChangeClickListener = View.OnClickListener { view ->
        onCheckAccessClick(this, view)
    }

    /**
     * Blur bar on the wallpaper page, bound with 0 to 20 and default 0; each change stores
     * "wallpaper_blur" and redraws.
     */
    private val blurListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            ColorSettings.setWallpaperBlur(progress)
            context?.let { PrefsHelper.putScopedInt(it.applicationContext, "wallpaper_blur", progress) }
            showSection()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

        override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
    }

    private val multiAccountListener = View.OnClickListener { view ->
        onMultiAccountClick(this, view)
    }

    /**
     * Opens SessionsActivity for the list of sessions.
     */
    private val sessionsClickListener = View.OnClickListener { view ->
        openSessions(view)
    }

    /**
     * The page-opening listeners here pass keys that showSection compares with the SECTION_
     * constants; a key with no branch shows the top-level list.
     */
    private val newsfeedClickListener = View.OnClickListener { view ->
        openNewsfeedSettings(view)
    }

    /**
     * Opens the "messages" page, built by rebuildMessagesList.
     */
    private val messagesListener = View.OnClickListener { view ->
        openMessagesSettings(view)
    }

    /**
     * Opens the "security" page, built by populateAccountSettings.
     */
    private val securityClickListener = View.OnClickListener { view ->
        openSecuritySettings(view)
    }

    /**
     * Opens the "theme" page, built by populateThemeItems.
     */
    private val themeClickListener = View.OnClickListener { view ->
        openThemeSettings(view)
    }

    /**
     * Opens the "interface" page, built by populateMainSettings.
     */
    private val interfaceClickListener = View.OnClickListener { view ->
        openInterfaceSettings(view)
    }

    /**
     * Opens the "input" page, built by populateAutoplaySection.
     */
    private val inputClickListener = View.OnClickListener { view ->
        openInputSettings(view)
    }

    /**
     * Opens the first tab page, built by populateWelcomeSections.
     */
    private val firstTabClickListener = View.OnClickListener { view ->
        openFirstTabChooser(view)
    }

    /**
     * Opens the auto-lock page, whose rows use autoLockClickListener.
     */
    private val autolockClickListener = View.OnClickListener { view ->
        openAutolockTabChooser(view)
    }

    /**
     * Opens the back arrow page, whose rows use backArrowClickListener.
     */
    private val backArrowBehaviourClickListener = View.OnClickListener { view ->
        openBackArrowBehaviourChooser(view)
    }

    /**
     * Opens the icon page, built by populateIconColors.
     */
    private val iconChooserClickListener = View.OnClickListener { view ->
        openIconChooser(view)
    }

    /**
     * Opens PrivacySettingsActivity.
     */
    private val privacySettingsClickListener = View.OnClickListener { view ->
        openPrivacySettings(view)
    }

    /**
     * Opens the language page, built by populateLanguageList.
     */
    private val languageListener = View.OnClickListener { view ->
        openLanguageSelection(view)
    }

    /**
     * Opens the notifications page, built by buildNotificationItems after a fetch.
     */
    private val notificationsClickListener = View.OnClickListener { view ->
        openNotificationSettings(view)
    }

    /**
     * Opens the "donates" page through onDonateClick.
     */
    private val donateClickListener = View.OnClickListener { view ->
        onDonateClick(this, view)
    }

    /**
     * Joins the fixed group; see onJoinGroupClick.
     */
    private val joinListener = View.OnClickListener { view ->
        onJoinGroupClick(view)
    }

    /**
     * Opens the help chat; see openHelp.
     */
    private val helpClickListener = View.OnClickListener { view ->
        openHelp(view)
    }

    /**
     * Opens the "offline" page, built by the no-argument populateNotificationSettings.
     */
    private val offlineClickListener = View.OnClickListener { view ->
        openOfflineSettings(this, view)
    }

    /**
     * Opens the "eco" page, which showSection fills with populateMedia.
     */
    private val ecoListener = View.OnClickListener { view ->
        onEcoClick(this, view)
    }

    /**
     * Logs out and wipes local account data; see onLogoutClick.
     */
    private val exitListener = View.OnClickListener { view ->
        onLogoutClick(view)
    }

    /**
     * Clears caches through ClearCacheCoroutine; see onClearCacheClick.
     */
    private val clearCacheListener = View.OnClickListener { view ->
        onClearCacheClick(this, view)
    }

    /**
     * Opens the URL from the app_link string resource.
     */
    private val rateAppClickListener = View.OnClickListener { view ->
        openAppLink(view)
    }

    /**
     * Opens the about page, built by buildAboutSection.
     */
    private val aboutListener = View.OnClickListener { view ->
        openAboutSettings(view)
    }

    /**
     * Opens the URL from the settings_other_apps_link string resource.
     */
    private val anotherAppsListener = View.OnClickListener { view ->
        openOtherAppsLink(this, view)
    }

    private val shareAppClickListener = View.OnClickListener { view ->
        shareApp(view)
    }

    /**
     * The two ban-list rows of the newsfeed page each start their own activity.
     */
    private val newsfeedBanListClickListener = View.OnClickListener { view ->
        openNewsfeedBanList(view)
    }

    private val storiesBanListClickListener = View.OnClickListener { view ->
        openStoriesBanList(view)
    }

    /**
     * Opens the wallpaper page from the messages and theme pages.
     */
    private val wallpaperClickListener = View.OnClickListener { view ->
        onWallpaperClick(this, view)
    }

    /**
     * Light and dark text color choices of the SwitchBetweenView on the messages and theme pages.
     */
    private val lightTextColorListener = View.OnClickListener { view ->
        onLightTextClick(view)
    }

    private val darkTextColorListener = View.OnClickListener { view ->
        onDarkTextClick(this, view)
    }

    /**
     * Opens the "notifications_msg_text" page, built by showMessagesTextSettings after a fetch.
     */
    private val messagesTextClickListener = View.OnClickListener { view ->
        openMessagesTextSettings(view)
    }

    /**
     * Opens the "notifications_multichat" page, with the chat sound and vibration switches.
     */
    private val dialogsClickListener = View.OnClickListener { view ->
        onNotificationsMultichatClick(this, view)
    }

    /**
     * Used on Android O and later by the row that opens the system notification settings.
     */
    private val appNotificationSettingsClickListener = View.OnClickListener { view ->
        openAppNotificationSettings(this, view)
    }

    /**
     * Rows of the security page: password dialog, account deletion, phone change, PIN page.
     */
    private val changePasswordClickListener = View.OnClickListener { view ->
        showChangePasswordDialog(view)
    }

    private val deleteAccountClickListener = View.OnClickListener { view ->
        onDeleteAccountClick(this, view)
    }

    private val changePhoneClickListener = View.OnClickListener { view ->
        onChangePhoneClick(this, view)
    }

    private val pinClickListener = View.OnClickListener { view ->
        openSecurityPinSettings(view)
    }

    /**
     * Starts PinLockManager's unlock flow; see onChangePinClick.
     */
    private val changePinClickListener = View.OnClickListener { view ->
        onChangePinClick(view)
    }

    /**
     * Opens the "notifications_chat_text" page, whose two check rows choose name only or name and
     * text.
     */
    private val multichatsTextClickListener = View.OnClickListener { view ->
        onNotificationsChatClick(this, view)
    }

    /**
     * Shown while notifications are not silenced; opens the do-not-disturb time dialog.
     */
    private val doNotDisturbClickListener = View.OnClickListener { view ->
        onTimeRowClick(this, view)
    }

    /**
     * Shown while notifications are silenced; sends silence mode 0 through onNotificationsOnClick.
     */
    private val notificationsOnClickListener = View.OnClickListener { view ->
        onNotificationsOnClick(this, view)
    }

    /**
     * "Name and text" row of the message text page; it sends the settings after toggleMsgSound.
     */
    private val messageTextListener = View.OnClickListener { view ->
        onMessagesResetClick(view)
    }

    /**
     * Sends the settings after toggleMsgSoundMode; see onNewsfeedResetClick.
     */
    private val appearanceResetClickListener = View.OnClickListener { view ->
        onNewsfeedResetClick(view)
    }

    /**
     * Rows of the first tab page; the row tag is the stored index.
     */
    private val welcomeSectionClickListener = View.OnClickListener { view ->
        onWelcomeSectionClick(view)
    }

    /**
     * Rows of the back arrow page; the row tag decides the stored mode.
     */
    private val backArrowClickListener = View.OnClickListener { view ->
        toggleBackArrowBehaviour(view)
    }

    /**
     * Rows of the language page; the row tag is the language index.
     */
    private val languageChoiceClickListener = View.OnClickListener { view ->
        onLanguageClick(view)
    }

    /**
     * Rows of the auto-lock page; the row tag is the index stored as "block_time".
     */
    private val autoLockClickListener = View.OnClickListener { view ->
        onBlockTimeClick(view)
    }

    /**
     * Night, day and amoled rows of the theme page; each restarts the activity only when the
     * stored theme changes.
     */
    private val nightThemeListener = View.OnClickListener { view ->
        onThemeToggleClick(view)
    }

    private val dayThemeListener = View.OnClickListener { view ->
        onDayThemeClick(this, view)
    }

    private val amoledThemeListener = View.OnClickListener { view ->
        onAmoledThemeClick(view)
    }

    /**
     * The key equals SECTION_AUTO_LOCK, so the opened page is built by populateAutoLock.
     */
    private fun openAutolockTabChooser(view: View) {
        context?.let { it.openSettingsPage("autolock_tab_chooser") }
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Rows of the back arrow page carry tags 0 and 1, set in populateBackArrow. Tag 1 stores mode
     * 2 and tag 0 stores mode 1, matching populateBackArrow, which checks row 1 for mode 2.
     */
    private fun toggleBackArrowBehaviour(view: View) {
        val context = context ?: return
        // The cast throws if a row without an Int tag is bound to this listener.
        val current = view.tag as Int
        val newMode = if (current == 1) 2 else 1
        PrefsHelper.putScopedInt(context, "back_arrow_behaviour", newMode)
        showSection()
    }

    private fun openLanguageSelection(view: View) {
        context?.let { it.openSettingsPage("language_selection") }
    }

    private fun openBackArrowBehaviourChooser(view: View) {
        context?.let { it.openSettingsPage("back_arrow_behaviour") }
    }
    /**
     * Publishes a wall post with the share text through WallApi; SharedPostCallback receives the
     * result.
     */
    private fun shareApp(view: View) {
        WallApi.createOrEditPost(context,
                message = getString(R.string.settings_share_text),
                callback = SharedPostCallback(this))
        // The event is logged right after the request call, without waiting for the callback.
        APIManager.logEvent("SETTINGS.BTN_TELL_TO_FRIENDS.TAPPED", emptyMap())
    }
    /**
     * Switches the launcher icon. For each name in icon_colors_names, it enables the component of
     * that name when its index is the selected one and disables it otherwise. With four names and
     * selectedIndex 2, the third component is enabled and the other three are disabled.
     */
    private fun applyIconColor(selectedIndex: Int) {
        val colors = resources.getStringArray(R.array.icon_colors_names)
        for (index in colors.indices) {
            // DONT_KILL_APP keeps the app process running while each component state changes.
            activity?.packageManager?.setComponentEnabledSetting(
                    ComponentName("com.alsarex.kontakt", "com.alsarex.kontakt.${colors[index]}"),
                    if (index == selectedIndex) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
            )
        }
        context?.let { Toast.makeText(it, R.string.icon_apply_text, 1).show() }
    }
    private fun openNewsfeedBanList(view: View) {
        startActivity(Intent(context, NewsfeedBanListActivity::class.java))
    }
    private fun openAppLink(view: View) {
        val url = getString(R.string.app_link)
        url.openUrl(context)
    }
    /**
     * Copies the picked image into the app-private file wallpaper.jpg and records its file URI
     * under "wallpaper"; the wallpaper switch reuses that same file when turned on again.
     */
    private fun saveWallpaper(uri: Uri) {
        val context = context ?: return
        // The copy runs on the calling thread, which is the main thread when this is reached from
        // onActivityResult.
        val inputStream = context.contentResolver.openInputStream(uri)

        // use closes both streams. MODE_PRIVATE replaces an earlier wallpaper.jpg rather than
        // appending to it.
        inputStream.use { input ->
            context.openFileOutput("wallpaper.jpg", Context.MODE_PRIVATE).use { output -> input?.copyTo(output) }
        }

        // Stored as a file URI, the same form the wallpaper switch writes when it reuses the file.
        val wallpaperFile = File("${context.filesDir.path}/wallpaper.jpg")
        PrefsHelper.putScopedString(context, "wallpaper", Uri.fromFile(wallpaperFile).toString())
        Toast.makeText(context, R.string.settings_wallpaper_success, Toast.LENGTH_SHORT).show()
    }
    private fun openStoriesBanList(view: View) {
        startActivity(Intent(context, StoriesBanListActivity::class.java))
    }
    /**
     * Opens the chat for a fixed peer id through the openChatByPeer extension.
     */
    private fun openHelp(view: View) {
        context?.let { it.openChatByPeer(-175575947L) }
    }

    /**
     * The dialog gets its labels here; ChangePasswordDialogListener receives the entered values.
     */
    private fun showChangePasswordDialog(view: View) {
        DialogHelper.showPasswordChangeDialog(
                context,
                getString(R.string.settings_old_password),
                getString(R.string.settings_new_password),
                getString(R.string.settings_change_password),
                getString(R.string.settings_change),
                getString(R.string.cancel),
                ChangePasswordDialogListener(this)
        )
    }


    /**
     * Builds the auto-lock page: one check row per entry of autolock_times_array, checked when its
     * index equals the stored "block_time". With four entries and block_time 2, the third row is
     * checked and three dividers separate the rows.
     */
    private fun populateAutoLock() {
        val items = ArrayList<View>()
        adapter?.items?.clear()
        val ctx = context
        if (ctx != null) {
            val blockTimes = resources.getStringArray(R.array.autolock_times_array)
            // Scoped read; index 0 when nothing is stored.
            val time = PrefsHelper.getScopedInt(ctx, "block_time", 0)
            autoLockClickListener.let {
                for ((index, value) in blockTimes.withIndex()) {
                    val checked = index == time
                    val checkItem = CheckItemView(ctx)
                    // The tag is the index that onBlockTimeClick stores.
                    checkItem.tag = index
                    checkItem.bind(
                            label = value,
                            isChecked = checked,
                            reference = WeakReference(it)
                    )
                    items.add(checkItem)
                    // A divider follows every row except the last.
                    if (index != blockTimes.size - 1) {
                        items.add(SettingsDividerView(ctx))
                    }
                }
            }
        }


        adapter?.items?.add(MixedItemAdapter.CardItem(items))
        // The whole list was replaced, so the adapter the RecyclerView holds is refreshed in full.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Builds the back arrow page from back_arrow_behaviours, with one check row per entry.
     */
    private fun populateBackArrow() {
        val items = ArrayList<View>()
        adapter?.items?.clear()
        val cxt = context
        if (cxt != null) {
            val behaviours = cxt.resources.getStringArray(R.array.back_arrow_behaviours)
            // Mode 1 is used when nothing is stored.
            val behaviour = PrefsHelper.getScopedInt(cxt.applicationContext, "back_arrow_behaviour", 1)
            // Behaviour 2 is the second entry of the list, any other value the first
            val selected = if (behaviour == 2) 1 else 0
            backArrowClickListener.let {
                for ((index, value) in behaviours.withIndex()) {
                    val checked = index == selected
                    val checkItem = CheckItemView(cxt)
                    checkItem.tag = index
                    checkItem.bind(
                            label = value,
                            isChecked = checked,
                            reference = WeakReference(it)
                    )
                    items.add(checkItem)
                    // The divider test compares labels, so it relies on the labels being distinct.
                    if (value != behaviours.last()) {
                        items.add(SettingsDividerView(cxt))
                    }
                }
            }
        }
        adapter?.items?.add(MixedItemAdapter.CardItem(items))
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Builds the donation page: three rows whose labels get the product price appended when the
     * billing layer has set one. With price text X, the first row reads the purchases_donate1
     * text, a space, then X.
     */
    private fun populateDonate() {
        val donate1 =
                if (FirstDonationProduct.price.isNotEmpty())
                    "${getString(R.string.purchases_donate1)} ${FirstDonationProduct.price}"
                else getString(R.string.purchases_donate1)

        val donate2 =
                if (SecondDonationProduct.price.isNotEmpty())
                    "${getString(R.string.purchases_donate2)} ${SecondDonationProduct.price}"
                else getString(R.string.purchases_donate2)

        val donate3 =
                if (ThirdDonationProduct.price.isNotEmpty())
                    "${getString(R.string.purchases_donate3)} ${ThirdDonationProduct.price}"
                else getString(R.string.purchases_donate3)

        // Built only with a context; without one the page shows a single empty card.
        val items = ArrayList<View>()
        adapter?.items?.clear()
        val ctx = context
        if (ctx != null) {
            TextActionView(ctx).apply {
                bind(
                        text = donate1,
                        weakref = WeakReference(donate1ClickListener)
                )
                items.add(this)
                items.add(SettingsDividerView(ctx))
            }
            TextActionView(ctx).apply {
                bind(
                        text = donate2,
                        weakref = WeakReference(donate2ClickListener)
                )
                items.add(this)
                items.add(SettingsDividerView(ctx))
            }
            TextActionView(ctx).apply {
                bind(
                        text = donate3,
                        weakref = WeakReference(donate3ClickListener)
                )
                items.add(this)
                items.add(SettingsDividerView(ctx))
            }
        }
        adapter?.items?.add(MixedItemAdapter.CardItem(items))
        recyclerView.adapter?.notifyDataSetChanged()
    }

    // Starts the purchase of donation 1, 2 or 3; other values are ignored
    private fun purchase(donate: Int) {
        val product: FeatureProduct = when (donate) {
            1 -> FirstDonationProduct
            2 -> SecondDonationProduct
            3 -> ThirdDonationProduct
            else -> return
        }
        val activity = activity
        // The purchase needs the App instance for its billingManager; with another application
        // class, or no activity, nothing happens.
        val app = activity?.application as? App
        if (app != null) {
            // launchPurchaseFlow is called only once billing is ready; otherwise a toast says
            // purchases are not initialised.
            if (app.billingManager.isReady) {
                app.billingManager.launchPurchaseFlow(activity, product.id, product.productType)
            } else {
                Toast.makeText(context, R.string.purchases_no_init, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds the eco page: three single-switch cards for GIF autoplay, blurred photos and sticker
     * suggestions, then a comment. Each switch writes at once through a companion helper.
     */
    private fun populateMedia() {
        val autoPlayItems = ArrayList<View>()
        val blurredPhotosItems = ArrayList<View>()
        val needSuggestionsItems = ArrayList<View>()

        adapter?.items?.clear()
        val cxt = context
        if (cxt != null) {
            val autoPlayGifsEnabled = cxt.applicationContext.isAutoPlayGifs()
            SwitcherView(cxt).apply {
                // The lambda receives the new switch state and stores it in UnreadCounters and the
                // scoped preference.
                bindTextRes(autoPlayGifsEnabled, R.string.settings_autoplay_gif) {
                    saveAutoPlayGifs(cxt, it)
                }
                autoPlayItems.add(this)
            }

            val loadBlurredPhotos = cxt.applicationContext.isBlurredPhotosEnabled()
            SwitcherView(cxt).apply {
                bindTextRes(loadBlurredPhotos, R.string.settings_blurred_photos) {
                    saveLoadBlurredPhotos(cxt, it)
                }
                blurredPhotosItems.add(this)
            }

            val needSuggestions = PrefsHelper.getScopedBoolean(cxt.applicationContext, "need_suggestions", true)
            SwitcherView(cxt).apply {
                bindTextRes(needSuggestions, R.string.settings_stickers_suggestion) {
                    // This helper takes the fragment and writes through its context rather than
                    // cxt.
                    saveNeedSuggestions(this@SettingsFragment, it)
                }
                needSuggestionsItems.add(this)
            }
        }

        // The cards are added even without a context, as empty cards.
        adapter?.items?.add(MixedItemAdapter.CardItem(autoPlayItems))
        adapter?.items?.add(MixedItemAdapter.CardItem(blurredPhotosItems))
        adapter?.items?.add(MixedItemAdapter.CardItem(needSuggestionsItems))
        adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_stickers_suggestion_detail)))

        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Helpers called from the listener fields with the fragment as argument, plus the page keys
     * matched in showSection.
     */
    companion object {
        /**
         * Row shown while notifications are silenced: sends silence mode 0, and
         * ResetPushSettingsCallback handles the answer.
         */
        private fun onNotificationsOnClick(fragment: SettingsFragment, view: View) {
            VkAccountApi.setSilenceMode(0, callback = ResetPushSettingsCallback(fragment))
        }

        /**
         * Opens the account settings web page inside WebViewActivity under the change-phone title,
         * and shows a toast about the browser option.
         */
        private fun onChangePhoneClick(fragment: SettingsFragment, view: View) {
            fragment.context?.let {
                val pageTitle = fragment.getString(R.string.change_phone_number)
                WebViewActivity.start(it, "https://m.vk.com/settings", pageTitle, false)
                Toast.makeText(it, R.string.browser_option, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Opens the wallpaper page, built by populateWallpaperItems.
         */
        private fun onWallpaperClick(fragment: SettingsFragment, view: View) {
            fragment.context?.openSettingsPage("wallpaper")
        }

        /**
         * Same decision as permissionHelper's actions: with access the page is redrawn and the
         * picker opened. Without access the request is launched, and the granted action does the
         * same later.
         */
        private fun onCheckAccessClick(fragment: SettingsFragment, view: View) {
            fragment.activity?.let {
                if (fragment.permissionHelper.isGranted(it.applicationContext)) {
                    fragment.showSection()
                    fragment.openImagePicker()
                } else {
                    fragment.permissionHelper.launch()
                }
            }
        }

        private fun onMultiAccountClick(fragment: SettingsFragment, view: View) {
            fragment.startActivity(Intent(fragment.context, MultiAccountSettingsActivity::class.java))
        }

        private fun onNotificationsChatClick(fragment: SettingsFragment, view: View) {
            fragment.context?.openSettingsPage("notifications_chat_text")
        }

        private fun onNotificationsMultichatClick(fragment: SettingsFragment, view: View) {
            fragment.context?.openSettingsPage("notifications_multichat")
        }

        /**
         * Page keys. They must equal the strings passed to openSettingsPage and put in
         * "page_name", since showSection compares them by value. SECTION_MAIN_KEY has no branch
         * and reaches the default list.
         */
        private val SECTION_MAIN_KEY: String = "main"
        private val SECTION_BACK_ARROW: String = "back_arrow_behaviour"
        private val SECTION_ICON_CHOOSE: String = "icon_choose"
        private val SECTION_FIRST_TAB_CHOOSER: String = "first_tab_chooser"

        private val SECTION_SECURITY_KEY: String = "security"
        private val SECTION_SECURITY_PIN: String = "security_pin"
        private val SECTION_NOTIFICATIONS_KEY: String = "notifications"
        private val SECTION_MULTICHAT_KEY: String = "notifications_multichat"
        private val SECTION_CHAT_TEXT_KEY: String = "notifications_chat_text"
        private val SECTION_MESSAGE_TEXT_KEY: String = "notifications_msg_text"
        private val SECTION_NEWSFEED_SETTINGS_KEY: String = "newsfeed"
        private val SECTION_MESSAGES_SETTINGS_KEY: String = "notifications_messages"
        private val SECTION_DONATE_KEY: String = "donates"
        private val SECTION_ABOUT: String = "about"

        private val SECTION_ECO: String = "eco"
        private val SECTION_OFFLINE: String = "offline"
        private val SECTION_INPUT: String = "input"
        private val SECTION_INTERFACE: String = "interface"
        private val SECTION_LANGUAGE_KEY: String = "language_selection"
        private val SECTION_THEME_KEY: String = "theme"

        private val SECTION_OTHER_APPS: String = "other_apps"

        private val SECTION_MESSAGES_KEY: String = "messages"
        private val SECTION_WALLPAPER_KEY: String = "wallpaper"
        private val SECTION_AUTO_LOCK: String = "autolock_tab_chooser"

        /**
         * Each save helper writes the value as 1 or 0 to UnreadCounters and as a Boolean to the
         * scoped preference, so both agree after a switch change.
         */
        private fun saveAutoPlayGifs(context: Context, value: Boolean) {
            UnreadCounters.setAutoPlayGifs(if (value) 1 else 0)
            PrefsHelper.putScopedBoolean(context.applicationContext, "autoPlayGifs", value)
        }

        private fun saveLoadBlurredPhotos(context: Context, value: Boolean) {
            UnreadCounters.setLoadBlurredPhotos(if (value) 1 else 0)
            PrefsHelper.putScopedBoolean(context.applicationContext, "loadBlurredPhotos", value)
        }

        /**
         * Launches a coroutine on the main dispatcher that invokes ClearCacheCoroutine for this
         * fragment; a new scope is created per click.
         */
        private fun onClearCacheClick(fragment: SettingsFragment, view: View) {
            CoroutineScope(Dispatchers.Main).launch { ClearCacheCoroutine(fragment)() }
        }

        /**
         * Pairs with onLightTextClick: stores dark outgoing text, sets UnreadCounters to 1 and
         * redraws so the SwitchBetweenView and the previews show the choice.
         */
        private fun onDarkTextClick(fragment: SettingsFragment, view: View) {
            if (fragment.context != null) {
                PrefsHelper.putScopedBoolean(fragment.context!!, "darkTextColor", true)
            }
            // The counter is set even when the fragment has no context and the preference write is
            // skipped.
            UnreadCounters.setDarkTextColor(1)
            fragment.showSection()
        }

        private fun saveNeedSuggestions(fragment: SettingsFragment, value: Boolean) {
            UnreadCounters.setNeedSuggestions(if (value) 1 else 0)
            if (fragment.context != null) {
                PrefsHelper.putScopedBoolean(fragment.context!!, "need_suggestions", value)
            }
        }

        /**
         * Switches to the day theme only when another theme is stored; the activity is finished
         * and started again with its own intent so the theme applies. Tapping day while "day" is
         * stored does nothing.
         */
        private fun onDayThemeClick(fragment: SettingsFragment, v: View) {
            if (fragment.context != null) {
                val currentTheme = PrefsHelper.getScopedString(fragment.context!!.applicationContext, "theme", "day")
                if (currentTheme != "day") {
                    PrefsHelper.putScopedString(fragment.context!!.applicationContext, "theme", "day")
                    if (fragment.activity != null) {
                        // finish comes before startActivity with the same intent, so a new
                        // instance replaces the current one.
                        fragment.activity!!.finish()
                        fragment.startActivity(fragment.activity!!.intent)
                    }
                }
            }
        }

        private fun onDeleteAccountClick(fragment: SettingsFragment, view: View) {
            if (fragment.context != null) {
                // Opens the account deactivation web page in WebViewActivity under the
                // delete-account title.
                WebViewActivity.start(fragment.context!!, "https://m.vk.com/settings?act=deactivate",
                        fragment.getString(R.string.multiaccount_delete))
                Toast.makeText(fragment.context!!, R.string.browser_option, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * The three donation helpers map the rows to donation numbers 1, 2 and 3 for purchase.
         */
        private fun onRefreshSectionClick(fragment: SettingsFragment, view: View) {
            fragment.purchase(1)
        }

        private fun onPrimaryActionClick(item: SettingsFragment, view: View) {
            item.purchase(2)
        }

        private fun onSecondaryActionClick(item: SettingsFragment, view: View) {
            item.purchase(3)
        }

        /**
         * Opens the "eco" page, built by populateMedia.
         */
        @JvmStatic
        private fun onEcoClick(fragment: SettingsFragment, view: View) {
            if (fragment.context != null) {
                NavigationUtils.openSettingsPage(fragment.context!!, "eco")
            }
        }

        /**
         * Opens the "donates" page, built by populateDonate.
         */
        private fun onDonateClick(fragment: SettingsFragment, view: View) {
            if (fragment.context != null) {
                NavigationUtils.openSettingsPage(fragment.context!!, "donates")
            }
        }

        /**
         * Log tag used by clearAccountData.
         */
        private const val TAG = "SettingsFragment"

        /**
         * Opens the system notification settings for this app; any exception from starting it is
         * logged and otherwise ignored.
         */
        private fun openAppNotificationSettings(fragment: SettingsFragment, view: View) {
            val context = fragment.context ?: return
            try {
                val intent = Intent()
                // Action string of the system screen for one app's notification settings.
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("app_package", context.applicationContext.packageName)
                intent.putExtra("app_uid", context.applicationContext.applicationInfo.uid)
                // The intent carries both the app_package/app_uid extras and the provider
                // APP_PACKAGE extra, so whichever form the settings screen reads is present.
                intent.putExtra("android.provider.extra.APP_PACKAGE", context.applicationContext.packageName)
                fragment.startActivity(intent)
            } catch (e: Exception) {
                // Logs the message, or the exception text when the message is null.
                Log.e("SettingsFragment", e.message ?: e.toString())
            }
        }

        private fun openMessagesNotificationSettings(fragment: SettingsFragment, view: View) {
            val context = fragment.context ?: return

            context.openSettingsPage("notifications_messages")
        }

        private fun openOfflineSettings(fragment: SettingsFragment, view: View) {
            val context = fragment.context ?: return

            context.openSettingsPage("offline")
        }

        private fun openOtherAppsLink(fragment: SettingsFragment, view: View) {
            val s = fragment.getString(R.string.settings_other_apps_link)
            s.openUrl(fragment.context)
        }

        /**
         * Chat text "only name" row: loads the locally saved settings, applies cycleChatTextMode
         * and sends them; PushSettingsSaveCallback saves and redraws on success.
         */
        private fun enablePushSettings(fragment: SettingsFragment, view: View) {
            fragment.progressDialog = LoadingDialog(fragment.context)
            // The loading dialog is stored so the callback can dismiss it.
            fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)

            val context = fragment.context

            // Without a context there are no saved settings to send.
            val privacySettings = if (context != null) PushSettingsUtil.loadSettings(context) else null

            if (privacySettings != null) {
                // cycleChatTextMode changes the loaded settings in place before they are sent.
                PushSettingsUtil.cycleChatTextMode(privacySettings)

                // The two optional parameters keep their default values
                VkAccountApi.setPushSettings(privacySettings.settings, callback = PushSettingsSaveCallback(fragment, privacySettings))
            }
        }

        /**
         * Chat text "name and text" row: applies toggleChatSoundOrOn to the saved settings and
         * sends them; TogglePushSettingsCallback saves on success.
         */
        private fun enableChatText(fragment: SettingsFragment, view: View) {
            fragment.progressDialog = LoadingDialog(fragment.context)
            fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)

            // Returns when there is no context, after the loading dialog has been shown.
            val settings = fragment.context?.let { PushSettingsUtil.loadSettings(it) } ?: return
            PushSettingsUtil.toggleChatSoundOrOn(settings)
            VkAccountApi.setPushSettings(settings.settings, callback = TogglePushSettingsCallback(fragment, settings))
        }

        /**
         * Message text "only name" row: applies toggleMsgSoundMode and sends through
         * setPushSettings; PushSettingsUpdateCallback saves on success.
         */
        private fun disablePushSettings(fragment: SettingsFragment, view: View) {
            fragment.progressDialog = LoadingDialog(fragment.context)
            fragment.progressDialog?.show(fragment.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)

            val context = fragment.context

            val privacySettings = if (context != null) PushSettingsUtil.loadSettings(context) else null

            if (privacySettings != null) {
                // The change is made in place on the loaded settings before sending.
                PushSettingsUtil.toggleMsgSoundMode(privacySettings)

                // The two optional parameters keep their default values
                VkAccountApi.setPushSettings(privacySettings.settings, callback = PushSettingsUpdateCallback(fragment, privacySettings))
            }
        }

        /**
         * Request code of the image picker. openImagePicker passes the literal 101 and
         * onActivityResult matches this constant, so the two must stay equal.
         */
        const val REQUEST_GET_BACKGROUND_IMAGE = 101
    }


    /**
     * Rebuilds the current page from scratch. It is called after almost every change, so each page
     * is drawn from stored values. Server-backed pages (notifications, messages, chats and both
     * text pages) fill in later, when their fetch answers. The host must be an AppCompatActivity,
     * since each branch casts activity to set the title.
     */
    fun showSection() {
        // Check if adapter is set
        if (recyclerView.adapter == null) {
            // The adapter is attached once; after that the page builders change adapter.items and
            // notify.
            recyclerView.adapter = adapter
        }

        // Check if layout manager is set
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(context)
        }

        // Populate section, then set the toolbar title
        when (currentSection) {
            SECTION_ABOUT -> {
                buildAboutSection()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_about)
            }
            SECTION_AUTO_LOCK -> {
                populateAutoLock()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.autolock_text)
            }
            // The input page holds the animated sticker switches of populateAutoplaySection.
            SECTION_INPUT -> {
                populateAutoplaySection()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.setTitle(R.string.title_input_settings)
            }
            SECTION_BACK_ARROW -> {
                populateBackArrow()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.title_back_arrow_behaviour)
            }
            // The notifications page loads over the network; the title is set now and the list
            // fills when the answer arrives.
            SECTION_NOTIFICATIONS_KEY -> {
                loadNotificationsSettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_notifications)
            }
            SECTION_DONATE_KEY -> {
                populateDonate()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_donate_dev)
            }
            SECTION_ECO -> {
                populateMedia()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_eco)
            }
            SECTION_FIRST_TAB_CHOOSER -> {
                populateWelcomeSections()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_first_tab_chooser)
            }
            SECTION_ICON_CHOOSE -> {
                populateIconColors()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_icon_choose)
            }
            // The interface page is populateMainSettings, with first tab, back arrow and icon
            // rows.
            SECTION_INTERFACE -> {
                populateMainSettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_interface)
            }
            SECTION_LANGUAGE_KEY -> {
                populateLanguageList()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_language_selection)
            }
            SECTION_MESSAGES_KEY -> {
                rebuildMessagesList()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_messages)
            }
            SECTION_MESSAGES_SETTINGS_KEY -> {
                loadMessagesSettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.title_messages)
            }
            SECTION_MULTICHAT_KEY -> {
                loadChatSettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_dialogs)
            }
            // The offline page uses the no-argument populateNotificationSettings, with the offline
            // and online switches, not the chat text overload.
            SECTION_OFFLINE -> {
                populateNotificationSettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_offline)
            }
            SECTION_OTHER_APPS -> {
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_another_apps)
            }
            SECTION_NEWSFEED_SETTINGS_KEY -> {
                populateNewsfeedSettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_newsfeed)
            }
            // The chat text page fetches the settings and renders them with
            // populateNotificationSettings(settings).
            SECTION_CHAT_TEXT_KEY -> {
                loadPushSettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_notification_multichats_text)
            }
            SECTION_MESSAGE_TEXT_KEY -> {
                loadMessagesTextSettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_notification_text)
            }
            SECTION_SECURITY_KEY -> {
                populateAccountSettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_security)
            }
            SECTION_SECURITY_PIN -> {
                populateSecuritySettings()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_pin)
            }
            SECTION_THEME_KEY -> {
                populateThemeItems()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_theme)
            }
            SECTION_WALLPAPER_KEY -> {
                populateWallpaperItems()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings_messages_wallpaper)
            }
            else -> {
                // Any other key, "main" included, shows the top-level list.
                rebuildSettingsList()
                val actionBar = activity as AppCompatActivity
                actionBar.supportActionBar?.title = actionBar.getString(R.string.settings)
            }
        }
    }

    /**
     * Opens a chooser for apps that return an image; onActivityResult receives the pick under
     * request code 101.
     */
    private fun openImagePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        // The chooser title falls back to an empty string when there is no context.
        startActivityForResult(Intent.createChooser(intent, context?.getString(R.string.choose_an_app) ?: ""), 101)
    }

    /**
     * Builds the first tab page: five fixed tab labels, with the stored "welcome_section" index
     * checked. With welcome_section 3, the fourth row, friends, is checked.
     */
    private fun populateWelcomeSections() {
        val items = ArrayList<View>()
        adapter?.items?.clear()
        context?.let { context ->
            val welcomeSections = intArrayOf(
                    R.string.title_news_news,
                    R.string.title_answers,
                    R.string.title_messages,
                    R.string.title_friends,
                    R.string.title_profile)
            // Index 0, the news tab, when nothing is stored.
            val welcomeSection = PrefsHelper.getScopedInt(context.applicationContext, "welcome_section", 0)
            for (section in welcomeSections) {
                val item = CheckItemView(context)
                // The tag carries the index that welcomeSectionClickListener parses when this section is
                // active. indexOf returns the first match, so the entries must stay distinct.
                item.tag = welcomeSections.indexOf(section)
                item.bind(getString(section), welcomeSections.indexOf(section) == welcomeSection, WeakReference<View.OnClickListener>(welcomeSectionClickListener))
                items.add(item)

                // Divider after every item but the last
                if (section != welcomeSections.last())
                    items.add(SettingsDividerView(context))
            }
        }

        adapter?.items?.add(MixedItemAdapter.CardItem(items))
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Builds the icon page: one row per icon_colors name, paired by index with four launcher icons
     * and checked when the index equals "app_icon_color_index". The array must not list more than
     * four names, or iconList[index] throws.
     */
    private fun populateIconColors() {
        val items = ArrayList<View>()
        adapter?.items?.clear()
        context?.let { context ->
            val iconColors = resources.getStringArray(R.array.icon_colors)

            // And icons for colors
            val iconList = intArrayOf(
                    R.mipmap.ic_launcher_blue,
                    R.mipmap.ic_launcher_green,
                    R.mipmap.ic_launcher_yellow,
                    R.mipmap.ic_launcher_pink)
            // Read with the unscoped getInt, unlike the other pages' scoped reads, so
            // clearAccountData, which removes only scoped keys, leaves it.
            val selectedColor = PrefsHelper.getInt(context, "app_icon_color_index", 0)

            iconColors.indices.forEach { index ->
                val item = CheckItemView2(context)
                item.tag = index
                // CheckItemView2 gets the launcher icon as well as the color name.
                item.bind(iconList[index], iconColors[index], index == selectedColor, WeakReference<View.OnClickListener>(onColorClick))
                items.add(item)

                // Divider after every item but the last
                if (index != iconColors.size - 1)
                    items.add(SettingsDividerView(context))
            }
        }

        adapter?.items?.add(MixedItemAdapter.CardItem(items))
        recyclerView.adapter?.notifyDataSetChanged()
    }


    private lateinit var settingsRowClickListener: View.OnClickListener
    private lateinit var settingsItemClickListener: View.OnClickListener


    /**
     * Sticker playback flags of the input page; both default to true where they are read.
     */
    private fun setAutoplayAnimatedStickers(context: Context, enabled: Boolean) {
        PrefsHelper.putScopedBoolean(context, "autoplay_animated_stickers", enabled)
    }

    private fun setLoopAnimatedStickers(context: Context, enabled: Boolean) {
        PrefsHelper.putScopedBoolean(context, "loop_animated_stickers", enabled)
    }

    /**
     * Builds the input page. The views are built before the list is cleared, and the adapter is
     * set again before notifying.
     */
    private fun populateAutoplaySection() {
        val items = mutableListOf<View>()
        context?.let { context ->
            val autoplay = SwitcherView(context).apply {
                bindTextRes(
                    PrefsHelper.getScopedBoolean(context, "autoplay_animated_stickers", true),
                    R.string.title_autoplay_animated_stickers
                ) { checked -> setAutoplayAnimatedStickers(context, checked) }
            }
            items.add(autoplay)

            items.add(SettingsDividerView(context))

            val loop = SwitcherView(context).apply {
                bindTextRes(
                    PrefsHelper.getScopedBoolean(context, "loop_animated_stickers", true),
                    R.string.title_loop_animated_stickers
                ) { checked -> setLoopAnimatedStickers(context, checked) }
            }
            items.add(loop)
        }

        // Clearing after the views are built still leaves the list empty before its one card is
        // added.
        adapter?.items?.clear()
        adapter?.items?.add(MixedItemAdapter.CardItem(items))

        recyclerView.adapter = adapter
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Builds the interface page: summary rows for first tab, back arrow behaviour and app icon,
     * each opening its chooser page.
     */
    private fun populateMainSettings() {
        val items = mutableListOf<View>()
        context?.let { context ->
            val welcomeSection = PrefsHelper.getScopedInt(context.applicationContext, "welcome_section", 0)
            // The stored index picks the label and must lie in 0 to 4. With index 2 the row shows
            // the messages title.
            val whichTab = intArrayOf(
                    R.string.title_news_news,
                    R.string.title_answers,
                    R.string.title_messages,
                    R.string.title_friends,
                    R.string.title_profile
            )[welcomeSection]

            val tab = SettingsTextUnderTextView(context).apply {
                bind(getString(R.string.settings_first_tab_chooser), getString(whichTab),
                        WeakReference(firstTabClickListener)
                )
            }
            items.add(tab)

            items.add(SettingsDividerView(context))

            val behaviour = PrefsHelper.getScopedInt(context.applicationContext, "back_arrow_behaviour", 1)
            // Mode 2 shows the back screen label; mode 1 and any other value show the start screen
            // label.
            val id = when (behaviour) {
                1 -> R.string.menu_item_back_arrow_start_screen
                2 -> R.string.menu_item_back_arrow_back_screen
                else -> R.string.menu_item_back_arrow_start_screen
            }

            val back = SettingsTextUnderTextView(context).apply {
                bind(getString(R.string.title_back_arrow_behaviour), getString(id),
                        WeakReference(backArrowBehaviourClickListener)
                )
            }
            items.add(back)

            items.add(SettingsDividerView(context))

            val icons = resources.getStringArray(R.array.icon_colors)
            // Unscoped read, the same key populateIconColors and onAppIconColorClick use.
            val prefsStyleIndex = PrefsHelper.getInt(context, "app_icon_color_index", 0)
            // The stored icon index must lie in 0 to 3, both for this array and for icons.
            val icoResource = intArrayOf(
                    R.mipmap.ic_launcher_blue,
                    R.mipmap.ic_launcher_green,
                    R.mipmap.ic_launcher_yellow,
                    R.mipmap.ic_launcher_pink
            )[prefsStyleIndex]

            val iconItem = SubTextItemView(context).apply {
                bind(icoResource, getString(R.string.settings_icon_choose), icons[prefsStyleIndex],
                        WeakReference(iconChooserClickListener)
                )
            }
            items.add(iconItem)
        }

        // Cleared after building, then filled with the single card.
        adapter?.items?.clear()
        adapter?.items?.add(MixedItemAdapter.CardItem(items))

        recyclerView.adapter = adapter
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Opens the do-not-disturb time dialog; MuteDialogListener gets the chosen time.
     */
    private fun onTimeRowClick(fragment: SettingsFragment, view: View) {
        val context = fragment.context
        DialogHelper.showDoNotDisturbDialog(context,
                fragment.getString(R.string.settings_choose_time), fragment.getString(R.string.cancel),
                MuteDialogListener(fragment)
        )
    }

    /**
     * Builds the language page: one check row per language_names entry, tagged with its index.
     */
    private fun populateLanguageList() {
        val items = mutableListOf<View>()
        adapter?.items?.clear()

        context?.let { context ->
            val languageNames = resources.getStringArray(R.array.language_names)
            // The checked row comes from getLanguageIndex, while onLanguageClick compares taps
            // with getSelectedIndex.
            val languageIndex = LanguageManager.getLanguageIndex()

            for (i in languageNames.indices) {
                val name = languageNames[i]
                val languageItem = CheckItemView(context).apply {
                    tag = i
                    bind(name, i == languageIndex, WeakReference(languageChoiceClickListener)
                    )
                }
                items.add(languageItem)

                // A divider follows every row except the last.
                if (i != (languageNames.size - 1)) {
                    items.add(SettingsDividerView(context))
                }
            }
        }

        adapter?.items?.add(MixedItemAdapter.CardItem(items))

        // The adapter is not reassigned here, only refreshed
        recyclerView.adapter?.notifyDataSetChanged()
    }


    private lateinit var dontMarkAsReadSwitchListener: View.OnClickListener
    private lateinit var hideTypingSwitchListener: View.OnClickListener
    private lateinit var fastSendSwitchListener: View.OnClickListener
    private lateinit var focusKeyboardSwitchListener: View.OnClickListener

    /**
     * Stores the tapped row's tag, set in populateWelcomeSections, and redraws to move the check.
     */
    private fun onWelcomeSectionClick(v: View) {
        context?.let {
            // The cast throws if a row without an Int tag uses this listener.
            PrefsHelper.putScopedInt(it.applicationContext, "welcome_section", v.tag as Int)
            showSection()
        }
    }

    /**
     * Builds the top-level list as up to eight cards in fixed order: account and app pages,
     * notifications and offline, sharing, support, disable ads, about, clear cache, logout.
     */
    private fun rebuildSettingsList() {
        // The price is appended after a space when billing has set one, the same rule the donation
        // labels follow.
        val advSupport = getString(R.string.settings_adv_disable) + if (FirstFeatureProduct.price.isNotEmpty()) " " + FirstFeatureProduct.price else ""

        val mainGroup = mutableListOf<View>()
        val notificationsGroup = mutableListOf<View>()
        val shareGroup = mutableListOf<View>()
        val supportGroup = mutableListOf<View>()
        val advGroup = mutableListOf<View>()
        val aboutGroup = mutableListOf<View>()
        val cacheGroup = mutableListOf<View>()
        val exitGroup = mutableListOf<View>()

        // Cleared before building; the groups are added as cards only after every row exists.
        adapter?.items?.clear()

        context?.let { c ->
            val accountsListItem = IconTextView2(c)
            // The positional true is withArrow, as named in buildNotificationItems; the sharing
            // and support rows below leave it out.
            accountsListItem.bind(R.drawable.outline_supervisor_account_24, c.getString(R.string.settings_multiaccount), true, listener = WeakReference(multiAccountListener))
            mainGroup.add(accountsListItem)

            mainGroup.add(SettingsDividerView(c))

            val devicesItem = IconTextView2(c)
            devicesItem.bind(R.drawable.outline_devices_24, c.getString(R.string.settings_sessions), true, listener = WeakReference(sessionsClickListener))
            mainGroup.add(devicesItem)

            mainGroup.add(SettingsDividerView(c))

            val newsfeedItem = IconTextView2(c)
            newsfeedItem.bind(R.drawable.outline_chat_white_24, c.getString(R.string.settings_newsfeed), true, listener = WeakReference(newsfeedClickListener))
            mainGroup.add(newsfeedItem)

            mainGroup.add(SettingsDividerView(c))

            val messagesItem = IconTextView2(c)
            messagesItem.bind(R.drawable.outline_email_white_24, c.getString(R.string.settings_messages), true, listener = WeakReference(messagesListener))
            mainGroup.add(messagesItem)

            mainGroup.add(SettingsDividerView(c))

            val privacyItem = IconTextView2(c)
            privacyItem.bind(R.drawable.ic_lock_outline_black_24dp, c.getString(R.string.settings_privacy), true, listener = WeakReference(privacySettingsClickListener))
            mainGroup.add(privacyItem)

            mainGroup.add(SettingsDividerView(c))

            val securityItem = IconTextView2(c)
            securityItem.bind(R.drawable.outline_security_24, c.getString(R.string.settings_security), true, listener = WeakReference(securityClickListener))
            mainGroup.add(securityItem)

            mainGroup.add(SettingsDividerView(c))

            val colorsItem = IconTextView2(c)
            colorsItem.bind(R.drawable.outline_palette_24, c.getString(R.string.settings_theme), true, listener = WeakReference(themeClickListener))
            mainGroup.add(colorsItem)

            mainGroup.add(SettingsDividerView(c))

            val interfaceItem = IconTextView2(c)
            interfaceItem.bind(R.drawable.ic_filter_1_24dp, c.getString(R.string.settings_interface), true, listener = WeakReference(interfaceClickListener))
            mainGroup.add(interfaceItem)

            mainGroup.add(SettingsDividerView(c))

            val inputItem = IconTextView2(c)
            // This row binds by resource ids through setContent instead of a resolved string.
            inputItem.setContent(R.drawable.ic_keyboard_outline_24, R.string.title_input_settings, true, listener = WeakReference(inputClickListener))
            mainGroup.add(inputItem)

            mainGroup.add(SettingsDividerView(c))

            val languageItem = IconTextView2(c)
            languageItem.bind(R.drawable.ic_outline_translate_24, c.getString(R.string.settings_language_selection), true, listener = WeakReference(languageListener))
            mainGroup.add(languageItem)

            // The language row ends the first card; notifications start the second card, with no
            // divider between them.
            val notificationsItem = IconTextView2(c)
            notificationsItem.bind(R.drawable.outline_notifications_active_24, c.getString(R.string.settings_notifications), true, listener = WeakReference(notificationsClickListener))
            notificationsGroup.add(notificationsItem)

            notificationsGroup.add(SettingsDividerView(c))

            val offlineItem = IconTextView2(c)
            offlineItem.bind(R.drawable.outline_visibility_white_24, c.getString(R.string.settings_offline), true, listener = WeakReference(offlineClickListener))
            notificationsGroup.add(offlineItem)

            notificationsGroup.add(SettingsDividerView(c))

            val ecoItem = IconTextView2(c)
            ecoItem.bind(R.drawable.outline_signal_wifi_1_bar_24, c.getString(R.string.settings_eco), true, listener = WeakReference(ecoListener))
            notificationsGroup.add(ecoItem)

            val rateAppItem = IconTextView2(c)
            // Rows without withArrow open links or actions rather than sub-pages.
            rateAppItem.bind(R.drawable.outline_thumb_up_24, c.getString(R.string.settings_star_app), listener = WeakReference(rateAppClickListener))
            shareGroup.add(rateAppItem)

            shareGroup.add(SettingsDividerView(c))

            val shareAppItem = IconTextView2(c)
            shareAppItem.bind(R.drawable.outline_share_24, c.getString(R.string.settings_share), listener = WeakReference(shareAppClickListener))
            shareGroup.add(shareAppItem)

            shareGroup.add(SettingsDividerView(c))

            val joinItem = IconTextView2(c)
            joinItem.bind(R.drawable.outline_group_white_24, c.getString(R.string.settings_join), listener = WeakReference(joinListener))
            shareGroup.add(joinItem)

            val supportAppItem = IconTextView2(c)
            supportAppItem.bind(R.drawable.outline_contact_support_24, c.getString(R.string.settings_support_app), listener = WeakReference(helpClickListener))
            supportGroup.add(supportAppItem)

            supportGroup.add(SettingsDividerView(c))

            val donateDevItem = IconTextView2(c)
            donateDevItem.bind(R.drawable.outline_monetization_on_24, c.getString(R.string.settings_donate_dev), listener = WeakReference(donateClickListener))
            supportGroup.add(donateDevItem)

            // The disable-ads row exists only when the feature is supported and no ad-free
            // purchase is active; the same test decides below whether its card is added.
            if (!c.isUnsupportedFeature() && !FeatureFlags.isAdFree()) {
                val disableAdvertisingItem = IconTextView2(c)
                disableAdvertisingItem.bind(R.drawable.outline_cancel_presentation_black_24, advSupport, listener = WeakReference(disableAdsListener))
                advGroup.add(disableAdvertisingItem)
            }

            val aboutAppItem = IconTextView2(c)
            aboutAppItem.bind(R.drawable.ic_info_outline_24dp, c.getString(R.string.settings_about), true, listener = WeakReference(aboutListener))
            aboutGroup.add(aboutAppItem)

            aboutGroup.add(SettingsDividerView(c))

            val anotherAppsItem = IconTextView2(c)
            anotherAppsItem.bind(R.drawable.outline_store_24, c.getString(R.string.settings_another_apps), true, listener = WeakReference(anotherAppsListener))
            aboutGroup.add(anotherAppsItem)

            // Clear cache is a plain text action row in its own card.
            val clearCacheItem = TextActionView(c)
            clearCacheItem.bind(c.getString(R.string.settings_clear_cache), WeakReference(clearCacheListener))
            cacheGroup.add(clearCacheItem)

            // LogoutButton gets its own card at the end of the list.
            val exitItem = LogoutButton(c)
            exitItem.bindText(c.getString(R.string.settings_exit), WeakReference(exitListener))
            exitGroup.add(exitItem)
        }


        // Cards are added in this order whether or not a context was present; without one they are
        // empty.
        adapter?.items?.add(MixedItemAdapter.CardItem(mainGroup))
        adapter?.items?.add(MixedItemAdapter.CardItem(notificationsGroup))
        adapter?.items?.add(MixedItemAdapter.CardItem(shareGroup))
        adapter?.items?.add(MixedItemAdapter.CardItem(supportGroup))

        // Repeats the test above; without a context it is false and the card is left out. With
        // ad-free active the list has seven cards.
        if (context?.let { !it.isUnsupportedFeature() } == true && !FeatureFlags.isAdFree()) {
            adapter?.items?.add(MixedItemAdapter.CardItem(advGroup))
        }

        adapter?.items?.add(MixedItemAdapter.CardItem(aboutGroup))
        adapter?.items?.add(MixedItemAdapter.CardItem(cacheGroup))
        adapter?.items?.add(MixedItemAdapter.CardItem(exitGroup))

        // The whole list was replaced, so a full refresh is used rather than per-item
        // notifications. recyclerView must already be initialised.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Builds the messages page: a wallpaper link, five local switches and the outgoing text color
     * choice, with explanatory comments under some cards. The switches use method references, each
     * of which updates UnreadCounters and its preference.
     */
    private fun rebuildMessagesList() {
        val appGroup = mutableListOf<View>()
        val markAsReadGroup = mutableListOf<View>()
        val typingGroup = mutableListOf<View>()
        val fastSendGroup = mutableListOf<View>()
        val focusKeyboardGroup = mutableListOf<View>()
        val suggestionsGroup = mutableListOf<View>()
        val hapticFeedSendGroup = mutableListOf<View>()
        val textColorGroup = mutableListOf<View>()

        adapter?.items?.clear()

        context?.let { c ->
            val wallpaperItem = TextActionView(c)
            wallpaperItem.bind(c.getString(R.string.settings_messages_wallpaper), WeakReference(wallpaperClickListener))
            appGroup.add(wallpaperItem)

            val dontMarkAsReadChecked = c.applicationContext.isDontMarkAsReadEnabled()
            val dontMarkAsReadItem = SwitcherView(c)
            // onDontMarkAsReadChanged receives the new state; the offline page has a switch that
            // writes the same key.
            dontMarkAsReadItem.bindTextRes(dontMarkAsReadChecked, R.string.settings_dont_mark_as_read, ::onDontMarkAsReadChanged)
            markAsReadGroup.add(dontMarkAsReadItem)

            val hideTypingChecked = c.applicationContext.isHideTypingEnabled()
            val hideTypingItem = SwitcherView(c)
            hideTypingItem.bindTextRes(hideTypingChecked, R.string.settings_hide_typing, ::onHideTypingChanged)
            typingGroup.add(hideTypingItem)

            val fastSendChecked = c.applicationContext.isFastSendEnabled()
            val fastSendItem = SwitcherView(c)
            fastSendItem.bindTextRes(fastSendChecked, R.string.settings_fast_send, ::onFastSendChanged)
            fastSendGroup.add(fastSendItem)

            val focusKeyboardChecked = c.applicationContext.isFocusChatKeyboardEnabled()
            val focusKeyboardItem = SwitcherView(c)
            focusKeyboardItem.bindTextRes(focusKeyboardChecked, R.string.settings_focus_chat_keyboard, ::onFocusChatKeyboardChanged)
            focusKeyboardGroup.add(focusKeyboardItem)

            // Same key and default as the sticker suggestions switch on the eco page.
            val needSuggestions = PrefsHelper.getScopedBoolean(c.applicationContext, "need_suggestions", true)
            val suggestionsItem = SwitcherView(c)
            suggestionsItem.bindTextRes(needSuggestions, R.string.settings_stickers_suggestion, ::onNeedSuggestionsChanged)
            suggestionsGroup.add(suggestionsItem)

            val vibrateOnMessageChecked = c.applicationContext.isVibrateOnMessageEnabled()
            val vibrateItem = SwitcherView(c)
            vibrateItem.bindTextRes(vibrateOnMessageChecked, R.string.settings_vibrate_on_received_message, ::onVibrateOnMessageChanged)
            hapticFeedSendGroup.add(vibrateItem)

            // Light and dark use two listeners; each stores the choice and redraws.
            val isDarkTextColor = isDarkTextColor(c)
            val textColorItem = SwitchBetweenView(c)
            textColorItem.bind(c.getString(R.string.settings_msg_out_text_color), isDarkTextColor, c.getString(R.string.settings_text_color_light), c.getString(R.string.settings_text_color_dark), WeakReference(lightTextColorListener), WeakReference(darkTextColorListener))
            textColorGroup.add(textColorItem)
        }

        // Each comment item follows the card it explains.
        adapter?.items?.add(MixedItemAdapter.CardItem(appGroup))
        adapter?.items?.add(MixedItemAdapter.CardItem(markAsReadGroup))
        adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_mark_as_read_detail)))
        adapter?.items?.add(MixedItemAdapter.CardItem(typingGroup))
        adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_typing_detail)))

        adapter?.items?.add(MixedItemAdapter.CardItem(fastSendGroup))
        adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_typing_enter)))

        adapter?.items?.add(MixedItemAdapter.CardItem(focusKeyboardGroup))
        adapter?.items?.add(MixedItemAdapter.CardItem(suggestionsGroup))
        adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_stickers_suggestion_detail)))
        adapter?.items?.add(MixedItemAdapter.CardItem(hapticFeedSendGroup))
        adapter?.items?.add(MixedItemAdapter.CardItem(textColorGroup))

        recyclerView.adapter?.notifyDataSetChanged()
    }
    /**
     * Chat text "name and text" row; see enableChatText.
     */
    private val showChatTextClickListener = View.OnClickListener { view ->
        enableChatText(this, view)
    }


    /**
     * Builds the newsfeed page: ban list rows, then a header and eight switches for newsfeed
     * sections, each reading a "title_" preference that defaults to true.
     */
    private fun populateNewsfeedSettings() {
        val items = ArrayList<View>()
        val stories = ArrayList<View>()
        val newsfeed = ArrayList<View>()

        adapter?.items?.clear()

        context?.apply {
            // Opens NewsfeedBanListActivity from its own card.
            val newsfeedBanListItem = TextActionView(this)
            newsfeedBanListItem.bind(resources.getString(R.string.newsfeed_banned), WeakReference(newsfeedBanListClickListener))
            items.add(newsfeedBanListItem)

            items.add(SettingsDividerView(this))

            val storiesBanListItem = TextActionView(this)
            storiesBanListItem.bind(resources.getString(R.string.stories_banned), WeakReference(storiesBanListClickListener))
            stories.add(storiesBanListItem)

            // The "title_" flags are among the keys clearAccountData removes.
            val titleNews = PrefsHelper.getScopedBoolean(applicationContext, "title_news", true)
            val newNewsItem = SwitcherView(this)
            // NewsNotificationToggleListener writes "title_news" on each change.
            newNewsItem.bindText(titleNews, resources.getString(R.string.title_news_news), NewsNotificationToggleListener(this))
            newsfeed.add(newNewsItem)

            newsfeed.add(SettingsDividerView(this))

            val titleStories = PrefsHelper.getScopedBoolean(applicationContext, "title_stories", true)
            val newStoriesItem = SwitcherView(this)
            newStoriesItem.bindText(titleStories, resources.getString(R.string.title_news_stories), StoriesNotificationToggleListener(this))
            newsfeed.add(newStoriesItem)

            newsfeed.add(SettingsDividerView(this))

            val titleMagazines = PrefsHelper.getScopedBoolean(applicationContext, "title_magazines", true)
            val newMagazinesItem = SwitcherView(this)
            newMagazinesItem.bindText(titleMagazines, resources.getString(R.string.title_news_magazines), MagazinesNotificationToggleListener(this))
            newsfeed.add(newMagazinesItem)

            newsfeed.add(SettingsDividerView(this))

            val titleRecommend = PrefsHelper.getScopedBoolean(applicationContext, "title_recommend", true)
            val newRecommendItem = SwitcherView(this)
            newRecommendItem.bindText(titleRecommend, resources.getString(R.string.title_news_recommendations), RecommendToggleListener(this))
            newsfeed.add(newRecommendItem)

            newsfeed.add(SettingsDividerView(this))

            val titleFriends = PrefsHelper.getScopedBoolean(applicationContext, "title_friends", true)
            val titleFriendsItem = SwitcherView(this)
            titleFriendsItem.bindText(titleFriends, resources.getString(R.string.title_news_friends), TitleFriendsToggleListener(this))
            newsfeed.add(titleFriendsItem)

            newsfeed.add(SettingsDividerView(this))

            val titleGroups = PrefsHelper.getScopedBoolean(applicationContext, "title_groups", true)
            val titleGroupsItem = SwitcherView(this)
            titleGroupsItem.bindText(titleGroups, resources.getString(R.string.groups), TitleGroupsToggleListener(this))
            newsfeed.add(titleGroupsItem)

            newsfeed.add(SettingsDividerView(this))

            val titlePhotos = PrefsHelper.getScopedBoolean(applicationContext, "title_photos", true)
            val titlePhotosItem = SwitcherView(this)
            titlePhotosItem.bindText(titlePhotos, resources.getString(R.string.title_news_photos), TitlePhotosToggleListener(this))
            newsfeed.add(titlePhotosItem)

            newsfeed.add(SettingsDividerView(this))

            val titleNewsfeeds = PrefsHelper.getScopedBoolean(applicationContext, "title_newsfeeds", true)
            val titleNewsfeedsItem = SwitcherView(this)
            titleNewsfeedsItem.bindText(titleNewsfeeds, resources.getString(R.string.title_news_feeds), TitleNewsfeedsToggleListener(this))
            newsfeed.add(titleNewsfeedsItem)
        }

        adapter?.items?.add(MixedItemAdapter.CardItem(items))
        adapter?.items?.add(MixedItemAdapter.CardItem(stories))
        // The header explains the switches card that follows it.
        adapter?.items?.add(MixedItemAdapter.HeaderItem(getString(R.string.settings_newsfeed_you_can_disable)))
        adapter?.items?.add(MixedItemAdapter.CardItem(newsfeed))
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Fetches push settings for the chat text page. Success saves them locally and renders them.
     * Failure renders the last saved copy and shows the error text. Both paths need a context, so
     * nothing renders after detach.
     */
    private fun loadPushSettings() {
        VkAccountApi.getPushSettings(object : VKApiCallback<AccountPushSettings> {
            // Saving before rendering means the row handlers below load the fresh copy.
            override fun success(result: AccountPushSettings) {
                context?.let {
                    PushSettingsUtil.saveSettings(it, result)
                    populateNotificationSettings(result)
                }
            }

            // On failure the page still renders, from the saved copy, before the toast.
            override fun fail(error: VKApiExecutionException) {
                context?.let {
                    populateNotificationSettings(PushSettingsUtil.loadSettings(it))
                    Toast.makeText(it, error.message ?: context?.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Chat text page: two rows checked opposite each other by isEnableChatText. "Name and text"
     * calls enableChatText and "only name" calls enablePushSettings.
     */
    private fun populateNotificationSettings(settings: AccountPushSettings) {
        val switches = ArrayList<View>()

        adapter?.items?.clear()

        context?.apply {
            // Exactly one of the two rows is checked.
            val cvNameText = settings.isEnableChatText()
            val nameTextItem = CheckItemView(this)
            nameTextItem.bind(getString(R.string.settings_notification_name_text), cvNameText, WeakReference(showChatTextClickListener))
            val onlyNameItem = CheckItemView(this)
            onlyNameItem.bind(getString(R.string.settings_notification_only_name), !cvNameText, WeakReference(onlyDialogNameClickListener))
            switches.add(nameTextItem)
            switches.add(SettingsDividerView(this))
            switches.add(onlyNameItem)
        }

        adapter?.items?.add(MixedItemAdapter.CardItem(switches))
        recyclerView.adapter?.notifyDataSetChanged()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun openFirstTabChooser(view: View) {
        context?.apply {
            NavigationUtils.openSettingsPage(this, "first_tab_chooser")
        }
    }

    /**
     * The offline page's dont-mark-as-read switch writes the same key and counter.
     */
    private fun onDontMarkAsReadChanged(checked: Boolean) {
        UnreadCounters.setDontMarkAsRead(if (checked) 1 else 0)
        context?.apply {
            PrefsHelper.putScopedBoolean(applicationContext, "dont_mark_as_read", checked)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun openInputSettings(view: View) {
        context?.apply {
            NavigationUtils.openSettingsPage(this, "input")
        }
    }

    private fun onHideTypingChanged(checked: Boolean) {
        UnreadCounters.setHideTyping(if (checked) 1 else 0)
        context?.apply {
            PrefsHelper.putScopedBoolean(applicationContext, "hide_typing", checked)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun openInterfaceSettings(view: View) {
        context?.apply {
            NavigationUtils.openSettingsPage(this, "interface")
        }
    }

    private fun onFastSendChanged(checked: Boolean) {
        UnreadCounters.setFastSend(if (checked) 1 else 0)
        context?.apply {
            PrefsHelper.putScopedBoolean(applicationContext, "fast_send", checked)
        }
    }

    /**
     * Joins a fixed group through GroupsApi; ApiResultToastCallback reports the result using the
     * tapped view.
     */
    private fun onJoinGroupClick(view: View) {
        // The event below is logged without waiting for the join result.
        GroupsApi.join(175575947, callback = ApiResultToastCallback(this, view))
        APIManager.logEvent("SETTINGS.BTN_JOIN_GROUP.TAPPED", emptyMap())
    }

    private fun onFocusChatKeyboardChanged(checked: Boolean) {
        UnreadCounters.setFocusChatKeyboard(if (checked) 1 else 0)
        context?.apply {
            PrefsHelper.putScopedBoolean(applicationContext, "focus_chat_keyboard", checked)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun openSessions(view: View) {
        startActivity(Intent(context, SessionsActivity::class.java))
    }

    /**
     * Writes through the fragment context rather than the application context, under the key
     * populateMedia also writes.
     */
    private fun onNeedSuggestionsChanged(checked: Boolean) {
        UnreadCounters.setNeedSuggestions(if (checked) 1 else 0)
        context?.apply {
            PrefsHelper.putScopedBoolean(this, "need_suggestions", checked)
        }
    }

    /**
     * Pairs with onDarkTextClick: stores light outgoing text, sets UnreadCounters to 0 and
     * redraws.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onLightTextClick(view: View) {
        context?.apply {
            PrefsHelper.putScopedBoolean(this, "darkTextColor", false)
        }
        UnreadCounters.setDarkTextColor(0)
        showSection()
    }

    private fun onVibrateOnMessageChanged(checked: Boolean) {
        UnreadCounters.setVibrateOnMessageReceived(if (checked) 1 else 0)
        context?.apply {
            PrefsHelper.putScopedBoolean(applicationContext, "vibrate_on_message_received", checked)
        }
    }

    /**
     * Shows progress, runs LogOutCoroutine on the main dispatcher and, once that call returns,
     * clears local data. clearAccountData then dismisses the progress dialog and opens the login
     * screen.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onLogoutClick(view: View) {
        progressDialog = LoadingDialog(context)
        // The field was assigned on the line above, so !! does not fail here.
        progressDialog!!.show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)

        // clearAccountData runs only after the LogOutCoroutine invocation has returned.
        CoroutineScope(Dispatchers.Main).launch {
            LogOutCoroutine(this@SettingsFragment)()
            clearAccountData()
        }
    }

    /**
     * Removes the per-account preferences, clears in-memory caches and counters, cancels
     * notifications, and drops the cached files and the token. It then stops background work and
     * the constant-online alarm, logs out of the VK SDK and restarts at LoginActivity.
     */
    private fun clearAccountData() {
        context?.apply {
            // Preferences are removed key by key through removeScoped; any key not named here, or
            // written with the unscoped helpers like "app_icon_color_index", survives logout.
            PrefsHelper.removeScoped(this, "server_token")
            PrefsHelper.removeScoped(this, "paid_stickers_packs")
            PrefsHelper.removeScoped(this, "paid_templates_categories")
            PrefsHelper.removeScoped(this, "title_news")
            PrefsHelper.removeScoped(this, "title_magazines")
            PrefsHelper.removeScoped(this, "title_stories")
            PrefsHelper.removeScoped(this, "title_recommend")
            PrefsHelper.removeScoped(this, "title_photos")
            PrefsHelper.removeScoped(this, "title_friends")
            PrefsHelper.removeScoped(this, "title_groups")
            PrefsHelper.removeScoped(this, "title_newsfeeds")
            PrefsHelper.removeScoped(this, "stories_in_newsfeed")
            PrefsHelper.removeScoped(this, "dont_mark_as_read")
            PrefsHelper.removeScoped(this, "hide_typing")
            PrefsHelper.removeScoped(this, "fast_send")
            PrefsHelper.removeScoped(this, "be_offline")
            PrefsHelper.removeScoped(this, "disableIncognitoPopup")
            PrefsHelper.removeScoped(this, "disableOnlineAndPopup")
            PrefsHelper.removeScoped(this, "disableIncognitoToast")
            PrefsHelper.removeScoped(this, "msg_vibrate")
            PrefsHelper.removeScoped(this, "msg_sound")
            PrefsHelper.removeScoped(this, "msg_banners")
            PrefsHelper.removeScoped(this, "chat_vibrate")
            PrefsHelper.removeScoped(this, "chat_sound")
            PrefsHelper.removeScoped(this, "chat_banners")
            PrefsHelper.removeScoped(this, "generate_new_link")
            PrefsHelper.removeScoped(this, "theme")
            PrefsHelper.removeScoped(this, "wallpaper")
            PrefsHelper.removeScoped(this, "wallpaper_blur")
            PrefsHelper.removeScoped(this, "compressImages")
            PrefsHelper.removeScoped(this, "autoPlayGifs")
            PrefsHelper.removeScoped(this, "loadBlurredPhotos")
            PrefsHelper.removeScoped(this, "colored_links")
            PrefsHelper.removeScoped(this, "navigation_bar_colored")
            PrefsHelper.removeScoped(this, "translucent")
            PrefsHelper.removeScoped(this, "text_size")
            // Both the snake_case and the camelCase color keys are removed, the two forms the
            // color pickers handle.
            PrefsHelper.removeScoped(this, "selected_color")
            PrefsHelper.removeScoped(this, "selected_color_main")
            PrefsHelper.removeScoped(this, "selected_toolbar_color")
            PrefsHelper.removeScoped(this, "selected_toolbar_color_main")
            PrefsHelper.removeScoped(this, "selectedColor")
            PrefsHelper.removeScoped(this, "selectedColorMain")
            PrefsHelper.removeScoped(this, "selectedToolbarColor")
            PrefsHelper.removeScoped(this, "selectedToolbarColorMain")
            PrefsHelper.removeScoped(this, "wallpaper")
            PrefsHelper.removeScoped(this, "push_settings")
            PrefsHelper.removeScoped(this, "secureEntrance")
            PrefsHelper.removeScoped(this, "no_ads")
        }

        // Clear all cache data (local)
        MessageShareManager.clearPending()
        // In-memory caches are emptied so the next account starts without the old data.
        CityCache.cities.clear()
        AccountCountersCache.clear()
        CountryCache.countries.clear()
        CountryCache.priorityCountries.clear()

        ConversationsCache.clear()

        PendingList.clearPending()

        FriendSectioner.clear()
        NotificationHelper.clearCaches()

        // Counters and colors return to their defaults so the next session does not inherit them
        // in memory.
        UnreadCounters.resetAll()

        ColorSettings.resetDefaults()

        GroupSearch.clearGroups()

        ProfileCache.clear()

        // Clear notifications
        val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Removes every notification this app has posted.
        notificationManager?.cancelAll()

        // Clear cached user data and session
        APIManager.apply {
            // The cached files and the token are keyed by the current userId, so they are deleted
            // before userId is reset below.
            CacheManager.deleteCachedFile(context, "watching_users_friends", userId.toString())
            CacheManager.deleteCachedFile(context, "watching_list_active", userId.toString())
            TokenStore.removeToken(context, userId)
            // After this point the session values no longer refer to the old account.
            userId = 0
            serverToken = ""
            settings = null
            clearSession()
        }

        // Clear long poll
        context?.applicationContext?.run {
            // Stops the long poll service so no further updates arrive for the logged-out account.
            this.stopService(Intent(this, LongPollService::class.java))
        }

        VkAccountApi.unregisterDevice()

        // deleteInstanceId blocks, so it runs on its own thread; any failure is only logged.
        Thread {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId()
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }.start()


        val alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        if (alarmManager != null) {
            // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
            // there; FLAG_CANCEL_CURRENT is kept on every version.
            val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_CANCEL_CURRENT
            val intent = Intent(context, ConstantOnlineReceiver::class.java)
            // AlarmManager.cancel removes alarms whose intent matches this one: the same receiver
            // with request code 0.
            val constantOnlinePendingIntent: PendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags)
            alarmManager.cancel(constantOnlinePendingIntent)
        }

        // The SDK session is closed only if one is open.
        if (VK.isLoggedIn()) {
            VK.logout()
        }

        // The dialog was shown in onLogoutClick; it closes just before the login screen starts.
        progressDialog?.dismiss()

        context?.apply {
            // NEW_TASK together with CLEAR_TASK replaces the whole task, so Back cannot return to
            // the settings of the logged-out account.
            val buildIntent = Intent(applicationContext, LoginActivity::class.java)
            buildIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            buildIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            this@SettingsFragment.startActivity(buildIntent)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun openMessagesSettings(view: View) {
        context?.let {
            NavigationUtils.openSettingsPage(it, "messages")
        }
    }



    /**
     * Fetches push settings for the messages notification page. Success saves and renders them;
     * failure shows the error and renders the saved copy.
     */
    private fun loadMessagesSettings() {
        VkAccountApi.getPushSettings(object : VKApiCallback<AccountPushSettings> {
            override fun success(result: AccountPushSettings) {
                // The page renders even when there is no context for the save.
                context?.let { PushSettingsUtil.saveSettings(it, result) }
                showMessagesSettings(result)
            }

            // On failure the toast comes before the fallback render.
            override fun fail(error: VKApiExecutionException) {
                context?.let { ctx ->
                    Toast.makeText(ctx, error.toString(), Toast.LENGTH_SHORT).show()
                    showMessagesSettings(PushSettingsUtil.loadSettings(ctx))
                }
            }
        })
    }

    private fun openMessagesTextSettings(view: View) {
        context?.let { it.openSettingsPage("notifications_msg_text") }
    }

    /**
     * Messages notification page: a server-backed sound switch and a local vibration switch.
     */
    private fun showMessagesSettings(settings: AccountPushSettings) {
        val list = ArrayList<View>()
        adapter?.items?.clear()
        context?.let { ctx ->
            val enableMessagesSound = settings.isEnableMessagesSound()
            val soundSwitch = SwitcherView(ctx)
            // Changing the sound switch mutates the rendered settings object and sends it with
            // updatePushSettings. The page is not redrawn, so the switch keeps the position the
            // user set.
            soundSwitch.bindText(enableMessagesSound, getString(R.string.settings_notifications_sounds), object : SwitcherView.OnCheckedListener {
                override fun onCheckedChanged(isChecked: Boolean) {
                    // Stored in the shared field so the request callbacks below can dismiss it.
                    progressDialog = LoadingDialog(ctx)
                    progressDialog?.show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)

                    // Turning the switch on applies toggleMsgTextMode; turning it off applies
                    // toggleMsgText.
                    if (isChecked) {
                        PushSettingsUtil.toggleMsgTextMode(settings)
                    } else {
                        PushSettingsUtil.toggleMsgText(settings)
                    }

                    // updatePushSettings answers with an Int rather than through an
                    // ActionCallback.
                    VkAccountApi.updatePushSettings(settings.settings, callback = object : VKApiCallback<Int> {
                        override fun success(result: Int) {
                            progressDialog?.dismiss()
                            // Only a result of 1 saves the settings locally; any other value
                            // leaves the saved copy as it was.
                            if (result == 1) {
                                PushSettingsUtil.saveSettings(ctx, settings)
                            }
                        }

                        // On failure the in-memory object keeps the change while the saved copy
                        // does not.
                        override fun fail(error: VKApiExecutionException) {
                            progressDialog?.dismiss()
                            Toast.makeText(ctx, error.toString(), Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            })
            list.add(soundSwitch)
            list.add(SettingsDividerView(ctx))
            // Read through the isMessageVibrateEnabled extension, which the switch's writes feed.
            val vibrateEnabled = ctx.isMessageVibrateEnabled()
            val vibrateSwitch = SwitcherView(ctx)
            vibrateSwitch.bindText(vibrateEnabled, getString(R.string.settings_notifications_vibrate), object : SwitcherView.OnCheckedListener {
                override fun onCheckedChanged(isChecked: Boolean) {
                    // Vibration is a local preference only; it is stored under "msg_vibrate", which
                    // the switch and the notifications read, and never sent to the server.
                    PrefsHelper.putScopedBoolean(ctx.applicationContext, "msg_vibrate", isChecked)
                }
            })
            list.add(vibrateSwitch)
        }
        adapter?.items?.add(MixedItemAdapter.CardItem(list))
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Message text "name and text" row: applies toggleMsgSound to the saved settings and sends
     * them. Success with result 1 saves them, and no redraw follows.
     */
    private fun onMessagesResetClick(view: View) {
        progressDialog = LoadingDialog(context)
        progressDialog?.show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
        val settings = context?.let { PushSettingsUtil.loadSettings(it) }
        // Without a context nothing is sent, after the loading dialog has been shown.
        settings?.let {
            PushSettingsUtil.toggleMsgSound(it)
            VkAccountApi.updatePushSettings(it.settings, callback = object : VKApiCallback<Int> {
                override fun success(result: Int) {
                    progressDialog?.dismiss()
                    // The saved copy changes only on result 1.
                    if (result == 1) {
                        context?.let { ctx -> PushSettingsUtil.saveSettings(ctx, settings) }
                    }
                }

                override fun fail(error: VKApiExecutionException) {
                    progressDialog?.dismiss()
                    context?.let { ctx -> Toast.makeText(ctx, error.toString(), Toast.LENGTH_SHORT).show() }
                }
            })
        }
    }

    /**
     * Same fetch pattern for the message text page, rendering with showMessagesTextSettings.
     */
    private fun loadMessagesTextSettings() {
        VkAccountApi.getPushSettings(object : VKApiCallback<AccountPushSettings> {
            override fun success(result: AccountPushSettings) {
                context?.let { ctx ->
                    PushSettingsUtil.saveSettings(ctx, result)
                    showMessagesTextSettings(result)
                }
            }

            // Shows the error message, or the generic string when it is null, then renders the
            // saved copy.
            override fun fail(error: VKApiExecutionException) {
                context?.let { ctx ->
                    val message = error.message ?: context?.getString(R.string.an_error_occurred)
                    Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
                    showMessagesTextSettings(PushSettingsUtil.loadSettings(ctx))
                }
            }
        })
    }

    /**
     * Applies toggleMsgSoundMode to the saved settings and sends them with updatePushSettings; a
     * result of 1 saves them.
     */
    private fun onNewsfeedResetClick(view: View) {
        progressDialog = LoadingDialog(context)
        progressDialog?.show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
        val settings = context?.let { PushSettingsUtil.loadSettings(it) }
        settings?.let {
            PushSettingsUtil.toggleMsgSoundMode(it)
            VkAccountApi.updatePushSettings(it.settings, callback = object : VKApiCallback<Int> {
                override fun success(result: Int) {
                    progressDialog?.dismiss()
                    if (result == 1) {
                        context?.let { ctx -> PushSettingsUtil.saveSettings(ctx, settings) }
                    }
                }

                override fun fail(error: VKApiExecutionException) {
                    progressDialog?.dismiss()
                    context?.let { ctx -> Toast.makeText(ctx, error.toString(), Toast.LENGTH_SHORT).show() }
                }
            })
        }
    }

    /**
     * Message text page: two rows checked opposite each other by isEnableMessagesText. "Name and
     * text" calls onMessagesResetClick and "only name" calls disablePushSettings.
     */
    private fun showMessagesTextSettings(settings: AccountPushSettings) {
        val list = ArrayList<View>()
        adapter?.items?.clear()
        context?.let { ctx ->
            val enableMessagesText = settings.isEnableMessagesText()
            val chatButt = CheckItemView(ctx)
            // Checked when the settings have messages text enabled.
            chatButt.bind(getString(R.string.settings_notification_name_text), enableMessagesText, WeakReference(messageTextListener))
            list.add(chatButt)
            list.add(SettingsDividerView(ctx))
            val justChatButt = CheckItemView(ctx)
            // Checked in the opposite case, so exactly one row is checked.
            justChatButt.bind(ctx.getString(R.string.settings_notification_only_name), !enableMessagesText, WeakReference(onlyNameListener))
            list.add(justChatButt)
        }
        adapter?.items?.add(MixedItemAdapter.CardItem(list))
        recyclerView.adapter?.notifyDataSetChanged()
    }

    private fun openNewsfeedSettings(view: View) {
        context?.let { it.openSettingsPage("newsfeed") }
    }

    /**
     * Same fetch pattern for the chats page, rendering with showChatSettings.
     */
    private fun loadChatSettings() {
        VkAccountApi.getPushSettings(object : VKApiCallback<AccountPushSettings> {
            override fun success(result: AccountPushSettings) {
                context?.let { ctx ->
                    PushSettingsUtil.saveSettings(ctx, result)
                    showChatSettings(result)
                }
            }

            override fun fail(error: VKApiExecutionException) {
                context?.let { ctx ->
                    val message = error.message ?: context?.getString(R.string.an_error_occurred)
                    Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
                    showChatSettings(PushSettingsUtil.loadSettings(ctx))
                }
            }
        })
    }

    /**
     * Night theme: stored, and the activity restarted, only when the stored theme is not already
     * "night".
     */
    private fun onThemeToggleClick(view: View) {
        context?.let { ctx ->
            val theme = PrefsHelper.getScopedString(ctx, "theme", "day")
            if (theme != "night") {
                PrefsHelper.putScopedString(ctx, "theme", "night")
                val activity = activity
                // The activity is finished, then started again with its own intent so the new
                // theme applies.
                activity?.let { activity.finish(); startActivity(activity.intent) }
            }
        }
    }

    /**
     * Chats page: a server-backed sound switch and a vibration switch kept only in the
     * "chat_vibrate" preference.
     */
    private fun showChatSettings(settings: AccountPushSettings) {
        val list = ArrayList<View>()
        adapter?.items?.clear()
        context?.let { ctx ->
            val enableChatSound = settings.isEnableChatSound()
            val soundSwitch = SwitcherView(ctx)
            soundSwitch.bindText(enableChatSound, getString(R.string.settings_notifications_sounds), object : SwitcherView.OnCheckedListener {
                override fun onCheckedChanged(isChecked: Boolean) {
                    // Stored in the shared field for the callbacks to dismiss.
                    progressDialog = LoadingDialog(context)
                    progressDialog?.show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)

                    // Turning the switch on applies cycleChatSoundMode; turning it off applies
                    // toggleChatSoundOrOn.
                    if (isChecked) {
                        PushSettingsUtil.cycleChatSoundMode(settings)
                    } else {
                        PushSettingsUtil.toggleChatSoundOrOn(settings)
                    }

                    VkAccountApi.updatePushSettings(settings.settings, callback = object : VKApiCallback<Int> {
                        override fun success(result: Int) {
                            progressDialog?.dismiss()
                            // Only a result of 1 saves the settings locally.
                            if (result == 1) {
                                context?.let { PushSettingsUtil.saveSettings(it, settings) }
                            }
                        }

                        override fun fail(error: VKApiExecutionException) {
                            progressDialog?.dismiss()
                            context?.let { Toast.makeText(it, error.toString(), Toast.LENGTH_SHORT).show() }
                        }
                    })
                }
            })
            list.add(soundSwitch)
            list.add(SettingsDividerView(ctx))
            val vibrateEnabled = ctx.isChatVibrateEnabled()
            val vibrateSwitch = SwitcherView(ctx)
            // Vibration is written to the preference only; nothing is sent to the server.
            vibrateSwitch.bindText(vibrateEnabled, getString(R.string.settings_notifications_vibrate), object : SwitcherView.OnCheckedListener {
                override fun onCheckedChanged(isChecked: Boolean) {
                    context?.let {
                        PrefsHelper.putScopedBoolean(it.applicationContext, "chat_vibrate", isChecked)
                    }
                }
            })
            list.add(vibrateSwitch)
        }
        adapter?.items?.add(MixedItemAdapter.CardItem(list))
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Disable-ads row: with billing ready it either reports an existing purchase or starts the
     * FirstFeatureProduct flow; otherwise it shows a not-initialised toast.
     */
    private fun onPurchaseClick(view: View) {
        val activity = activity
        val application = activity?.application
        if (application is App) {
            if (application.billingManager.isReady) {
                // An active ad-free purchase stops a second purchase flow.
                if (FeatureFlags.isAdFree()) {
                    Toast.makeText(context, R.string.already_purchased, Toast.LENGTH_SHORT).show()
                } else {
                    // Starts the flow from the host activity with the product's id and type.
                    application.billingManager.launchPurchaseFlow(activity, FirstFeatureProduct.id, FirstFeatureProduct.productType)
                }
            } else {
                Toast.makeText(context, getString(R.string.purchases_not_init), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Fetch pattern for the main notifications page, rendering with buildNotificationItems.
     */
    private fun loadNotificationsSettings() {
        VkAccountApi.getPushSettings(object : VKApiCallback<AccountPushSettings> {
            override fun success(result: AccountPushSettings) {
                context?.let { PushSettingsUtil.saveSettings(it, result) }
                buildNotificationItems(result)
            }

            override fun fail(error: VKApiExecutionException) {
                context?.let { ctx ->
                    Toast.makeText(ctx, error.toString(), Toast.LENGTH_SHORT).show()
                    buildNotificationItems(PushSettingsUtil.loadSettings(ctx))
                }
            }
        })
    }

    private fun openNotificationSettings(view: View) {
        context?.let { it.openSettingsPage("notifications") }
    }


    private lateinit var chatSoundClickListener: View.OnClickListener
    private lateinit var messagesVibrateClickListener: View.OnClickListener
    private lateinit var messagesBannersClickListener: View.OnClickListener


    /**
     * Builds the notification settings cards and shows them in the list.
     *
     * @param accountPushSettings Push settings of the account
     */
    private fun buildNotificationItems(accountPushSettings: AccountPushSettings) {
        // Four cards: do-not-disturb, message categories, activity categories, and either system
        // settings or effect summaries. Switches change the rendered settings object and send the
        // whole payload; rows with a choice open a dialog first.
        val dndItems = ArrayList<View>()
        val messageItems = ArrayList<View>()
        val activityItems = ArrayList<View>()
        val systemItems = ArrayList<View>()

        adapter?.items?.clear()

        context?.let { ctx ->
            if (!accountPushSettings.disabled && accountPushSettings.disabled_until == 0L) {
                dndItems.add(TextActionView(ctx).also { item ->
                    item.bind(
                        getString(R.string.settings_dont_disturb),
                        WeakReference(doNotDisturbClickListener)
                    )
                })
            } else {
                // -1 shows the disabled label, and a positive time t shows the enable label
                // followed by t as formatted by AppUtils.formatDateTime. Anything else gives an
                // empty subtitle.
                val dndUntil = when {
                    accountPushSettings.disabled_until == -1L -> {
                        getString(R.string.settings_notifications_disable)
                    }
                    accountPushSettings.disabled_until > 0 -> {
                        "${getString(R.string.settings_notifications_enable)} ${AppUtils.formatDateTime(ctx, accountPushSettings.disabled_until)}"
                    }
                    else -> ""
                }

                dndItems.add(SettingsTextUnderTextView(ctx).also { item ->
                    item.bind(
                        getString(R.string.settings_do_disturb),
                        dndUntil,
                        WeakReference(notificationsOnClickListener)
                    )
                })
            }

            // Notifications
            val isMessageEnabled = accountPushSettings.isEnableMessages()
            // Messages switch: the extension turns the message category on or off in place, and
            // AccountSettingsCallback handles the answer.
            messageItems.add(SwitcherView(ctx).also { item ->
                item.bindText(
                    isMessageEnabled,
                    getString(R.string.settings_new_messages), object : SwitcherView.OnCheckedListener {
                        override fun onCheckedChanged(isChecked: Boolean) {
                            // Each switch stores a fresh loading dialog here for its callback to
                            // dismiss.
                            progressDialog = LoadingDialog(context)
                            progressDialog?.show(
                                getString(R.string.loading),
                                LoadingDialog.ProgressTextColor.Black
                            )
                            // The turnOn and turnOff extensions edit accountPushSettings, the
                            // object this page was built from, before it is sent.
                            if (isChecked) {
                                accountPushSettings.turnOnMsg()
                            } else {
                                accountPushSettings.turnOffMsg()
                            }
                            VkAccountApi.setPushSettings(accountPushSettings.settings, callback = AccountSettingsCallback(this@SettingsFragment, isChecked, accountPushSettings))
                        }
                    })
            })
            messageItems.add(SettingsDividerView(ctx))

            // Multi-Chat
            val isChatEnabled = accountPushSettings.isEnableChat()
            // Turn notifications for multichats
            messageItems.add(SwitcherView(ctx).also { item ->
                item.bindText(isChatEnabled, getString(R.string.settings_multichats), object : SwitcherView.OnCheckedListener {
                    // Chats switch: same flow; PushSwitchApiCallback handles the answer.
                    override fun onCheckedChanged(isChecked: Boolean) {
                        progressDialog = LoadingDialog(context)
                        progressDialog?.show(
                            getString(R.string.loading),
                            LoadingDialog.ProgressTextColor.Black
                        )
                        if (isChecked) {
                            accountPushSettings.turnOnChat()
                        } else {
                            accountPushSettings.turnOffChat()
                        }
                        VkAccountApi.setPushSettings(accountPushSettings.settings, callback = PushSwitchApiCallback(isChecked, this@SettingsFragment, accountPushSettings))
                    }
                })
            })
            messageItems.add(SettingsDividerView(ctx))

            // Messages settings
            if (isMessageEnabled) {
                // The text-mode rows appear only for enabled categories, and the divider between
                // them only when both show. With messages on and chats off there is one row and no
                // divider.
                messageItems.add(SettingsTextUnderTextView(ctx).also { item ->
                    item.bind(
                        getString(R.string.settings_notification_text),
                        if (accountPushSettings.isEnableMessagesText()) getString(R.string.settings_notification_name_text)
                        else getString(R.string.settings_notification_only_name),
                        WeakReference(messagesTextClickListener)
                    )
                })
            }

            // The divider appears only when both text-mode rows are present.
            if (isMessageEnabled && isChatEnabled) {
                messageItems.add(SettingsDividerView(ctx))
            }

            // Multichats settings
            if (isChatEnabled) {
                // The chats text row opens the "notifications_chat_text" page.
                messageItems.add(SettingsTextUnderTextView(ctx).also { item ->
                    item.bind(
                        getString(R.string.settings_notification_multichats_text),
                        if (accountPushSettings.isEnableChatText()) getString(R.string.settings_notification_name_text)
                        else getString(R.string.settings_notification_only_name),
                        WeakReference(multichatsTextClickListener)
                    )
                })
            }

            // Likes
            val isLikeEnabled = accountPushSettings.isEnableLike()
            // Likes summary: "fr_of_fr" is tested before "off", so an array holding both shows the
            // friends-of-friends label; an array with neither shows enabled for all.
            val likeNotifications = when {
                accountPushSettings.settings.like.jsonArrayContains("fr_of_fr") -> getString(R.string.settings_notifications_fr_of_fr)
                accountPushSettings.settings.like.jsonArrayContains("off") -> getString(R.string.settings_notifications_disabled)
                else -> getString(R.string.settings_notifications_enabled_all)
            }
            // SwitchRowView shows the state and the summary, and hands each toggle to the listener
            // below.
            activityItems.add(SwitchRowView(ctx).also { item ->
                item.bind(isLikeEnabled, getString(R.string.settings_likes), likeNotifications, object : SwitchRowView.ToggleListener {
                    // The row's callback is passed to the choice listener so it can complete the
                    // toggle after the server answers.
                    override fun onToggle(isChecked: Boolean, callback: APIManager.ActionCallback?) {
                        DialogHelper.showFrOfFrDialog(context, getString(R.string.settings_likes), getString(R.string.cancel),
                            PushSettingsChoiceListener(this@SettingsFragment, accountPushSettings, isChecked, callback)
                        )
                    }
                })
            })
            activityItems.add(SettingsDividerView(ctx))

            // Reposts
            val isRepostEnabled = accountPushSettings.isEnableRepost()
            // Same summary rule for reposts.
            val repostNotifications = when {
                accountPushSettings.settings.repost.jsonArrayContains("fr_of_fr") -> getString(R.string.settings_notifications_fr_of_fr)
                accountPushSettings.settings.repost.jsonArrayContains("off") -> getString(R.string.settings_notifications_disabled)
                else -> getString(R.string.settings_notifications_enabled_all)
            }
            // Reposts row: RepostChoiceListener handles the dialog's choice and its three possible
            // results.
            activityItems.add(SwitchRowView(ctx).also { item ->
                item.bind(isRepostEnabled, getString(R.string.settings_repost), repostNotifications, object : SwitchRowView.ToggleListener {
                    override fun onToggle(isChecked: Boolean, callback: APIManager.ActionCallback?) {
                        DialogHelper.showFrOfFrDialog(context, getString(R.string.settings_repost), getString(R.string.cancel),
                            RepostChoiceListener(this@SettingsFragment, accountPushSettings, isChecked, callback)
                        )
                    }
                })
            })
            activityItems.add(SettingsDividerView(ctx))

            // Wall posts
            val isWallPostEnabled = accountPushSettings.isEnableWallPost()
            // Wall post switch, answered by NewsPushSettingsCallback.
            activityItems.add(SwitcherView(ctx).also { item ->
                item.bindText(isWallPostEnabled, getString(R.string.settings_wall_post), object : SwitcherView.OnCheckedListener {
                    override fun onCheckedChanged(isChecked: Boolean) {
                        progressDialog = LoadingDialog(context)
                        progressDialog?.show(
                            getString(R.string.loading),
                            LoadingDialog.ProgressTextColor.Black
                        )
                        if (isChecked) {
                            accountPushSettings.turnOnWallPost()
                        } else {
                            accountPushSettings.turnOffWallPost()
                        }
                        // isChecked goes to the callback, which uses it to pick the matching local
                        // save.
                        VkAccountApi.setPushSettings(accountPushSettings.settings, callback = NewsPushSettingsCallback(isChecked, this@SettingsFragment, accountPushSettings))
                    }
                })
            })
            activityItems.add(SettingsDividerView(ctx))

            // Wall publish
            val isWallPublishEnabled = accountPushSettings.isEnableWallPublish()
            // Wall publish switch, answered by StoriesPushSettingsCallback.
            activityItems.add(SwitcherView(ctx).also { item ->
                item.bindText(isWallPublishEnabled, getString(R.string.settings_wall_publish), object : SwitcherView.OnCheckedListener {
                    override fun onCheckedChanged(isChecked: Boolean) {
                        progressDialog = LoadingDialog(context)
                        progressDialog?.show(
                            getString(R.string.loading),
                            LoadingDialog.ProgressTextColor.Black
                        )
                        if (isChecked) {
                            accountPushSettings.turnOnWallPublish()
                        } else {
                            accountPushSettings.turnOffWallPublish()
                        }
                        VkAccountApi.setPushSettings(accountPushSettings.settings, callback = StoriesPushSettingsCallback(isChecked, this@SettingsFragment, accountPushSettings))
                    }
                })
            })
            activityItems.add(SettingsDividerView(ctx))

            // Comments
            val isCommentEnabled = accountPushSettings.isEnableComment()
            // Same summary rule for comments.
            val commentNotifications = when {
                accountPushSettings.settings.comment.jsonArrayContains("fr_of_fr") -> getString(R.string.settings_notifications_fr_of_fr)
                accountPushSettings.settings.comment.jsonArrayContains("off") -> getString(R.string.settings_notifications_disabled)
                else -> getString(R.string.settings_notifications_enabled_all)
            }
            // Comments row; PrimarySettingsChoiceListener handles the choice.
            activityItems.add(SwitchRowView(ctx).also { item ->
                item.bind(isCommentEnabled, getString(R.string.settings_comment), commentNotifications, object : SwitchRowView.ToggleListener {
                    override fun onToggle(isChecked: Boolean, callback: APIManager.ActionCallback?) {
                        DialogHelper.showFrOfFrDialog(context, getString(R.string.settings_comment), getString(R.string.cancel),
                            PrimarySettingsChoiceListener(this@SettingsFragment, accountPushSettings, isChecked, callback)
                        )
                    }
                })
            })
            activityItems.add(SettingsDividerView(ctx))

            // Mentions
            val isMentionEnabled = accountPushSettings.isEnableMention()
            // Same summary rule for mentions.
            val mentionNotifications = when {
                accountPushSettings.settings.mention.jsonArrayContains("fr_of_fr") -> getString(R.string.settings_notifications_fr_of_fr)
                accountPushSettings.settings.mention.jsonArrayContains("off") -> getString(R.string.settings_notifications_disabled)
                else -> getString(R.string.settings_notifications_enabled_all)
            }
            // Mentions row; SecondarySettingsChoiceListener handles the choice.
            activityItems.add(SwitchRowView(ctx).also { item ->
                item.bind(isMentionEnabled, getString(R.string.settings_mentions), mentionNotifications, object : SwitchRowView.ToggleListener {
                    override fun onToggle(isChecked: Boolean, callback: APIManager.ActionCallback?) {
                        DialogHelper.showFrOfFrDialog(context, getString(R.string.settings_mentions), getString(R.string.cancel),
                            SecondarySettingsChoiceListener(this@SettingsFragment, accountPushSettings, isChecked, callback)
                        )
                    }
                })
            })
            activityItems.add(SettingsDividerView(ctx))

            // Replies
            val isReplyEnabled = accountPushSettings.isEnableReply()
            // Replies switch, answered by FriendsRequestCallback.
            activityItems.add(SwitcherView(ctx).also { item ->
                item.bindText(isReplyEnabled, getString(R.string.settings_replies), object : SwitcherView.OnCheckedListener {
                    override fun onCheckedChanged(isChecked: Boolean) {
                        progressDialog = LoadingDialog(context)
                        progressDialog?.show(
                            getString(R.string.loading),
                            LoadingDialog.ProgressTextColor.Black
                        )
                        if (isChecked) {
                            accountPushSettings.turnOnReply()
                        } else {
                            accountPushSettings.turnOffReply()
                        }
                        VkAccountApi.setPushSettings(accountPushSettings.settings, callback = FriendsRequestCallback(isChecked, this@SettingsFragment, accountPushSettings))
                    }
                })
            })
            activityItems.add(SettingsDividerView(ctx))

            // Friend accepted
            val isFriendAcceptedEnabled = accountPushSettings.isEnableFriendAccepted()
            // Friend accepted switch, answered by PasswordChangeCallback.
            activityItems.add(SwitcherView(ctx).also { item ->
                item.bindText(isFriendAcceptedEnabled, getString(R.string.settings_friend_accepted), object : SwitcherView.OnCheckedListener {
                    override fun onCheckedChanged(isChecked: Boolean) {
                        progressDialog = LoadingDialog(context)
                        progressDialog?.show(
                            getString(R.string.loading),
                            LoadingDialog.ProgressTextColor.Black
                        )
                        if (isChecked) {
                            accountPushSettings.turnOnFriendAccepted()
                        } else {
                            accountPushSettings.turnOffFriendAccepted()
                        }
                        VkAccountApi.setPushSettings(accountPushSettings.settings, callback = PasswordChangeCallback(isChecked, this@SettingsFragment, accountPushSettings))
                    }
                })
            })
            activityItems.add(SettingsDividerView(ctx))

            // Friend requests
            val isFriendEnabled = accountPushSettings.isEnableFriend()
            // Friend requests test "mutual" in place of "fr_of_fr", with the same precedence over
            // "off".
            val friendNotifications = when {
                accountPushSettings.settings.friend.jsonArrayContains("mutual") -> getString(R.string.settings_notifications_mutual)
                accountPushSettings.settings.friend.jsonArrayContains("off") -> getString(R.string.settings_notifications_disabled)
                else -> getString(R.string.settings_notifications_enabled_all)
            }
            // This row opens the mutual dialog instead of the friends-of-friends dialog;
            // SoundDialogListener handles it.
            activityItems.add(SwitchRowView(ctx).also { item ->
                item.bind(isFriendEnabled, getString(R.string.settings_friend_request), friendNotifications, object : SwitchRowView.ToggleListener {
                    override fun onToggle(isChecked: Boolean, callback: APIManager.ActionCallback?) {
                        DialogHelper.showMutualDialog(context, getString(R.string.settings_friend_request), getString(R.string.cancel),
                            SoundDialogListener(this@SettingsFragment, accountPushSettings, isChecked, callback)
                        )
                    }
                })
            })
            activityItems.add(SettingsDividerView(ctx))

            // Group accepted
            val isGroupAcceptedEnabled = accountPushSettings.isEnableGroupAccepted()
            // Group accepted switch, answered by PushSettingsApiCallback.
            activityItems.add(SwitcherView(ctx).also { item ->
                item.bindText(isGroupAcceptedEnabled, getString(R.string.settings_group_accepted), object : SwitcherView.OnCheckedListener {
                    override fun onCheckedChanged(isChecked: Boolean) {
                        progressDialog = LoadingDialog(context)
                        progressDialog?.show(
                            getString(R.string.loading),
                            LoadingDialog.ProgressTextColor.Black
                        )
                        if (isChecked) {
                            accountPushSettings.turnOnGroupAccepted()
                        } else {
                            accountPushSettings.turnOffGroupAccepted()
                        }
                        VkAccountApi.setPushSettings(accountPushSettings.settings, callback = PushSettingsApiCallback(isChecked, this@SettingsFragment, accountPushSettings))
                    }
                })
            })
            activityItems.add(SettingsDividerView(ctx))

            // Group invites
            val isGroupInviteEnabled = accountPushSettings.isEnableGroupInvite()
            // Group invites switch, answered by PushToggleApiCallback.
            activityItems.add(SwitcherView(ctx).also { item ->
                item.bindText(isGroupInviteEnabled, getString(R.string.settings_group_invite), object : SwitcherView.OnCheckedListener {
                    override fun onCheckedChanged(isChecked: Boolean) {
                        progressDialog = LoadingDialog(context)
                        progressDialog?.show(
                            getString(R.string.loading),
                            LoadingDialog.ProgressTextColor.Black
                        )
                        if (isChecked) {
                            accountPushSettings.turnOnGroupInvite()
                        } else {
                            accountPushSettings.turnOffGroupInvite()
                        }
                        VkAccountApi.setPushSettings(accountPushSettings.settings, callback = PushToggleApiCallback(isChecked, this@SettingsFragment, accountPushSettings))
                    }
                })
            })
            activityItems.add(SettingsDividerView(ctx))

            // Birthdays
            val isBirthdayEnabled = accountPushSettings.isEnableBirthday()
            // Birthday switch, the last row of the activity card, with no divider after it.
            activityItems.add(SwitcherView(ctx).also { item ->
                item.bindText(isBirthdayEnabled, getString(R.string.settings_birthday), object : SwitcherView.OnCheckedListener {
                    override fun onCheckedChanged(isChecked: Boolean) {
                        progressDialog = LoadingDialog(context)
                        progressDialog?.show(
                            getString(R.string.loading),
                            LoadingDialog.ProgressTextColor.Black
                        )
                        if (isChecked) {
                            accountPushSettings.turnOnBirthday()
                        } else {
                            accountPushSettings.turnOffBirthday()
                        }
                        // The full name selects the package-level class, which takes three
                        // arguments, not the two-argument nested class of the same name.
                        VkAccountApi.setPushSettings(accountPushSettings.settings, callback = app.settings.PushSettingsSaveCallback(isChecked, this@SettingsFragment, accountPushSettings))
                    }
                })
            })

            // System notification settings on Oreo and later, sound and vibration summaries before
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later, one row opens the system notification settings for the
                // app instead of the effect summaries.
                systemItems.add(IconTextView2(ctx).also { icon ->
                    icon.bind(R.drawable.outline_notifications_active_24, getString(R.string.settings_notifications_title),
                        withArrow = true, listener = WeakReference(appNotificationSettingsClickListener))
                })
            } else {
                // Messages effects
                val isVibrateMsg = PrefsHelper.getScopedBoolean(ctx.applicationContext, "msg_vibrate", false)
                val isDisplayMsg = PrefsHelper.getScopedBoolean(ctx.applicationContext, "msg_banners", false)

                val isMessagesSoundEnabled = accountPushSettings.isEnableMessagesSound()
                // Summary text: sound and vibration joined when both are on, otherwise whichever
                // one is on, otherwise the disabled label. Sound on with vibration off shows the
                // sounds label alone.
                val enableMessagesInfo = if (isMessagesSoundEnabled && isVibrateMsg) {
                    "${getString(R.string.settings_notifications_sounds)} ${getString(R.string.and_text)} ${getString(R.string.settings_notifications_vibrate)}"
                } else {
                    if (isMessagesSoundEnabled) {
                        getString(R.string.settings_notifications_sounds)
                    } else {
                        if (isVibrateMsg) {
                            getString(R.string.settings_notifications_vibrate)
                        } else {
                            getString(R.string.settings_disabled)
                        }
                    }
                }
                // The messages summary row uses messagesNotificationSettingsClickListener as its click handler.
                systemItems.add(TextSubtextItemView(ctx).also { item ->
                    item.bind(getString(R.string.title_messages), enableMessagesInfo, true, WeakReference(messagesNotificationSettingsClickListener))
                })
                // Divider between the messages and chats summaries.
                systemItems.add(SettingsDividerView(ctx))
                ArrayList<View>()

                // Multi-Chat effects
                val isVibrateChat = PrefsHelper.getScopedBoolean(ctx.applicationContext, "chat_vibrate", false)
                val isDisplayChat = PrefsHelper.getScopedBoolean(ctx.applicationContext, "chat_banners", false)

                val isChatSoundEnabled = accountPushSettings.isEnableChatSound()
                // Same summary rule for chats, built from "chat_vibrate" and the chat sound
                // setting.
                val enableChatsInfo = if (isChatSoundEnabled && isVibrateChat) {
                    "${getString(R.string.settings_notifications_sounds)} ${getString(R.string.and)} ${getString(R.string.settings_notifications_vibrate)}"
                } else {
                    if (isChatSoundEnabled) {
                        getString(R.string.settings_notifications_sounds)
                    } else {
                        if (isVibrateChat) {
                            getString(R.string.settings_notifications_vibrate)
                        } else {
                            getString(R.string.settings_disabled)
                        }
                    }
                }
                // The chats summary opens the "notifications_multichat" page through
                // dialogsClickListener.
                systemItems.add(TextSubtextItemView(ctx).also { item ->
                    item.bind(getString(R.string.settings_dialogs), enableChatsInfo, true, WeakReference(dialogsClickListener))
                })
            }
        }

        // The list is cleared again right before the cards are added, after all views exist.
        adapter?.items?.clear()
        adapter?.items?.add(MixedItemAdapter.CardItem(dndItems))
        adapter?.items?.add(MixedItemAdapter.CardItem(messageItems))
        adapter?.items?.add(MixedItemAdapter.CardItem(activityItems))
        adapter?.items?.add(MixedItemAdapter.CardItem(systemItems))

        // The adapter is reattached before the full refresh.
        recyclerView.adapter = adapter
        recyclerView.adapter?.notifyDataSetChanged()
    }


    private lateinit var messagesNotificationsClickListener: View.OnClickListener
    private lateinit var appNotificationsClickListener: View.OnClickListener
    private lateinit var offlineHelpClickListener: View.OnClickListener
    private lateinit var otherAppsClickListener: View.OnClickListener

    /**
     * Offline page: three switch cards with comments always, and three more pairs only while
     * be-offline is on. Off gives six list items; on gives twelve.
     */
    private fun populateNotificationSettings() {
        var disableOfflineSwitcher = ArrayList<View>()
        var onlineStatusSwitcher = ArrayList<View>()
        var markAsReadSwitcher = ArrayList<View>()
        var dndMarkAsReadSwitcher = ArrayList<View>()
        var blockOnlineSwitcher = ArrayList<View>()
        var alertPopupSwitcher = ArrayList<View>()

        adapter?.items?.clear()

        val context = context
        if (context != null) {
            // This value also decides below whether the extra switches are built.
            val disableOffline = context.isOffline()
            // BeOfflineToggleListener and ConstantOnlineToggleListener also receive the fragment.
            val disableOfflineView = SwitcherView(context).also {
                it.bindText(disableOffline, getString(R.string.settings_offline_opportunity), BeOfflineToggleListener(context, this))
            }
            disableOfflineSwitcher.add(disableOfflineView)
            // Read through the isOnlineStatusEnabled extension with the fragment's context.
            val onlineStatusEnabled = isOnlineStatusEnabled(context)
            val onlineStatusSwitcherView = SwitcherView(context).also {
                it.bindText(onlineStatusEnabled, getString(R.string.settings_const_online), ConstantOnlineToggleListener(context, this))
            }
            onlineStatusSwitcher.add(onlineStatusSwitcherView)
            val dontMarkAsRead = context.applicationContext.isDontMarkAsReadEnabled()
            val dontMarkAsReadView = SwitcherView(context).also {
                it.bindText(dontMarkAsRead, getString(R.string.settings_dont_mark_as_read), object : SwitcherView.OnCheckedListener {
                    override fun onCheckedChanged(checked: Boolean) {
                        UnreadCounters.setDontMarkAsRead(if (checked) 1 else 0)
                        this@SettingsFragment.context?.let {
                            PrefsHelper.putScopedBoolean(it.applicationContext, "dont_mark_as_read", checked)
                        }
                    }
                })
            }
            markAsReadSwitcher.add(dontMarkAsReadView)
            // Each card is followed by its explanatory comment.
            adapter?.items?.add(MixedItemAdapter.CardItem(disableOfflineSwitcher))
            adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_offline_opportunity_detail)))

            adapter?.items?.add(MixedItemAdapter.CardItem(onlineStatusSwitcher))
            adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_constant_online_detail)))
            adapter?.items?.add(MixedItemAdapter.CardItem(markAsReadSwitcher))
            adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_mark_as_read_detail)))
            // The three extra pairs exist only while be-offline is on.
            if (disableOffline) {
                // The switch shows the negation of "disableIncognitoPopup": a stored false means
                // the popup is shown and the switch is on.
                val disableIncognitoPopupMode = !PrefsHelper.getScopedBoolean(context, "disableIncognitoPopup", false)
                val disableIncognitoPopupModeView = SwitcherView(context).also {
                    it.bindText(disableIncognitoPopupMode, getString(R.string.settings_offline_show_popup), IncognitoPopupToggleListener(context))
                }
                alertPopupSwitcher.add(disableIncognitoPopupModeView)
                // This flag is shown as stored, unlike the two around it.
                val disableOnlineAndPopup = PrefsHelper.getScopedBoolean(context, "disableOnlineAndPopup", false)
                val disableOnlineAndPopupView = SwitcherView(context).also {
                    it.bindText(disableOnlineAndPopup, getString(R.string.settings_block_online), OnlineAndPopupToggleListener(context))
                }
                blockOnlineSwitcher.add(disableOnlineAndPopupView)
                // Negated like the popup flag: a stored false shows the switch on.
                val disableIncognitoToast = !PrefsHelper.getScopedBoolean(context, "disableIncognitoToast", false)
                val disableIncognitoToastView = SwitcherView(context).also {
                    it.bindText(disableIncognitoToast, getString(R.string.settings_popup_show_warning), ForceToastListener(context))
                }
                dndMarkAsReadSwitcher.add(disableIncognitoToastView)

                adapter?.items?.add(MixedItemAdapter.CardItem(alertPopupSwitcher))
                adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_offline_show_popup_detail)))
                adapter?.items?.add(MixedItemAdapter.CardItem(blockOnlineSwitcher))
                adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_block_online_detail)))
                adapter?.items?.add(MixedItemAdapter.CardItem(dndMarkAsReadSwitcher))
                adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_popup_show_warning_detail)))
            }
        }

        // Without a context the list stays empty, since every card is added inside the block
        // above.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * PIN page: the PIN switch always; while PIN entry is on, also the fingerprint switch (only if
     * biometrics are available), change PIN, and the auto-lock time.
     */
    private fun populateSecuritySettings() {
        val blockSection = ArrayList<View>()

        adapter?.items?.clear()

        val context = context
        if (context != null) {
            // PIN entry defaults to off, which leaves only the switch.
            val pinEnabled = PrefsHelper.getScopedBoolean(context, "pin_entrance_enable", false)
            val pinSwitcher = SwitcherView(context).also {
                it.bindText(pinEnabled, getString(R.string.pin_entrance)) { value ->
                    onPinEntryToggled(context, value)
                }
            }
            blockSection.add(pinSwitcher)
            blockSection.add(SettingsDividerView(context))

            if (pinEnabled) {
                // The fingerprint switch is offered only where BiometricHelper reports biometrics
                // available.
                if (BiometricHelper.isAvailable(context)) {
                    val fingerEnabled = PrefsHelper.getScopedBoolean(context, "fingerprint_entrance_enable", false)
                    val fpSwitcher = SwitcherView(context).also {
                        it.bindText(fingerEnabled, getString(R.string.fingerprint_entrance)) { value ->
                            onFingerprintToggled(context, value)
                        }
                    }
                    blockSection.add(fpSwitcher)
                    blockSection.add(SettingsDividerView(context))
                }

                // Change PIN starts PinLockManager's unlock flow.
                val txtChangePin = TextActionView(context).also {
                    it.bind(getString(R.string.change_pin), WeakReference(changePinClickListener))
                }
                blockSection.add(txtChangePin)
                blockSection.add(SettingsDividerView(context))

                // The stored block_time indexes autolock_times_array, so it must be below the
                // array size.
                val blockTimes = resources.getStringArray(R.array.autolock_times_array)
                val blockTimeIndex = PrefsHelper.getScopedInt(context, "block_time", 0)
                val autolockTimer = SettingsTextUnderTextView(context).also {
                    it.bind(getString(R.string.autolock_text), blockTimes[blockTimeIndex], WeakReference(autolockClickListener))
                }
                blockSection.add(autolockTimer)
            }
        }

        adapter?.items?.add(MixedItemAdapter.CardItem(blockSection))

        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Security page: password, delete account and change phone rows in one card, and a PIN row in
     * a second card that opens the PIN page.
     */
    private fun populateAccountSettings() {
        val manageCards = ArrayList<View>()
        val trustedSection = ArrayList<View>()

        adapter?.items?.clear()

        val context = context
        if (context != null) {
            val changePassword = TextActionView(context).also {
                it.bind(getString(R.string.settings_change_password), WeakReference(changePasswordClickListener))
            }
            manageCards.add(changePassword)
            manageCards.add(SettingsDividerView(context))

            val deleteAccount = TextActionView(context).also {
                it.bind(getString(R.string.multiaccount_delete), WeakReference(deleteAccountClickListener))
            }
            manageCards.add(deleteAccount)
            manageCards.add(SettingsDividerView(context))

            val changePhone = TextActionView(context).also {
                it.bind(getString(R.string.change_phone_number), WeakReference(changePhoneClickListener))
            }
            manageCards.add(changePhone)

            // The label is the literal "PIN", not a string resource.
            val pinItem = TextActionView(context).also {
                it.bind("PIN", WeakReference(pinClickListener))
            }
            trustedSection.add(pinItem)
        }

        adapter?.items?.add(MixedItemAdapter.CardItem(manageCards))
        adapter?.items?.add(MixedItemAdapter.CardItem(trustedSection))

        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Turning the switch on hands control to PinLockManager with PinEntranceListener and writes no
     * preference here. Turning it off clears the PIN and fingerprint flags together, since the
     * fingerprint switch is only offered while PIN entry is on, then redraws.
     */
    private fun onPinEntryToggled(context: Context, enabled: Boolean) {
        if (enabled) {
            // Without an activity the change is dropped and nothing is stored.
            val activity = activity ?: return
            PinLockManager.listener = PinEntranceListener(context, this)
            PinLockManager.startPinDisable(activity)
        } else {
            PrefsHelper.putScopedBoolean(context, "fingerprint_entrance_enable", false)
            PrefsHelper.putScopedBoolean(context, "pin_entrance_enable", false)
            showSection()
        }
    }

    /**
     * Stored as is; the switch appears only while PIN entry is on.
     */
    private fun onFingerprintToggled(context: Context, enabled: Boolean) {
        PrefsHelper.putScopedBoolean(context, "fingerprint_entrance_enable", enabled)
    }


    private lateinit var permissionRequest: PermissionRequester



    private lateinit var iconColorClickListener: View.OnClickListener
    private lateinit var blockTimeClickListener: View.OnClickListener


    /**
     * Theme page. The cards come in this order: theme, wallpaper, text size, bubble alpha, a
     * preview header with two messages and a post, the two color pickers, text color, and three
     * switches.
     */
    private fun populateThemeItems() {
        val ctx = context ?: return
        // The four color fields are loaded first, so the pickers show the stored colors and their
        // listeners start from them.
        lightColor = ctx.getSelectedColor()
        primaryColor = ctx.getToolbarColor()
        darkColor = ctx.getSelectedColorMain()
        secondaryColor = ctx.getToolbarColorMain()

        adapter?.items?.clear()

        val colorsItems = ArrayList<View>()
        val toolbarColorsItems = ArrayList<View>()

        val wallpaperItems = ArrayList<View>()
        val textActionView = TextActionView(ctx)
        textActionView.bind(ctx.resources.getString(R.string.settings_messages_wallpaper), WeakReference(wallpaperClickListener))
        wallpaperItems.add(textActionView)

        // The message color picker reports through mainColorListener.
        val colorPickerView = ColorPickerView(ctx)
        colorPickerView.bindColors(
                lightColor,
                darkColor,
                getString(R.string.settings_add_colors),
                getString(R.string.settings_main_colors),
                ColorPalette.getPalette(colorPickerView.context),
                WeakReference(mainColorListener)
        )
        colorsItems.add(colorPickerView)

        // The toolbar color picker reports through toolbarColorPickerListener.
        val colorPickerToolbarView = ColorPickerView(ctx)
        colorPickerToolbarView.bindColors(
                primaryColor,
                secondaryColor,
                getString(R.string.settings_add_colors_toolbar),
                getString(R.string.settings_main_colors_toolbar),
                ColorPalette.getPalette(colorPickerView.context),
                WeakReference(toolbarColorPickerListener)
        )
        toolbarColorsItems.add(colorPickerToolbarView)

        // The stored theme, "day" by default, checks one of the three rows; any other value checks
        // none.
        val selectedTheme = PrefsHelper.getScopedString(ctx, "theme", "day")
        val dayThemeItems = ArrayList<View>()
        val checkDayPickerView = CheckItemView(ctx)
        checkDayPickerView.bind(
                ctx.resources.getString(R.string.settings_theme_day),
                selectedTheme == "day",
                WeakReference(dayThemeListener)
        )
        dayThemeItems.add(checkDayPickerView)

        // Dark theme
        dayThemeItems.add(SettingsDividerView(ctx))

        val checkDarkPickerView = CheckItemView(ctx)
        checkDarkPickerView.bind(
                ctx.resources.getString(R.string.settings_theme_night),
                selectedTheme == "night",
                WeakReference(nightThemeListener)
        )
        dayThemeItems.add(checkDarkPickerView)

        // AMOLED theme
        dayThemeItems.add(SettingsDividerView(ctx))

        val checkAmoledPickerView = CheckItemView(ctx)
        checkAmoledPickerView.bind(
                ctx.resources.getString(R.string.settings_theme_night_amoled),
                selectedTheme == "amoled",
                WeakReference(amoledThemeListener)
        )
        dayThemeItems.add(checkAmoledPickerView)

        val messageTextColorItems = ArrayList<View>()

        // Same light and dark text color control as on the messages page.
        val textView = SwitchBetweenView(ctx)
        textView.bind(
                getString(R.string.settings_msg_out_text_color),
                isDarkTextColor(ctx),
                getString(R.string.settings_text_color_light),
                getString(R.string.settings_text_color_dark),
                WeakReference(lightTextColorListener),
                WeakReference(darkTextColorListener)
        )
        messageTextColorItems.add(textView)

        val coloredLinksItems = ArrayList<View>()
        val coloredLinksEnabled = ctx.isColoredLinksEnabled()

        val switcherView = SwitcherView(ctx)
        // ColoredLinksListener, TranslucentListener and NavigationBarListener receive the context
        // and this fragment.
        switcherView.bindText(coloredLinksEnabled, ctx.resources.getString(R.string.settings_colored_links), ColoredLinksListener(ctx, this))

        coloredLinksItems.add(switcherView)

        val isTranslucent = ctx.isTranslucentEnabled()

        val switcherTranslucentView = SwitcherView(ctx)
        switcherTranslucentView.bindText(
                isTranslucent,
                ctx.resources.getString(R.string.settings_translucent_status),
                TranslucentListener(ctx, this)
        )

        // Read through the application context extension.
        val isNavigationColored = ctx.applicationContext.isNavigationBarColored()

        val switcherNavigationView = SwitcherView(ctx)
        switcherNavigationView.bindText(
                isNavigationColored,
                ctx.resources.getString(R.string.settings_navigation_bar_colored),
                NavigationBarListener(ctx, this)
        )

        currentUser = APIManager.getCurrentUser()

        // Preview post: the owner, author and recipient are all the current user id, dated now.
        val post = Post().apply {
            owner_id = APIManager.getUserId()
            from_id = owner_id
            to_id = from_id
            owner = currentUser
            from = currentUser
            // Dates are in Unix seconds, hence the division of milliseconds by 1000.
            date = System.currentTimeMillis() / 1000
            text = getString(R.string.settings_theme_post_text)
        }
        // The incoming and outgoing preview messages differ only in isOut and text.
        val messageIn = Message().apply {
            this.isOut = false
            text = getString(R.string.settings_theme_message_in_text)
            date = System.currentTimeMillis() / 1000
            from = currentUser
            important = true
        }
        val messageOut = Message().apply {
            this.isOut = true
            text = getString(R.string.settings_theme_message_out_text)
            date = System.currentTimeMillis() / 1000
            from = currentUser
            important = true
        }

        val textSizeItems = ArrayList<View>()
        val textSizeView = TextSizeSeekBarView(ctx)
        // Range 10 to 20, step 1, default 14, reported to textSizeListener.
        textSizeView.bind(10, 20, 1, PrefsHelper.getScopedInt(ctx.applicationContext, "text_size", 14), R.string.settings_text_size, WeakReference(textSizeListener))
        textSizeItems.add(textSizeView)

        val bubbleAlphaItems = ArrayList<View>()
        val bubbleAlphaView = TextSizeSeekBarView(ctx)
        // Range 60 to 100, step 5, default 100, reported to bubbleAlphaListener.
        bubbleAlphaView.bind(60, 100, 5, PrefsHelper.getScopedInt(ctx.applicationContext, "bubble_alpha", 100), R.string.settings_bubble_alpha, WeakReference(bubbleAlphaListener))
        bubbleAlphaItems.add(bubbleAlphaView)

        // Theme
        adapter?.items?.add(MixedItemAdapter.CardItem(dayThemeItems))

        // Wallpaper
        adapter?.items?.add(MixedItemAdapter.CardItem(wallpaperItems))

        // Text size
        adapter?.items?.add(MixedItemAdapter.CardItem(textSizeItems))

        // Bubble transparency
        adapter?.items?.add(MixedItemAdapter.CardItem(bubbleAlphaItems))


        // Preview
        adapter?.items?.add(MixedItemAdapter.HeaderItem(getString(R.string.settings_preview)))
        // Message and Post objects go into the same mixed item list as the cards.
        adapter?.items?.add(messageIn)
        adapter?.items?.add(messageOut)
        adapter?.items?.add(post)

        // Additional
        adapter?.items?.add(MixedItemAdapter.CardItem(colorsItems))
        // The toolbar picker card follows the message color picker.
        adapter?.items?.add(MixedItemAdapter.CardItem(toolbarColorsItems))
        adapter?.items?.add(MixedItemAdapter.CardItem(messageTextColorItems))
        adapter?.items?.add(MixedItemAdapter.CardItem(coloredLinksItems))
        adapter?.items?.add(MixedItemAdapter.CardItem(ArrayList<View>().apply {
            add(switcherTranslucentView)
        }))
        adapter?.items?.add(MixedItemAdapter.CardItem(ArrayList<View>().apply {
            add(switcherNavigationView)
        }))

        // adapter is the object showSection attached to the RecyclerView, so notifying it directly
        // refreshes the list.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Wallpaper page: the switch, driven by wallpaperSwitchListener, and, once a wallpaper is set,
     * the change row and the blur bar.
     */
    private fun populateWallpaperItems() {
        val wallpaperItems = ArrayList<View>()
        adapter?.items?.clear()

        context?.let { ctx ->
            val wallpaper: CharSequence? = PrefsHelper.getScopedString(ctx, "wallpaper", "")
            val hasWallpaper = !wallpaper.isNullOrEmpty()

            val switcherView = SwitcherView(ctx)
            // The field keeps the requester reachable while the row holds it only weakly.
            switcherView.bindTextWeak(
                    hasWallpaper,
                    ctx.resources.getString(R.string.settings_messages_wallpaper),
                    WeakReference(wallpaperSwitchListener)
            )
            wallpaperItems.add(switcherView)

            // Change and blur options are only shown once a wallpaper is set
            if (hasWallpaper) {
                // Divider before the change row, shown only with a wallpaper set.
                wallpaperItems.add(SettingsDividerView(ctx))

                val changeWallpaperView = TextActionView(ctx)
                changeWallpaperView.bind(
                        ctx.resources.getString(R.string.settings_messages_wallpaper_change),
                        WeakReference(wallpaperChangeClickListener)
                )
                wallpaperItems.add(changeWallpaperView)

                wallpaperItems.add(SettingsDividerView(ctx))

                val blurView = BlurredSeekBarView(ctx)
                // Blur from 0 to 20, default 0; a Glide request manager bound to this fragment is
                // passed to the view.
                blurView.bind(
                        0,
                        20,
                        PrefsHelper.getScopedInt(ctx.applicationContext, "wallpaper_blur", 0),
                        getString(R.string.settings_blur_step),
                        Glide.with(this),
                        WeakReference(blurListener)
                )
                wallpaperItems.add(blurView)
            }
        }

        adapter?.items?.add(MixedItemAdapter.CardItem(wallpaperItems))

        // Notifies whatever adapter the RecyclerView currently holds. recyclerView must be
        // initialized first, or the lateinit read throws.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    private fun openThemeSettings(v: View) {
        context?.let { it.openSettingsPage("theme") }
    }

    private fun openSecurityPinSettings(v: View) {
        context?.let { it.openSettingsPage("security_pin") }
    }

    private fun openSecuritySettings(v: View) {
        context?.let { it.openSettingsPage("security") }
    }

    private fun openIconChooser(v: View) {
        context?.let { it.openSettingsPage("icon_choose") }
    }

    private fun openAboutSettings(v: View) {
        context?.let { it.openSettingsPage("about") }
    }

    private fun showChangelog(v: View) {
        DialogHelper.showChangelogDialog(context)
    }

    private fun openPrivacySettings(view: View) {
        startActivity(Intent(context, PrivacySettingsActivity::class.java))
    }

    /**
     * Privacy policy and terms both open PrivacyPolicyActivity; "link_type" is 0 here and 1 for
     * terms, and "from_login" is false for both.
     */
    private fun openPrivacyPolicy(view: View) {
        startActivity(Intent(context, PrivacyPolicyActivity::class.java).apply {
            putExtra("link_type", 0)
            putExtra("from_login", false)
        })
    }

    /**
     * Same activity as the privacy policy, with "link_type" 1.
     */
    private fun openTermsOfService(view: View) {
        startActivity(Intent(context, PrivacyPolicyActivity::class.java).apply {
            putExtra("link_type", 1)
            putExtra("from_login", false)
        })
    }

    /**
     * Change PIN starts PinLockManager's unlock flow from the host activity.
     */
    private fun onChangePinClick(view: View) {
        activity?.let { PinLockManager.startPinUnlock(it) }
    }

    /**
     * Icon row tap: nothing happens when the tapped index is already stored. Otherwise the index
     * is stored, the launcher components are switched and the page is redrawn. Tapping row 1 while
     * 1 is stored does nothing.
     */
    private fun onAppIconColorClick(view: View) {
        context?.let { ctx ->
            val colorIndex = view.tag as Int
            // Unscoped read and write, the same as populateIconColors.
            if (colorIndex != PrefsHelper.getInt(ctx, "app_icon_color_index", 0)) {
                PrefsHelper.putInt(ctx, "app_icon_color_index", colorIndex)
                // Enables the chosen launcher component and disables the rest.
                applyIconColor(colorIndex)
                showSection()
            }
        }
    }

    /**
     * Stores the tapped row's index as "block_time".
     */
    private fun onBlockTimeClick(view: View) {
        context?.let { ctx ->
            val blockTime = view.tag as Int
            PrefsHelper.putScopedInt(ctx, "block_time", blockTime)
            // PinLockManager receives the same index, not a duration.
            PinLockManager.setTimeout(blockTime)
            showSection()
        }
    }

    /**
     * Language row tap: when the index changes, it is stored, the page is redrawn and a restart
     * notice is shown.
     */
    private fun onLanguageClick(view: View) {
        context?.let { ctx ->
            val languageIndex = view.tag as Int
            // Tapping the current language does nothing.
            if (languageIndex != LanguageManager.getSelectedIndex()) {
                LanguageManager.setSelectedIndex(languageIndex)
                showSection()
                // The dialog's only button dismisses it through onRestartDialogClick.
                DialogHelper.showConfirmDialog(
                        ctx,
                        getString(R.string.messages_restart_required_title),
                        getString(R.string.messages_restart_required_body),
                        getString(R.string.ok)
                ) { dialog, which -> onRestartDialogClick(dialog, which) }
            }
        }
    }

    private fun onRestartDialogClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun onAmoledThemeClick(v: View) {
        context?.let { ctx ->
            if (PrefsHelper.getScopedString(ctx.applicationContext, "theme", "day") == "amoled") return
            // Reached only when "amoled" is not already stored, so tapping the current theme
            // restarts nothing.
            PrefsHelper.putScopedString(ctx.applicationContext, "theme", "amoled")
            activity?.let { it.finish(); startActivity(it.intent) }
        }
    }


    /**
     * Reapplies the app bar style and rebuilds the page each time the fragment resumes, so changes
     * made on a child page show on return; server-backed pages fetch again.
     */
    override fun onResume() {
        super.onResume()

        @Suppress("MoveVariableDeclarationIntoWhen")
        context?.let {
            // The style is applied to the views bound in onCreateView.
            NavigationUtils.applyAppBarStyle(it, appBarLayout, toolbar)
        }

        // Every resume triggers a full rebuild of the current page.
        showSection()
    }

    /**
     * Saves the page key that onCreate, onCreateView and onViewCreated read back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("page_name", currentSection)
    }

    /**
     * Registering in onStart and unregistering in onStop keeps the two calls balanced, so
     * onUpdatePurchases runs only while the fragment is started.
     */
    override fun onStart() {
        super.onStart()

        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()

        EventBus.getDefault().unregister(this)
    }

    /**
     * Sets up the action bar, resolves the page key with saved state taking priority over
     * arguments, creates the adapter and shows the first page.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        with(activity) {
            if (this is AppCompatActivity) {
                // Repeats the action bar setup done in onCreateView.
                setSupportActionBar(toolbar)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
            }
        }

        // The argument is read first, so saved state read below overrides it.
        arguments?.let {
            if (it.containsKey("page_name")) {
                currentSection = it.getString("page_name") ?: currentSection
            }
        }

        savedInstanceState?.let {
            if (it.containsKey("page_name")) {
                currentSection = it.getString("page_name") ?: currentSection
            }
        }

        // The adapter must exist before showSection, which attaches it to the RecyclerView.
        adapter = MixedItemAdapter(Glide.with(this))

        // The first build of the page; onResume rebuilds it again.
        showSection()
    }

    /**
     * onViewCreated has already created the adapter, so it is present here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Replaces the adapter's Glide request manager with a new one bound to this fragment.
        adapter?.let {
            it.glide = Glide.with(this)
        }
    }

    /**
     * Only the image picker result is handled: on RESULT_OK a missing URI shows an error, and
     * otherwise the image is saved as the wallpaper.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("MoveVariableDeclarationIntoWhen")
        when (requestCode) {
            // Matches the request code that openImagePicker passes.
            REQUEST_GET_BACKGROUND_IMAGE -> {
                // A cancelled pick returns another result code and changes nothing.
                if (resultCode == Activity.RESULT_OK) {
                    // App.context is used for the toast, while saveWallpaper reads the fragment's
                    // own context and returns when it is null.
                    App.context?.let { context ->
                        val uri = data?.data

                        // A successful result without a data URI is reported as an error.
                        if (uri == null) {
                            Toast.makeText(context, R.string.an_error_occurred, Toast.LENGTH_SHORT).show()
                        } else {
                            saveWallpaper(uri)
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores the page key from saved state; arguments are read later, in onCreateView and
     * onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // The same key that onSaveInstanceState writes.
        savedInstanceState?.let {
            if (it.containsKey("page_name")) {
                currentSection = it.getString("page_name") ?: currentSection
            }
        }
    }

    /**
     * EventBus calls this for each PurchasesUpdateEvent while the fragment is started.
     */
    @Subscribe
    fun onUpdatePurchases(event: PurchasesUpdateEvent) {
        // For type 1, and only when the feature flag allows, the rows already built are refreshed;
        // the item list itself is rebuilt on the next showSection.
        if (event.type == 1) {
            if (FeatureFlags.isPhotoHostProvidersSupported()) {
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Inflates the layout and binds the three views before anything calls showSection. It then
     * resolves the page key, sets up the action bar and the app bar style, and asks for the
     * storage permission if it is missing.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Views are bound inside apply on the inflated root, before it is returned.
        return inflater.inflate(R.layout.fragment_settings, container, false).apply {
            appBarLayout = findViewById(R.id.appbar)
            toolbar = findViewById(R.id.toolbar)
            recyclerView = findViewById(R.id.recyclerView)

            // Arguments are read first and saved state second, so the saved key wins after
            // recreation.
            arguments?.let {
                if (it.containsKey("page_name")) {
                    currentSection = it.getString("page_name") ?: currentSection
                }
            }

            savedInstanceState?.let {
                if (it.containsKey("page_name")) {
                    currentSection = it.getString("page_name") ?: currentSection
                }
            }

            // Makes the toolbar the activity's action bar with an up button when the host is an
            // AppCompatActivity.
            with(activity) {
                if (this is AppCompatActivity) {
                    setSupportActionBar(toolbar)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    supportActionBar?.setDisplayShowHomeEnabled(true)
                }
            }

            // Styles the app bar and toolbar as soon as they are bound.
            this@SettingsFragment.context?.let {
                NavigationUtils.applyAppBarStyle(it, appBarLayout, toolbar)
            }

            // The prompt is launched without result actions; the wallpaper controls use
            // permissionHelper for theirs.
            this@SettingsFragment.context?.let {
                if (!permissionRequester.isGranted(it)) {
                    permissionRequester.launch()
                }
            }
        }
    }
}
