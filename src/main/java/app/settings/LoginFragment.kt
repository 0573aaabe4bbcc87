/*
 * Lets the user sign in to VK through VK.login or VkAuthHelper.startAuth, and lists the accounts
 * saved in TokenStore as a horizontal row where each can be switched to or removed. onCreateView
 * inflates the layout, builds the privacy text and wires the buttons; onViewCreated, which runs
 * after it, fills AccountAdapter from stored tokens joined with Realm users and attaches it to the
 * RecyclerView. Row taps go back to the fragment through AccountActionListener. Selecting a row
 * saves its token and restarts LoginActivity, while exit or the delete menu runs deleteAccount,
 * which wipes stored records, preferences, in-memory caches and background work and then reloads
 * the list. Both login paths first check a terms-of-use flag and show the terms dialog when it is
 * unset.
 */
package app.settings

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.ConfigurationCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alsarex.kontakt.LoginActivity
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.PrivacyPolicyActivity
import com.alsarex.kontakt.database.AccountStorage
import com.alsarex.kontakt.database.ActiveWatchingStorage
import com.alsarex.kontakt.database.ConversationStorage
import com.alsarex.kontakt.database.DraftStorage
import com.alsarex.kontakt.database.HiddenPinnedMessageStorage
import com.alsarex.kontakt.database.ImportantMessageStorage
import com.alsarex.kontakt.database.MagazineStorage
import com.alsarex.kontakt.database.MessageStorage
import com.alsarex.kontakt.database.PaidWatchingStorage
import com.alsarex.kontakt.database.PendingMessageStorage
import com.alsarex.kontakt.database.PostDraftStorage
import com.alsarex.kontakt.database.RecentEmojiStorage
import com.alsarex.kontakt.database.RecentSearchStorage
import com.alsarex.kontakt.database.TemplateCategoriesStorage
import com.alsarex.kontakt.database.TemplateCategoryStorage
import com.alsarex.kontakt.database.UserStorage
import com.alsarex.kontakt.database.WatchingStorage
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.loadAccountUser
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.resolveDrawableAttr
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.receivers.ConstantOnlineReceiver
import com.alsarex.kontakt.services.LongPollService
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.google.firebase.iid.FirebaseInstanceId
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiConfig
import com.vk.api.sdk.VKDefaultValidationHandler
import com.vk.api.sdk.auth.VKScope

import dialogs.DialogHelper
import app.util.GlideHelper
import app.util.PrefsHelper
import app.data.CacheManager
import app.data.CityCache
import app.data.AccountCountersCache
import app.data.ColorSettings
import app.data.CountryCache
import app.data.FriendSectioner
import app.data.GroupSearch
import app.data.LanguageManager
import app.data.MessageShareManager
import app.data.NotificationHelper
import app.data.ConversationsCache
import app.data.PendingList
import app.data.ProfileCache
import app.data.RealmDatabaseManager
import app.data.TokenStore
import app.data.UnreadCounters
import app.res.MentionsParser
import app.vk.api.VkAccountApi
import progress.LoadingDialog
import api.APIManager
import api.VkAuthHelper
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Must be hosted by LoginActivity, because both login paths cast the host activity to that class
 * before starting auth.
 */
class LoginFragment : Fragment() {

    /**
     * Horizontal LinearLayoutManager created in onViewCreated and handed to accountsView there.
     */
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Found in onCreateView and null until then, so onViewCreated reaches it only through a safe
     * call.
     */
    private var accountsView: RecyclerView? = null
    /**
     * Holds the saved-account list; deleteAccount swaps in a freshly loaded user list after
     * removing a token.
     */
    private var accountsAdapter: AccountAdapter? = null
    /**
     * Assigned in onCreateView before anything reads it.
     */
    private lateinit var privacyPolicyTextView: TextView
    private lateinit var translationButton: AppCompatImageView

    /**
     * Shows a loading dialog, deletes stored data on the IO dispatcher, then on the main thread
     * clears preferences, in-memory caches, notifications, cached files, session fields and
     * background work. Finally it removes the token for userId, reloads the account row and
     * reconfigures the VK SDK.
     */
    private fun deleteAccount(userId: Int) {
        val dialog = LoadingDialog(context)
        dialog.show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)

        // Launched on Main so the steps after the IO block touch views and the fragment on the
        // main thread; withContext suspends the coroutine until the transaction call returns.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                // Removes everything stored for the current account
                RealmDatabaseManager.runTransaction(Realm.Transaction { realm ->
                    val myId = APIManager.userId
                    // Every query here filters on APIManager.userId, the current session id,
                    // rather than the userId argument; AccountStorage matches on its "id" field,
                    // while the other tables match on "myId".
                    realm.where(AccountStorage::class.java).equalTo("id", myId)
                            .findAll().deleteAllFromRealm()
                    realm.where(ActiveWatchingStorage::class.java).equalTo("myId", myId)
                            .findAll().deleteAllFromRealm()
                    realm.where(ConversationStorage::class.java).equalTo("myId", myId)
                            .findAll().deleteAllFromRealm()
                    realm.where(DraftStorage::class.java).equalTo("myId", myId)
                            .findAll().deleteAllFromRealm()
                    realm.where(HiddenPinnedMessageStorage::class.java).equalTo("myId", myId)
                            .findAll().deleteAllFromRealm()
                    realm.where(ImportantMessageStorage::class.java).equalTo("myId", myId)
                            .findAll().deleteAllFromRealm()
                    realm.where(MagazineStorage::class.java).equalTo("myId", myId)
                            .findAll().deleteAllFromRealm()
                    realm.where(MessageStorage::class.java).equalTo("myId", myId)
                            .findAll().deleteAllFromRealm()
                    realm.where(PaidWatchingStorage::class.java).equalTo("myId", myId)
                            .findAll().deleteAllFromRealm()
                    realm.where(PendingMessageStorage::class.java).equalTo("myId", myId)
                            .findAll().deleteAllFromRealm()
                    realm.where(PostDraftStorage::class.java).equalTo("myId", myId)
                            .findAll().deleteAllFromRealm()
                    realm.where(RecentEmojiStorage::class.java).equalTo("myId", myId)
                            .findAll().deleteAllFromRealm()
                    realm.where(RecentSearchStorage::class.java).equalTo("myId", myId)
                            .findAll().deleteAllFromRealm()
                    realm.where(TemplateCategoriesStorage::class.java).equalTo("myId", myId)
                            .findAll().deleteAllFromRealm()
                    realm.where(TemplateCategoryStorage::class.java).equalTo("myId", myId)
                            .findAll().deleteAllFromRealm()
                    realm.where(UserStorage::class.java).equalTo("myId", myId)
                            .findAll().deleteAllFromRealm()
                    realm.where(WatchingStorage::class.java).equalTo("myId", myId)
                            .findAll().deleteAllFromRealm()
                }, {
                    // Both callbacks only log, and neither stops the cleanup that follows.
                    Log.i("LoginFragment", "Success clearCache")
                }, {
                    Log.e("LoginFragment", "Error clearCache: " + it.message)
                })
            }

            // If the fragment is detached (context null), this whole preference cleanup is
            // skipped.
            context?.let { context ->
                PrefsHelper.removeScoped(context, "server_token")
                PrefsHelper.removeScoped(context, "paid_stickers_packs")
                PrefsHelper.removeScoped(context, "paid_templates_categories")
                PrefsHelper.removeScoped(context, "title_news")
                PrefsHelper.removeScoped(context, "title_magazines")
                PrefsHelper.removeScoped(context, "title_stories")
                PrefsHelper.removeScoped(context, "title_recommend")
                PrefsHelper.removeScoped(context, "title_photos")
                PrefsHelper.removeScoped(context, "title_friends")
                PrefsHelper.removeScoped(context, "title_groups")
                PrefsHelper.removeScoped(context, "title_newsfeeds")
                PrefsHelper.removeScoped(context, "stories_in_newsfeed")
                PrefsHelper.removeScoped(context, "dont_mark_as_read")
                PrefsHelper.removeScoped(context, "hide_typing")
                PrefsHelper.removeScoped(context, "fast_send")
                PrefsHelper.removeScoped(context, "be_offline")
                PrefsHelper.removeScoped(context, "disableIncognitoPopup")
                PrefsHelper.removeScoped(context, "disableOnlineAndPopup")
                PrefsHelper.removeScoped(context, "disableIncognitoToast")
                PrefsHelper.removeScoped(context, "msg_vibrate")
                PrefsHelper.removeScoped(context, "msg_sound")
                PrefsHelper.removeScoped(context, "msg_banners")
                PrefsHelper.removeScoped(context, "chat_vibrate")
                PrefsHelper.removeScoped(context, "chat_sound")
                PrefsHelper.removeScoped(context, "chat_banners")
                PrefsHelper.removeScoped(context, "generate_new_link")
                PrefsHelper.removeScoped(context, "theme")
                PrefsHelper.removeScoped(context, "wallpaper")
                PrefsHelper.removeScoped(context, "wallpaper_blur")
                PrefsHelper.removeScoped(context, "compressImages")
                PrefsHelper.removeScoped(context, "autoPlayGifs")
                PrefsHelper.removeScoped(context, "loadBlurredPhotos")
                PrefsHelper.removeScoped(context, "colored_links")
                PrefsHelper.removeScoped(context, "navigation_bar_colored")
                PrefsHelper.removeScoped(context, "translucent")
                PrefsHelper.removeScoped(context, "text_size")
                PrefsHelper.removeScoped(context, "selected_color")
                PrefsHelper.removeScoped(context, "selected_color_main")
                PrefsHelper.removeScoped(context, "selected_toolbar_color")
                PrefsHelper.removeScoped(context, "selected_toolbar_color_main")
                // These four colour keys go through removeScopedEntry with the userId argument,
                // whereas every other key here uses removeScoped without an id.
                PrefsHelper.removeScopedEntry(context, userId, "selectedColor")
                PrefsHelper.removeScopedEntry(context, userId, "selectedColorMain")
                PrefsHelper.removeScopedEntry(context, userId, "selectedToolbarColor")
                PrefsHelper.removeScopedEntry(context, userId, "selectedToolbarColorMain")
                PrefsHelper.removeScoped(context, "wallpaper")
                PrefsHelper.removeScoped(context, "push_settings")
                PrefsHelper.removeScoped(context, "secureEntrance")
                PrefsHelper.removeScoped(context, "no_ads")
            }

            // Empties process-wide caches and counters so data loaded for this account is not kept
            // in memory.
            MessageShareManager.clearPending()
            CityCache.cities.clear()
            AccountCountersCache.clear()
            CountryCache.countries.clear()
            CountryCache.priorityCountries.clear()
            ConversationsCache.clear()
            PendingList.clearPending()
            FriendSectioner.clear()
            NotificationHelper.clearCaches()
            UnreadCounters.resetAll()
            ColorSettings.resetDefaults()
            GroupSearch.clearGroups()
            ProfileCache.clear()
            (context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancelAll()

            // Cache file names include APIManager.userId, so these deletions must run before
            // userId is reset to 0 below.
            CacheManager.deleteCachedFile(this@LoginFragment.context, "watching_users_friends", APIManager.userId.toString())
            CacheManager.deleteCachedFile(this@LoginFragment.context, "watching_list_active", APIManager.userId.toString())

            // Resets the session fields; later steps still read APIManager, such as apiHost for
            // the SDK config.
            APIManager.userId = 0
            APIManager.serverToken = ""
            APIManager.settings = null

            APIManager.clearSession()

            context?.let { ctx ->
                ctx.applicationContext?.stopService(Intent(ctx.applicationContext, LongPollService::class.java))
                VkAccountApi.unregisterDevice()
                // deleteInstanceId blocks, so it runs on a plain background thread. The next
                // statement cancels the ConstantOnlineReceiver alarm by rebuilding its
                // PendingIntent with request code 0 and the same intent, adding FLAG_IMMUTABLE
                // only from API 23, where that flag exists.
                Thread { deleteFirebaseInstance() }.start()
                (ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.cancel(PendingIntent.getBroadcast(ctx, 0, Intent(ctx, ConstantOnlineReceiver::class.java), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_CANCEL_CURRENT))

                // Removes the token for the userId argument, then reloads the row from TokenStore
                // so the removed account disappears from the list.
                TokenStore.removeToken(context, userId)
                accountsAdapter?.users = loadAccountTokens()
                accountsAdapter?.notifyDataSetChanged()

                // Rebuilds the VK SDK config with ANDROID_ID supplied lazily as the device id and
                // the current language code, the same way onAccountSelected does.
                val androidId = Settings.Secure.getString(ctx.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
                val clientId = (resources.getInteger(R.integer.com_vk_sdk_AppId))

                VK.setConfig(VKApiConfig(ctx.applicationContext,
                        clientId,
                        VKDefaultValidationHandler(ctx.applicationContext),
                        lazy { androidId },
                        "5.92",
                        lang = LanguageManager.getLanguageCode(),
                        httpApiHost = APIManager.apiHost))

                // Dismissed last, after the account row has been refreshed.
                dialog.dismiss()
            }
        }
    }

    /**
     * Logs any exception instead of throwing. It runs on a bare Thread, where an uncaught
     * exception would end the process.
     */
    private fun deleteFirebaseInstance() {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId()
        } catch (e: Exception) {
            Log.e("LoginActivity", e.toString())
        }
    }

    /**
     * Builds one of the two policy links: isFirstLink true puts link_type 1 and false puts 0, and
     * both add from_login true before opening PrivacyPolicyActivity.
     */
    private fun createPrivacyLink(isFirstLink: Boolean): ClickableSpan {
        return object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@LoginFragment.context, PrivacyPolicyActivity::class.java)
                intent.putExtra("link_type", if (isFirstLink) 1 else 0)
                intent.putExtra("from_login", true)
                this@LoginFragment.startActivity(intent)
            }

            /**
             * Keeps the default span styling and forces the underline on.
             */
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }
    }

    /**
     * Joins stored tokens with users saved in Realm. Tokens with a null userId, and ids with no
     * saved user, are skipped. For example, three tokens where one lacks an id and one has no
     * Realm user give a list of one. With no context the list is empty.
     */
    private fun loadAccountTokens(): List<UserTokenInfo> {
        val entries = mutableListOf<UserTokenInfo>()
        val ctx = context ?: return entries
        val tokens = TokenStore.loadTokens(ctx)
        // use closes the Realm instance once all tokens are read.
        openDefaultRealm().use { realm ->
            tokens.forEach { token ->
                val uid = token.userId ?: return@forEach
                val user = realm.loadAccountUser(uid)
                if (user != null) {
                    entries += UserTokenInfo(user, token)
                }
            }
        }
        return entries
    }

    /**
     * useVkSdk true starts VK.login and false starts VkAuthHelper.startAuth, both with the same
     * scopes. The terms dialog appears first while the stored flag is 0.
     */
    private fun startLogin(useVkSdk: Boolean) {
        val context = this.context ?: return
        // A missing key reads as 0, meaning the terms have not been accepted yet.
        if (PrefsHelper.getInt(context, "terms_of_use_accepted_value", 0) == 0) {
            DialogHelper.showTermsOfUseDialog(context, DialogInterface.OnClickListener { dialogInterface, _ ->
                val activity = this.activity ?: return@OnClickListener
                PrefsHelper.putInt(context, "terms_of_use_accepted_value", 1)
                dialogInterface.dismiss()
                // MentionsParser is initialized only on this accept path; when the terms were
                // already accepted, login starts directly without it.
                MentionsParser.initialize(context)
                if (useVkSdk) {
                    VK.login(activity as LoginActivity, vkScopes)
                } else {
                    VkAuthHelper.startAuth(activity as LoginActivity, vkScopes)
                }
            }, DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() })
        } else if (useVkSdk) {
            // The activity is not null-checked here, so this path needs the fragment attached to
            // LoginActivity.
            VK.login(activity as LoginActivity, vkScopes)
        } else {
            VkAuthHelper.startAuth(activity as LoginActivity, vkScopes)
        }
    }

    /**
     * Handler for the first sign-in button, which uses the SDK login path.
     */
    private fun onSignInClick(view: View) {
        startLogin(true)
    }

    /**
     * Handler for the second sign-in button, which uses VkAuthHelper.
     */
    private fun onSignInWebviewClick(view: View) {
        startLogin(false)
    }

    /**
     * The translation button opens the language picker.
     */
    private fun onTranslationClick(view: View) {
        showRestartDialog()
    }

    /**
     * Builds "first\nsecond and third" and makes the second and third parts clickable, so the
     * first link span covers secondText, not firstText. Returns an empty string when detached.
     */
    private fun buildPrivacyPolicyText(): SpannableString {
        val context = this.context ?: return SpannableString("")
        val firstText = context.getString(R.string.privacy_policy_text_first)
        val secondText = context.getString(R.string.privacy_policy_text_second)
        val thirdText = context.getString(R.string.privacy_policy_text_third)
        val andText = context.getString(R.string.and_text)
        val text = "$firstText\n$secondText $andText $thirdText"
        val spannableString = SpannableString(text)

        val firstLink = createPrivacyLink(true)
        // Example: with firstText of 10 chars, secondText of 5, andText of 3 and thirdText of 7,
        // the text is 10+1+5+1+3+1+7 = 28 chars. The first span covers 11..16, skipping the
        // newline at index 10.
        val firstSecond = firstText.length + 1
        val firstEnd = firstSecond + secondText.length
        spannableString.setSpan(firstLink, firstSecond, firstEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val secondLink = createPrivacyLink(false)
        // Continuing the example, 28 − 7 = 21, so the second span covers 21..28, exactly the
        // trailing thirdText.
        val secondStart = text.length - thirdText.length
        val secondEnd = text.length
        spannableString.setSpan(secondLink, secondStart, secondEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        return spannableString
    }

    private fun showRestartDialog() {
        // Two steps: the index picked in the language dialog is captured as which.
        // LanguageManager.setLanguageIndex runs only when OK is pressed in the restart-required
        // dialog. This method itself does not restart anything.
        DialogHelper.showLanguageDialog(this.context,
                DialogInterface.OnClickListener { dialog, which ->
                    DialogHelper.showConfirmDialog(this.context,
                            this.context?.getString(R.string.messages_restart_required_title),
                            this.context?.getString(R.string.messages_restart_required_body),
                            this.context?.getString(R.string.ok) ?: "OK",
                            DialogInterface.OnClickListener { dialogInterface, _ ->
                                LanguageManager.setLanguageIndex(which)
                                dialogInterface.dismiss()
                            })
                })
    }

    /**
     * On the first launch, offers the language picker when the device locale is not supported.
     */
    override fun onStart() {
        super.onStart()

        val context = this.context
        // A missing key counts as a first launch. The flag is cleared before the dialog is shown,
        // so the check passes at most once.
        if (context != null && PrefsHelper.getScopedBoolean(context, "first_launch", true)) {
            PrefsHelper.putScopedBoolean(context, "first_launch", false)
            // Only the first locale in the configuration list is checked.
            val locale = ConfigurationCompat.getLocales(context.applicationContext.resources.configuration)[0]
            if (!LanguageManager.isSupportedLocale(locale)) {
                this.showRestartDialog()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ctx = this@LoginFragment.context
        layoutManager = LinearLayoutManager(ctx, RecyclerView.HORIZONTAL, false)
        // Glide is bound to this fragment's lifecycle; the adapter passes it to each view holder
        // it creates.
        accountsAdapter = AccountAdapter(Glide.with(this@LoginFragment)).apply {
            users = loadAccountTokens()
            listener = object : AccountAdapter.AccountActionListener {
                override fun onExitRequested(view: View, user: User, accessToken: TokenStore.AuthToken) {
                    // Asks for confirmation before deleting the account; only the positive button
                    // runs deleteAccount.
                    DialogHelper.showTwoButtonDialog(this@LoginFragment.context,
                            getString(R.string.multiaccount_exit_question),
                            yesLabel = getString(R.string.yes),
                            noLabel = getString(R.string.no),
                            positiveListener = DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                                // Tokens without a userId are ignored, so nothing is deleted for
                                // them.
                                accessToken.userId?.let { uid -> this@LoginFragment.deleteAccount(uid) }
                            },
                            negativeListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                }

                override fun onMenuRequested(view: View, user: User, accessToken: TokenStore.AuthToken) {
                    val menu = PopupMenu(view.context, view)
                    // The item is added with id 3, and the click listener compares against that
                    // same id. It returns true for any item, so every click counts as handled.
                    menu.menu.add(Menu.NONE, 3, 2, getString(R.string.multiaccount_delete))
                    menu.setOnMenuItemClickListener { item ->
                        if (item.itemId == 3) {
                            accessToken.userId?.let { uid -> this@LoginFragment.deleteAccount(uid) }
                        }
                        true
                    }
                    menu.show()
                }

                override fun onAccountSelected(view: View, user: User, accessToken: TokenStore.AuthToken) {
                    // Writes the chosen token into the named preferences file before the SDK is
                    // reconfigured and LoginActivity restarts.
                    accessToken.saveToPrefs(view.context.getSharedPreferences("com.vkontakte.android_pref_name", Context.MODE_PRIVATE))
                    val androidId = Settings.Secure.getString(view.context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
                    val clientId = (view.context.resources.getInteger(R.integer.com_vk_sdk_AppId))

                    VK.setConfig(VKApiConfig(view.context.applicationContext,
                            clientId,
                            VKDefaultValidationHandler(view.context.applicationContext),
                            lazy { androidId },
                            "5.92",
                            lang = LanguageManager.getLanguageCode(),
                            httpApiHost = APIManager.apiHost))

                    // Colours go back to defaults so the restarted activity does not keep the
                    // previous account's colour settings.
                    ColorSettings.resetDefaults()
                    val intent = Intent(view.context.applicationContext, LoginActivity::class.java)
                    // CLEAR_TASK together with NEW_TASK removes the existing task, so Back does
                    // not return to this screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    this@LoginFragment.startActivity(intent)
                }
            }
            // The users list was replaced just above, so the whole adapter is refreshed.
            notifyDataSetChanged()
        }

        // Skipped when the accounts view was not found in the layout.
        accountsView?.run {
            layoutManager = this@LoginFragment.layoutManager
            overScrollMode = View.OVER_SCROLL_NEVER
            adapter = accountsAdapter
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Swaps the RequestManager used for holders created from now on; holders that already
        // exist keep the one they were constructed with.
        accountsAdapter?.glide = Glide.with(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_login, container, false)
        val smileTextView = view.findViewById<AppCompatTextView>(R.id.smileTextView)
        smileTextView?.isSelected = true

        privacyPolicyTextView = view.findViewById(R.id.privacyText)
        privacyPolicyTextView.text = buildPrivacyPolicyText()
        // Without LinkMovementMethod, the ClickableSpans in the privacy text would not receive
        // taps.
        privacyPolicyTextView.movementMethod = LinkMovementMethod.getInstance()

        accountsView = view.findViewById(R.id.accounts)
        translationButton = view.findViewById(R.id.translationButton)
        // Resolves the borderless ripple from the theme; left unchanged when there is no context.
        context?.let { ctx -> translationButton.background = ctx.resolveDrawableAttr(R.attr.selectableItemBackgroundBorderless) }

        view.findViewById<View>(R.id.sign_in_button).setOnClickListener { onSignInClick(it) }
        view.findViewById<View>(R.id.sign_in_webview_button).setOnClickListener { onSignInWebviewClick(it) }
        translationButton.setOnClickListener { onTranslationClick(it) }

        return view
    }

    /**
     * Pairs a saved Realm user with the token that signs in as that user; rows exist only for
     * pairs where both parts were found.
     */
    private class UserTokenInfo(val user: User, val token: TokenStore.AuthToken)

    /**
     * Shows one row per UserTokenInfo and forwards row taps to listener, which the fragment sets.
     */
    private class AccountAdapter(var glide: RequestManager) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Replaced as a whole list; whoever assigns it must call notifyDataSetChanged afterwards.
         */
        var users: List<UserTokenInfo> = emptyList()
        /**
         * If this is null, taps on rows do nothing.
         */
        var listener: AccountActionListener? = null

        interface AccountActionListener {
            fun onExitRequested(view: View, user: User, accessToken: TokenStore.AuthToken)
            fun onMenuRequested(view: View, user: User, accessToken: TokenStore.AuthToken)
            fun onAccountSelected(view: View, user: User, accessToken: TokenStore.AuthToken)
        }

        /**
         * Receives glide from the adapter at creation and uses it to load the avatar.
         */
        class AccountViewHolder(v: View, private val glide: RequestManager) : RecyclerView.ViewHolder(v) {
            private val photoView: AppCompatImageView = itemView.findViewById(R.id.photo)
            private val nameView: TextView = itemView.findViewById(R.id.name)
            private val removeButton: AppCompatImageView = itemView.findViewById(R.id.remove)

            private fun handleSelect(listener: AccountActionListener?, info: UserTokenInfo, view: View) {
                listener?.onAccountSelected(view, info.user, info.token)
            }

            private fun handleRemove(listener: AccountActionListener?, info: UserTokenInfo, view: View) {
                listener?.onExitRequested(view, info.user, info.token)
            }

            /**
             * Returns true to consume the long press, so the row's click listener does not also
             * fire.
             */
            private fun handleLongPress(listener: AccountActionListener?, info: UserTokenInfo, view: View): Boolean {
                listener?.onMenuRequested(view, info.user, info.token)
                return true
            }

            /**
             * Listeners are reassigned on every bind, so a recycled row always acts on the info it
             * currently shows. The first name is tinted with the selected colour.
             */
            fun bind(info: UserTokenInfo, listener: AccountActionListener?) {
                val userName = info.user.first_name
                val avatarUrl = info.user.largePhoto
                val ctx = itemView.context
                val selectedColor = ctx.getSelectedColor()
                nameView.text = userName
                nameView.setTextColor(selectedColor)
                GlideHelper.loadAvatar(ctx, glide, avatarUrl, photoView)
                itemView.setOnClickListener { handleSelect(listener, info, it) }
                removeButton.setOnClickListener { handleRemove(listener, info, it) }
                itemView.setOnLongClickListener { handleLongPress(listener, info, it) }
            }
        }

        /**
         * Every position returns the same type, so onCreateViewHolder ignores viewType.
         */
        override fun getItemViewType(item: Int): Int {
            return 20
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.account_login_item_view, parent, false)
            return AccountViewHolder(view, this.glide)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only ever creates AccountViewHolder.
            val userInfo = users[position]
            (holder as AccountViewHolder).bind(userInfo, this.listener)
        }

        override fun getItemCount(): Int {
            return users.size
        }
    }

    private companion object {

        /**
         * The permission list passed to both login paths, so adding or removing a scope affects
         * both.
         */
        private val vkScopes = listOf(VKScope.OFFLINE, VKScope.FRIENDS, VKScope.NOTIFICATIONS,
                VKScope.WALL, VKScope.PHOTOS, VKScope.EMAIL, VKScope.VIDEO, VKScope.AUDIO, VKScope.MESSAGES, VKScope.MARKET,
                VKScope.GROUPS, VKScope.DOCS, VKScope.NOTES, VKScope.PAGES, VKScope.STATUS, VKScope.STORIES)

    }

}
