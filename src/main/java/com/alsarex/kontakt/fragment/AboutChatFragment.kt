/*
 * Shows and edits the settings of one group chat. The fragment fetches the chat through ChatsApi
 * and lays it out as three sections of settings rows in a RecyclerView. Each row's click or toggle
 * goes to a listener field that calls a remote API. Successful edits to members, title, photo,
 * sound or notifications end in loadChat, which fetches the chat again; updateList then rebuilds
 * every row instead of patching views. The chat id and optional chat object come from the fragment
 * arguments in onViewCreated, and all listeners read chatId from there. Member and photo picking
 * go out through startActivityForResult and come back in onActivityResult.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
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
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.ChatAttachmentsActivity
import com.alsarex.kontakt.activity.SelectUserActivity
import com.alsarex.kontakt.adapter.SettingsAdapter
import dialogs.DialogHelper
import com.alsarex.kontakt.model.AccountPushSettings
import com.alsarex.kontakt.model.Chat
import com.alsarex.kontakt.model.User
import app.kontakt.extensions.PushSettingsUtil
import app.kontakt.extensions.startFragmentActivityWithLongs
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.network.common.ApiCallback
import com.alsarex.kontakt.network.common.UserSession
import com.alsarex.kontakt.network.requests.ChatsApi
import com.alsarex.kontakt.network.requests.PushSettingsApi
import com.alsarex.kontakt.ui.view.ChatInfoView
import com.alsarex.kontakt.ui.view.CheckBoxItemView
import com.alsarex.kontakt.ui.view.SettingsDividerView
import com.alsarex.kontakt.ui.view.SettingsIconSwitchSubTextItemView
import com.alsarex.kontakt.ui.view.SettingsIconTextItemView
import com.alsarex.kontakt.ui.view.SettingsLogoutButtonItemView
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView
import com.alsarex.kontakt.ui.view.UsersView
import com.alsarex.kontakt.utils.DateUtils
import com.alsarex.kontakt.utils.FilePathResolver
import app.util.PrefsHelper
import com.alsarex.kontakt.vk.api.model.VKApiChatPhotoResponse
import com.alsarex.kontakt.vk.api.model.VKApiGetChatResponse
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosUploadChatCommand
import com.bumptech.glide.Glide
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.VKApiProgressListener
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.io.File
import java.lang.ref.WeakReference

class AboutChatFragment : Fragment(), ChatInfoView.TitleListener {

    /**
     * Chat id as read from the arguments in onViewCreated. It stays 0 when the key is absent, and
     * onViewCreated treats 0 as no chat to fetch.
     */
    private var chatId = 0
    /**
     * Latest chat snapshot. It is taken from the arguments or replaced by each successful
     * loadChat, and updateList draws nothing while it is null.
     */
    private var chat: Chat? = null
    /**
     * Kept from onCreateOptionsMenu so onTitleChanged can show or hide the done item. While it is
     * null, onTitleChanged changes no visibility.
     */
    private var menu: Menu? = null
    /**
     * Created once in onViewCreated and, because retainInstance is set, reused across
     * configuration changes. updateList refills its items.
     */
    private var adapter: SettingsAdapter? = null
    private var progressDialog: k.c.a.g? = null

    @BindView(R.id.recycler_view)
    lateinit var mRecyclerView: RecyclerView
    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar

    private fun openSelectUser() {
        startActivityForResult(Intent(activity, SelectUserActivity::class.java), REQUEST_SELECT_USER)
    }
    /**
     * Title being edited in the header row. updateList resets it to the chat's title, and the done
     * action saves whatever it holds.
     */
    private var title = ""

    private val addMemberListener = View.OnClickListener {
        openSelectUser()
    }

    /**
     * Switch on means notifications enabled. Turning it on clears the mute on the server; turning
     * it off first asks for a duration in a time dialog.
     */
    private val notificationsListener = object : SettingsSwitchItemView.SwitchToggleListener {
        override fun onToggled(value: Boolean) {
            // The chat id is offset by 2,000,000,000 to form the peer id these APIs take, so chat
            // 7 becomes peer 2000000007. The same offset appears in soundListener,
            // inviteLinkListener and launchAttachments.
            val peerId = 2_000_000_000L + chatId
            if (value) {
                PushSettingsApi.setDisabledUntil(0, peerId, object : ApiCallback() {
                    override fun onSuccess() {
                        context?.let { ctx ->
                            val settings = PushSettingsUtil.loadSettings(ctx)
                            // Mirrors the change into the locally saved push settings: a linear
                            // search finds this peer's entry and leaves i at -1 when there is
                            // none.
                            val arr = settings.conversations
                            var i = -1
                            for (j in 0 until arr.size) {
                                if (arr[j].peer_id == peerId) {
                                    i = j
                                    break
                                }
                            }
                            // Only an existing entry is reset to 0; when there is none, nothing is
                            // written locally.
                            if (i >= 0) {
                                arr[i].disabled_until = 0L
                                PushSettingsUtil.saveSettings(ctx, settings)
                            }
                            // Reloads whether or not a local entry was found, so the switch and
                            // its subtitle are redrawn from the chat the server returns.
                            loadChat()
                        }
                    }

                    override fun onError(vkApiExecutionException: VKApiExecutionException?) {
                        super.onError(vkApiExecutionException)
                        // context is null once the fragment is detached, so the toast is skipped
                        // then.
                        context?.let { ctx ->
                            Toast.makeText(ctx, vkApiExecutionException?.toString() ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            } else {
                DialogHelper.showTimeDialog(context, getString(R.string.settings_choose_time), getString(R.string.cancel), object : DialogHelper.TimeDialogListener {
                    override fun onTimeSelected(dialog: DialogInterface, time: Int) {
                        // The server gets the raw dialog value, while the local copy below stores
                        // an absolute expiry in seconds instead.
                        PushSettingsApi.setDisabledUntil(time, peerId, object : ApiCallback() {
                            override fun onSuccess() {
                                context?.let { ctx ->
                                    dialog.dismiss()
                                    // -1 disables forever, 0 enables, anything else is a duration in seconds
                                    val latest = when (time) {
                                        -1 -> -1L
                                        0 -> 0L
                                        else -> System.currentTimeMillis() / 1000 + time
                                    }
                                    // Example: with the clock at 1000 seconds and time 3600,
                                    // latest is 4600; -1 and 0 are stored unchanged.
                                    val settings = PushSettingsUtil.loadSettings(ctx)
                                    val conversations = settings.conversations
                                    var i = -1
                                    for (j in 0 until conversations.size) {
                                        if (conversations[j].peer_id == peerId) {
                                            i = j
                                            break
                                        }
                                    }
                                    if (i >= 0) {
                                        conversations[i].disabled_until = latest
                                    } else {
                                        // Unlike the enable path, a missing entry is appended
                                        // here, so the first mute of a chat creates its local
                                        // record.
                                        conversations.add(AccountPushSettings.ConversationPushSettings().apply {
                                            peer_id = peerId
                                            disabled_until = latest
                                        })
                                    }
                                    context?.let { sctx -> PushSettingsUtil.saveSettings(sctx, settings) }
                                    loadChat()
                                }
                            }

                            override fun onError(vkApiExecutionException: VKApiExecutionException?) {
                                super.onError(vkApiExecutionException)
                                if (context != null) {
                                    Toast.makeText(context, vkApiExecutionException?.toString() ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
                    }

                    override fun onCancel(dialog: DialogInterface) {
                        dialog.dismiss()
                        progressDialog?.a()
                    }
                })
            }
        }
    }

    /**
     * Overflow menu for one member row. The only handled action removes that member, and the click
     * returns false in every case.
     */
    private val memberMenuListener: UsersView.ActionListener = object : UsersView.ActionListener {
        override fun onMoreClick(v: View, u: User) {
            val popupMenu = PopupMenu(context, v)
            popupMenu.inflate(R.menu.chat_member_menu)
            popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
                    when (menuItem?.itemId) {
                        R.id.action_remove_chat_user -> {
                            // Removal is requested for this chat and the chosen member; success
                            // reloads so the rows are rebuilt from the updated chat.
                            ChatsApi.removeChatUser(chatId, u.id, callback = object : ApiCallback() {
                                override fun onSuccess() {
                                    loadChat()
                                    context?.let { ctx ->
                                        Toast.makeText(ctx, R.string.chat_user_successfully_removed, Toast.LENGTH_SHORT).show()
                                    }
                                }

                                override fun onError(vkApiExecutionException: VKApiExecutionException?) {
                                    super.onError(vkApiExecutionException)
                                    context?.let { ctx ->
                                        Toast.makeText(ctx, vkApiExecutionException?.toString() ?: ctx.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            })
                        }
                    }
                    return false
                }
            })
            popupMenu.show()
        }
    }

    /**
     * The change-photo row opens the file picker, and the chosen file returns through
     * onActivityResult under REQUEST_PICK_FILE.
     */
    private val attachFileListener = View.OnClickListener {
        startFilePicker()
    }

    // Not attached to any item view.
    private val soundListener = object : SettingsSwitchItemView.SwitchToggleListener {
        override fun onToggled(value: Boolean) {
            context?.let { ctx ->
                progressDialog = k.c.a.g(ctx)
                progressDialog?.a(getString(R.string.saving), k.c.a.g.e.Black)
                // Uses the same peer-id offset as the notifications toggle; success reloads the
                // chat.
                PushSettingsApi.setSound(chatId.toLong() + 2000000000, value, object : ApiCallback() {
                    override fun onError(vkApiExecutionException: VKApiExecutionException?) {
                        super.onError(vkApiExecutionException)
                        progressDialog?.a()
                        if (context != null) {
                            Toast.makeText(context, vkApiExecutionException?.message ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onSuccess() {
                        progressDialog?.a()
                        context?.let { sctx ->
                            Toast.makeText(sctx, R.string.chat_successfully_changed, Toast.LENGTH_SHORT).show()
                        }
                        loadChat()
                    }
                })
            }
        }
    }

    /**
     * updateList offers this row only when the chat has a non-empty photo. Success reloads, so the
     * rows are rebuilt from the chat without it.
     */
    private val deletePhotoListener = View.OnClickListener {
        ChatsApi.deletePhoto(chatId, object : VKApiCallback<VKApiChatPhotoResponse> {
            override fun success(result: VKApiChatPhotoResponse) {
                loadChat()
                context?.let { ctx ->
                    Toast.makeText(ctx, R.string.chat_photo_deleted, Toast.LENGTH_SHORT).show()
                }
            }

            override fun fail(error: VKApiExecutionException) {
                context?.let { ctx ->
                    Toast.makeText(ctx, error.message ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private val attachmentsListener = View.OnClickListener {
        launchAttachments()
    }

    private val inviteLinkListener = View.OnClickListener {
        val peerId = 2000000000L + chatId
        // Reads the same generate_new_link preference that linkSwitchListener writes and the
        // checkbox row shows, so the checkbox decides whether a fresh link is requested.
        val generateNewLink = PrefsHelper.getScopedBoolean(it.context, "generate_new_link", false)
        ChatsApi.getInviteLink(peerId, generateNewLink, object : VKApiCallback<String> {
            override fun success(result: String) {
                context?.let { ctx ->
                    ThemeUtils.copyToClipboard(result, ctx, getString(R.string.link))
                    Toast.makeText(ctx, R.string.copied_buffer, Toast.LENGTH_SHORT).show()
                }
            }

            override fun fail(error: VKApiExecutionException) {
                context?.let { ctx ->
                    Toast.makeText(ctx, error.message ?: context?.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Only stores the checkbox state locally; nothing is sent until the invite-link row is tapped.
     */
    private val linkSwitchListener = object : SettingsSwitchItemView.SwitchToggleListener {
        override fun onToggled(value: Boolean) {
            context?.let { ctx ->
                PrefsHelper.putScopedBoolean(ctx, "generate_new_link", value)
            }
        }
    }

    private val leaveListener = View.OnClickListener {
        showLeaveDialog()
    }

    /**
     * Leaving removes the current user from the chat after a confirmation; the cancel button just
     * dismisses through DismissClickListener.
     */
    private fun showLeaveDialog() {
        DialogHelper.showConfirmDialog(
            context,
            getString(R.string.message_are_you_sure_leave),
            positiveText = getString(R.string.message_leave),
            negativeText = getString(R.string.cancel),
            positiveListener = DialogInterface.OnClickListener { di, _ ->
                di.dismiss()
                ChatsApi.removeChatUser(chatId, UserSession.getUserId(), callback = object : ApiCallback() {
                    override fun onError(vkApiExecutionException: VKApiExecutionException?) {
                        super.onError(vkApiExecutionException)
                        context?.let { ctx ->
                            Toast.makeText(ctx, vkApiExecutionException?.toString() ?: ctx.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onSuccess() {
                        context?.let { ctx ->
                            Toast.makeText(ctx, R.string.message_leaved, Toast.LENGTH_SHORT).show()
                        }
                        // Reloads after leaving so the rows are rebuilt from the chat as the
                        // server now returns it.
                        loadChat()
                    }
                })
            },
            negativeListener = DismissClickListener
        )
    }

    /**
     * Fetches the chat by chatId. Success replaces the snapshot and failure keeps the previous
     * one; both cases then rebuild the rows.
     */
    private fun loadChat() {
        ChatsApi.getChat(chatId, object : VKApiCallback<VKApiGetChatResponse> {
            override fun success(result: VKApiGetChatResponse) {
                chat = result.chat
                updateList()
            }

            override fun fail(error: VKApiExecutionException) {
                updateList()
            }
        })
    }

    private fun launchAttachments() {
        // Opens the attachments screen and passes the chat's peer id (chat id plus 2,000,000,000)
        // as a long extra.
        startFragmentActivityWithLongs(
            ChatAttachmentsActivity::class.java,
            mapOf("ChatActivity.peer_id" to 2000000000L + chatId)
        )
    }

    private fun startFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        val chooserTitle = context?.getString(R.string.choose_an_app) ?: ""
        startActivityForResult(Intent.createChooser(intent, chooserTitle), REQUEST_PICK_FILE)
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on each resume so a primary color changed while the screen was paused is
        // picked up.
        context?.let { ctx ->
            mToolbar.setBackgroundColor(ThemeUtils.getPrimaryColor(ctx))
        }
    }

    /**
     * Rebuilds every row from the current chat snapshot, discarding the previous views, and
     * returns at once while chat is null. Rows fall into three sections: chat details and
     * settings, then the member header with one row per member, then the leave button.
     */
    fun updateList() {
        val chat = this.chat ?: return
        title = chat.title
        val usersObjects = chat.usersObjects
        // One list per adapter section, in display order.
        val list = ArrayList<View>()
        val list1 = ArrayList<View>()
        val list2 = ArrayList<View>()
        // Without a context no views are built, but the three empty sections still replace the
        // adapter's items below.
        context?.let { ctx ->
            val chatInfoView = ChatInfoView(ctx)
            chatInfoView.bind(chat, this)
            list.add(chatInfoView)
            list.add(SettingsDividerView(ctx))

            // Row views get only weak references to listeners. The fragment's fields hold the
            // strong references, so the listeners stay reachable as long as the fragment does.
            val changePhotoView = SettingsIconTextItemView(ctx)
            changePhotoView.bind(
                R.drawable.outline_photo_24, getString(R.string.chat_change_photo),
                listener = WeakReference(attachFileListener)
            )
            list.add(changePhotoView)
            list.add(SettingsDividerView(ctx))

            if (!chat.photo.isNullOrEmpty()) {
                val deletePhotoView = SettingsIconTextItemView(ctx)
                deletePhotoView.bind(
                    R.drawable.outline_delete_24, getString(R.string.chat_delete_photo),
                    isDanger = true, listener = WeakReference(deletePhotoListener)
                )
                list.add(deletePhotoView)
                list.add(SettingsDividerView(ctx))
            }

            // A missing push-settings object counts as 0, which means not muted.
            val disabledUntil = chat.pushSettings?.disabled_until ?: 0L
            // Example: -1 yields the disabled text, a positive timestamp such as 4600 yields the
            // enable text followed by that date, and 0 yields the enabled text.
            val subtitle = when {
                disabledUntil == -1L -> getString(R.string.settings_notifications_disable)
                disabledUntil > 0L -> getString(R.string.settings_notifications_enable) + " " +
                        DateUtils.formatDate(ctx, disabledUntil)
                else -> getString(R.string.settings_notifications_enabled)
            }
            // The switch is checked only for exactly 0, so both a permanent mute (-1) and a timed
            // one show it off.
            val notificationsView = SettingsIconSwitchSubTextItemView(ctx)
            notificationsView.bind(
                R.drawable.outline_notifications_none_24,
                disabledUntil == 0L,
                ctx.resources.getString(R.string.chat_notifications),
                subtitle,
                WeakReference<SettingsSwitchItemView.SwitchToggleListener>(notificationsListener)
            )
            list.add(notificationsView)
            list.add(SettingsDividerView(ctx))

            val attachmentsView = SettingsIconTextItemView(ctx)
            attachmentsView.bind(
                R.drawable.ic_attach_file_24dp, getString(R.string.chat_menu_show_attachments),
                listener = WeakReference(attachmentsListener)
            )
            list.add(attachmentsView)
            list.add(SettingsDividerView(ctx))

            val inviteLinkView = SettingsIconTextItemView(ctx)
            inviteLinkView.bind(
                R.drawable.outline_link_24, getString(R.string.chat_get_invite_link),
                listener = WeakReference(inviteLinkListener)
            )
            list.add(inviteLinkView)
            list.add(SettingsDividerView(ctx))

            // The checkbox mirrors the generate_new_link preference that inviteLinkListener reads.
            val generateNewLink = PrefsHelper.getScopedBoolean(ctx, "generate_new_link", false)
            val generateLinkView = CheckBoxItemView(ctx)
            generateLinkView.bind(
                generateNewLink,
                getString(R.string.chat_generate_new_invite_link),
                WeakReference<SettingsSwitchItemView.SwitchToggleListener>(linkSwitchListener)
            )
            // No divider follows the checkbox, since it closes the first section.
            list.add(generateLinkView)

            val membersCountView = SettingsIconTextItemView(ctx)
            // members_count and these string forms go to ThemeUtils.getPlural for the word after
            // the number.
            val memberForms = ctx.resources.getStringArray(R.array.number_members)
            membersCountView.bind(
                R.drawable.outline_group_white_24,
                "${chat.members_count} ${ThemeUtils.getPlural(chat.members_count, memberForms)}",
                isHeader = true
            )
            list1.add(membersCountView)

            val addMemberView = SettingsIconTextItemView(ctx)
            addMemberView.bind(
                R.drawable.outline_person_add_white_24, getString(R.string.chat_add_member),
                isAccent = true, listener = WeakReference(addMemberListener)
            )
            list1.add(addMemberView)
            list1.add(SettingsDividerView(ctx))

            // One UsersView per member. All rows share memberMenuListener for the overflow menu,
            // while a row tap uses a UserClickListener bound to that member.
            for (user in usersObjects) {
                val usersView = UsersView(ctx)
                usersView.isClickable = true
                usersView.isFocusable = true
                ViewCompat.setBackground(
                    usersView,
                    ThemeUtils.getDrawableFromAttr(ctx, R.attr.selectableItemBackgroundBorderless)
                )
                usersView.setOnMoreClickListener(memberMenuListener)
                // Only the chat admin or whoever invited the user may remove them, never oneself
                val canRemove = user.id != UserSession.getUserId() &&
                        (chat.admin_id == UserSession.getUserId() || user.invited_by == UserSession.getUserId())
                usersView.bind(user, chat, canRemove, Glide.with(this))
                usersView.setOnClickListener(UserClickListener(user, this))
                list1.add(usersView)
            }

            val leaveView = SettingsLogoutButtonItemView(ctx)
            leaveView.bind(getString(R.string.chat_menu_leave), WeakReference<View.OnClickListener>(leaveListener))
            list2.add(leaveView)
        }
        // Clearing first makes repeated calls replace the sections rather than append to them.
        adapter?.items?.clear()
        adapter?.items?.add(SettingsAdapter.Section(list))
        adapter?.items?.add(SettingsAdapter.Section(list1))
        adapter?.items?.add(SettingsAdapter.Section(list2))
        // The adapter and a new LinearLayoutManager are set again on each call, then
        // notifyDataSetChanged redraws every row.
        mRecyclerView.adapter = adapter
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Sends the edited title. On success the local snapshot is updated at once and then reloaded,
     * so onTitleChanged compares against the new title.
     */
    private fun saveTitle(newTitle: String) {
        ChatsApi.editChat(chatId, newTitle, object : ApiCallback() {
            override fun onError(vkApiExecutionException: VKApiExecutionException?) {
                super.onError(vkApiExecutionException)
                context?.let { ctx ->
                    Toast.makeText(ctx, vkApiExecutionException?.message ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onSuccess() {
                chat?.title = newTitle
                loadChat()
                context?.let { ctx ->
                    Toast.makeText(ctx, R.string.chat_title_successfully_changed, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Returns true for the two handled items. Home navigates up through the support activity when
     * there is one; otherwise it finishes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (activity is AppCompatActivity) {
                    (activity as AppCompatActivity).onSupportNavigateUp()
                } else {
                    activity?.finish()
                }
            }
            // Saves the title last reported by onTitleChanged.
            R.id.action_done -> saveTitle(title)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Keeps this instance, with chat, chatId and adapter, across configuration changes, so
        // onViewCreated can reuse the existing adapter.
        retainInstance = true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so the adapter exists here and gets a Glide request manager
        // tied to this fragment.
        adapter?.setRequestManager(Glide.with(this))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // ButterKnife fills mRecyclerView and mToolbar from this layout, and both are used by the
        // toolbar setup just below.
        val view = inflater.inflate(R.layout.fragment_about_chat, container, false)
        if (view != null) {
            ButterKnife.bind(this, view)
        }
        if (activity is AppCompatActivity) {
            val appCompatActivity = activity as AppCompatActivity
            appCompatActivity.setSupportActionBar(mToolbar)
            appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            appCompatActivity.supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        context?.let { ctx ->
            mToolbar.setBackgroundColor(ThemeUtils.getPrimaryColor(ctx))
        }
        return view
    }

    /**
     * Called by the ChatInfoView header as the title is edited. The done item shows only for a
     * non-empty title that differs from the chat's: with chat title Team, typing Team hides it and
     * Team2 shows it.
     */
    override fun onTitleChanged(title: String) {
        this.title = title
        menu?.findItem(R.id.action_done)?.let { item ->
            item.isVisible = this.title.isNotEmpty() && this.title != chat?.title
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ButterKnife.bind(this, view)
        setHasOptionsMenu(true)
        // Arguments may carry the chat id, a full chat object, or both; chatId keeps 0 when its
        // key is missing.
        arguments?.let { args ->
            if (args.containsKey("com.alsarex.kontakt.activity.AboutChatActivity.chat_id")) {
                chatId = args.getInt("com.alsarex.kontakt.activity.AboutChatActivity.chat_id")
            }
            if (args.containsKey("com.alsarex.kontakt.activity.AboutChatActivity.chat")) {
                chat = args.getParcelable("com.alsarex.kontakt.activity.AboutChatActivity.chat")
            }
        }
        if (activity is AppCompatActivity) {
            val appCompatActivity = activity as AppCompatActivity
            appCompatActivity.setSupportActionBar(mToolbar)
            appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            appCompatActivity.supportActionBar?.setDisplayShowHomeEnabled(true)
            appCompatActivity.supportActionBar?.title = appCompatActivity.getString(R.string.chat_menu_about)
        }
        // Created only when null, because a retained instance keeps the earlier adapter.
        if (adapter == null) {
            adapter = SettingsAdapter(Glide.with(this))
        }
        if (mRecyclerView.adapter == null) {
            mRecyclerView.adapter = adapter
        }
        // A chat passed in the arguments is shown directly without a network call; otherwise a
        // non-zero chatId triggers a fetch. The last branch calls updateList with chat null, which
        // returns without building rows.
        if (chat != null) {
            updateList()
        } else if (chatId != 0) {
            loadChat()
        } else {
            updateList()
        }
    }

    /**
     * Dispatches on the request codes from the companion object. Results with other codes and
     * picks that do not return RESULT_OK are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_SELECT_USER) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The picked user arrives as a Parcelable extra; if it is missing, nobody is
                // added.
                val user = data.getParcelableExtra<User>("com.alsarex.kontakt.activity.UserObjectsActivity.user")
                if (user != null) {
                    addUser(user)
                }
            }
        } else if (requestCode == REQUEST_PICK_FILE && resultCode == Activity.RESULT_OK) {
            val uri = data?.data
            if (uri != null) {
                context?.let { ctx ->
                    val path = FilePathResolver.getPath(ctx, uri)
                    val file = File(path)
                    if (file.exists()) {
                        uploadPhoto(file)
                    }
                }
            }
        }
    }

    /**
     * Uploads the file as the new chat photo, shows progress as toasts, and reloads the chat on
     * success.
     */
    private fun uploadPhoto(file: File) {
        val mimeType = ThemeUtils.getFileName(file)
        val uri = Uri.fromFile(file)
        // Copies chatId so the upload command uses the id as it is at call time.
        val chatId = this.chatId
        val progressListener = object : VKApiProgressListener {
            override fun onProgress(current: Int, total: Int) {
                try {
                    val ctx = context ?: return
                    // Example: current 512 of total 2048 gives 0.25, so percent is 25 and the
                    // toast reads 25 / 100.
                    val percent = (100f * (current.toDouble() / total.toDouble()).toFloat()).toInt()
                    Toast.makeText(ctx, "$percent / 100", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Log.e("AboutChatFragment", e.toString())
                }
            }
        }
        VK.execute(
            VKPhotosUploadChatCommand(uri, mimeType, chatId, progressListener = progressListener),
            object : VKApiCallback<String> {
                override fun success(result: String) {
                    loadChat()
                    context?.let { ctx ->
                        Toast.makeText(ctx, R.string.chat_photo_uploaded, Toast.LENGTH_SHORT).show()
                    }
                }

                override fun fail(error: VKApiExecutionException) {
                    context?.let { ctx ->
                        Toast.makeText(ctx, error.message ?: context?.getString(R.string.an_error_occurred), Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    /**
     * Adds the member returned by SelectUserActivity; success reloads so that member's row
     * appears.
     */
    private fun addUser(user: User) {
        val chatId = this.chatId
        ChatsApi.addChatUser(user.id, chatId, object : ApiCallback() {
            override fun onError(vkApiExecutionException: VKApiExecutionException?) {
                super.onError(vkApiExecutionException)
                if (context != null) {
                    Toast.makeText(context, vkApiExecutionException?.message ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onSuccess() {
                loadChat()
                if (context != null) {
                    Toast.makeText(context, R.string.chat_user_successfully_added, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Stores the menu for onTitleChanged and hides done until the title is edited.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        this.menu = menu
        inflater.inflate(R.menu.chat_edit_menu, menu)
        this.menu?.findItem(R.id.action_done)?.isVisible = false
        super.onCreateOptionsMenu(menu, inflater)
    }

    companion object {
        /**
         * Request codes that let onActivityResult tell the member picker apart from the file
         * picker.
         */
        private const val REQUEST_SELECT_USER = 402
        private const val REQUEST_PICK_FILE = 403
    }
}
