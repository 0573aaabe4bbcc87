/*
 * Shows and edits the settings of one group chat as a RecyclerView of three cards: chat info and
 * actions, members, and a leave button, all built from a Chat model. The chat id, and optionally
 * the Chat itself, come from fragment arguments; if only the id is given, loadChat fetches the
 * chat and then rebuildItems redraws the list. Every change (rename, photo, members,
 * notifications, leaving) calls a MessagesApi or VkAccountApi method, and on success calls
 * loadChat, so the screen is redrawn from server data rather than patched locally. Picked users
 * (402) and picked files (403) come back through onActivityResult.
 */
package app.settings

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
import app.ui.ChatInfoItemView
import app.ui.CheckBoxItemView
import app.ui.IconTextView2
import app.ui.LogoutButton
import app.ui.SettingsDividerView
import app.ui.SwitchSubtextView
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import dialogs.DialogHelper
import app.kontakt.extensions.PushSettingsUtil
import app.kontakt.extensions.copyToClipboard
import app.kontakt.extensions.getFileName
import app.kontakt.extensions.getToolbarColor
import app.kontakt.extensions.openUserProfile
import app.kontakt.extensions.pluralize
import app.kontakt.extensions.resolveDrawableAttr
import app.kontakt.extensions.startFragmentActivityWithLongs
import app.util.AppUtils
import app.util.PrefsHelper
import app.util2.UriPathResolver
import app.vk.api.MessagesApi
import app.vk.api.VkAccountApi
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.ChatAttachmentsActivity
import com.alsarex.kontakt.activity.SelectUserActivity
import com.alsarex.kontakt.adapter.MixedItemAdapter
import com.alsarex.kontakt.model.AccountPushSettings
import com.alsarex.kontakt.model.Chat
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.UsersView
import com.alsarex.kontakt.vk.api.model.VKApiChatPhotoResponse
import com.alsarex.kontakt.vk.api.model.VKApiGetChatResponse
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosUploadChatCommand
import com.bumptech.glide.Glide
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.VKApiProgressListener
import com.vk.api.sdk.exceptions.VKApiExecutionException
import progress.LoadingDialog
import java.io.File
import java.lang.ref.WeakReference

/**
 * Implements ChatInfoItemView.TitleListener so the title field in the first card reports edits to
 * onTextChange, which controls the done menu item.
 */
class AboutChatFragment : Fragment(), ChatInfoItemView.TitleListener {

    /**
     * Holds the title as currently typed. rebuildItems resets it to chat.title, onTextChange
     * updates it, and the done action sends it to renameChat.
     */
    private var title: String = ""

    /**
     * Handles the notifications switch. Checking it turns notifications on at once with silence
     * mode 0. Unchecking it opens a duration dialog, and the chosen value is sent as the silence
     * time.
     */
    private val notificationToggleListener = object : SwitcherView.OnCheckedListener {
        override fun onCheckedChanged(checked: Boolean) {
            // In the VK API a chat's peer id is 2000000000 plus the chat id, so chat 5 becomes
            // peer 2000000005. The same offset is used for sound, attachments and invite links.
            val peerID = chatId + 2000000000L
            if (checked) {
                VkAccountApi.setSilenceMode(0, peerID, object : APIManager.ActionCallback() {
                    override fun onError(exception: VKApiExecutionException?) {
                        super.onError(exception)
                        context?.let {
                            Toast.makeText(it, exception?.toString() ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onSuccess() {
                        context?.let {
                            // НЕ удаляем из локальных настроек, а ставим disabled_until в 0
                            val account_push_settings = PushSettingsUtil.loadSettings(it)
                            // Only an existing local entry is reset to 0 and saved. If there is no
                            // entry for this peer, nothing is written, because a missing entry
                            // already reads as enabled in rebuildItems.
                            var found = false
                            for ((index, item) in account_push_settings.conversations.withIndex()) {
                                if (item.peer_id == peerID) {
                                    account_push_settings.conversations[index].disabled_until = 0L
                                    found = true
                                    break
                                }
                            }
                            if (found) {
                                PushSettingsUtil.saveSettings(it, account_push_settings)
                            }
                            // Reloading redraws the switch and its subtext from the server's push
                            // settings, not from the local settings just saved.
                            loadChat()
                        }
                    }
                })
            } else {
                // The switch is already unchecked when this dialog opens, so cancelling must call
                // loadChat to redraw the switch in its real server state.
                DialogHelper.showDoNotDisturbDialog(context, getString(R.string.settings_choose_time), getString(R.string.cancel), object : DialogHelper.DurationListener {
                    override fun onCancel(dialog: DialogInterface) {
                        dialog.dismiss()
                        progressDialog?.dismiss()
                        loadChat()
                    }

                    override fun onDurationSelected(dialog: DialogInterface, which: Int) {
                        // The selected duration is passed on unchanged. Its meaning is decoded
                        // only after success: -1 means forever, 0 means enabled, and any other
                        // value means that many seconds from now.
                        VkAccountApi.setSilenceMode(which, chatId + 2000000000L, object : APIManager.ActionCallback() {
                            override fun onError(exception: VKApiExecutionException?) {
                                super.onError(exception)
                                context?.let {
                                    Toast.makeText(it, exception?.toString() ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                                }
                            }

                            override fun onSuccess() {
                                context?.let {
                                    // The dialog is closed only on success. On an error it stays
                                    // open and only a toast is shown, so the user can pick again.
                                    dialog.dismiss()
                                    // Обновляем локальные настройки push
                                    val duration = when (which) {
                                        -1 -> -1L
                                        // Any other value becomes an absolute Unix time in
                                        // seconds. For example, which = 3600 gives the current
                                        // seconds plus 3600, one hour ahead, which rebuildItems
                                        // later shows as a date.
                                        0 -> 0L // Включить
                                        else -> System.currentTimeMillis() / 1000 + which
                                    }
                                    // Local push settings are kept in step with the server: an
                                    // existing entry for this peer is overwritten, and otherwise a
                                    // new entry is added below.
                                    val account_push_settings = PushSettingsUtil.loadSettings(it)
                                    var found = false
                                    for ((i, item) in account_push_settings.conversations.withIndex()) {
                                        if (item.peer_id == peerID) {
                                            account_push_settings.conversations[i].disabled_until = duration
                                            found = true
                                            break
                                        }
                                    }
                                    // Если не найден — добавляем обычным способом
                                    if (!found) {
                                        // A new entry gets only peer_id and disabled_until; its
                                        // other fields keep the defaults of
                                        // ConversationPushSettings.
                                        val push_settings = AccountPushSettings.ConversationPushSettings().apply {
                                            this.peer_id = peerID
                                            disabled_until = duration
                                        }
                                        account_push_settings.conversations.add(push_settings)
                                    }
                                    // Сохраняем обратно
                                    context?.let { ctx ->
                                        PushSettingsUtil.saveSettings(ctx, account_push_settings)
                                    }
                                    // Reloading gives the switch and the "disabled until" subtext
                                    // their new state.
                                    loadChat()
                                }
                            }
                        })
                    }
                })
            }
        }
    }

    /**
     * Attached to every member row. It opens a popup whose single handled action removes that
     * member from the chat. rebuildItems decides, member by member, whether the more button is
     * shown.
     */
    private var memberMoreListener: UsersView.MoreClickListener = object : UsersView.MoreClickListener() {

        override fun onUserClick(view: View, user: User) {
            val popup = PopupMenu(context, view);
            popup.inflate(R.menu.chat_member_menu)
            popup.setOnMenuItemClickListener { item: MenuItem? ->
                when(item?.itemId) {
                    R.id.action_remove_chat_user -> {
                        // On success the member list is reloaded from the server before the
                        // confirmation toast is shown.
                        MessagesApi.removeChatUser(chatId, user.id,
                            callback = object : APIManager.ActionCallback() {
                                override fun onError(exception: VKApiExecutionException?) {
                                    super.onError(exception)
                                    context?.let {
                                        Toast.makeText(it, exception?.toString() ?:
                                            it.getString(R.string.an_error_occurred),
                                            Toast.LENGTH_SHORT).show()
                                    }
                                }

                                override fun onSuccess() {
                                    loadChat()
                                    context?.let {
                                        Toast.makeText(it, R.string.chat_user_successfully_removed,
                                            Toast.LENGTH_SHORT).show()
                                    }
                                }
            })}}
                false
            }
            popup.show()
        }
    }

    /**
     * Set from the arguments in onViewCreated. A value of 0 means no chat was given, and then no
     * request is made.
     */
    private var chatId: Int = 0
    /**
     * Stays null until it comes from the arguments or from loadChat. While it is null,
     * rebuildItems draws nothing and leaves the current list on screen.
     */
    private var chat: Chat? = null

    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView
    /**
     * Captured in onCreateOptionsMenu so that onTextChange can later show or hide the done item.
     */
    private var menu: Menu? = null

    private var adapter: MixedItemAdapter? = null
    /**
     * Created anew each time saveToggleListener runs, and dismissed by that listener's callbacks
     * or when the duration dialog is cancelled.
     */
    private var progressDialog: LoadingDialog? = null

    private val changePhotoClickListener = View.OnClickListener {
        onChangePhotoClick(it)
    }

    /**
     * Shows a "saving" dialog, sends the sound setting for this chat's peer id, and closes the
     * dialog on both success and error. Only success reloads the chat.
     */
    private val saveToggleListener = object : SwitcherView.OnCheckedListener {
        override fun onCheckedChanged(checked: Boolean) {
            context?.let {
                progressDialog = LoadingDialog(it)
                progressDialog?.show(getString(R.string.saving), LoadingDialog.ProgressTextColor.Black)

                VkAccountApi.setSilenceSound(chatId + 2000000000L, checked, object : APIManager.ActionCallback() {

                    override fun onError(exception: VKApiExecutionException?) {
                        super.onError(exception)
                        progressDialog?.dismiss()
                        context?.let {
                            Toast.makeText(it, exception?.message ?: getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onSuccess() {
                        progressDialog?.dismiss()
                        context?.let {
                            Toast.makeText(it, R.string.chat_successfully_changed, Toast.LENGTH_SHORT).show()
                        }
                        loadChat()
                    }
                })
            }
        }
    }

    private val deletePhotoClickListener = View.OnClickListener {
        onDeletePhotoClick(it)
    }

    private val attachmentsClickListener = View.OnClickListener {
        onAttachmentsClick(it)
    }

    private val inviteLinkClickListener = View.OnClickListener {
        onInviteLinkClick(it)
    }

    /**
     * Stores the "new invite link" choice as a scoped preference. rebuildItems reads it back for
     * the checkbox state, and onInviteLinkClick reads it for the request.
     */
    private val generateLinkListener = object : SwitcherView.OnCheckedListener {
        override fun onCheckedChanged(checked: Boolean) {
            context?.let {
                PrefsHelper.putScopedBoolean(it, "generate_new_link", checked)
            }
        }
    }

    private val leaveClickListener = View.OnClickListener {
        onLeaveClick(it)
    }

    private fun onLeaveClick(view: View) {
        confirmLeaveChat()
    }

    private val addMemberClickListener = View.OnClickListener {
        onAddMemberClick(it)
    }

    /**
     * Reapplies the toolbar colour on every resume, so a colour changed elsewhere in the app shows
     * when the user comes back to this screen.
     */
    override fun onResume() {
        super.onResume()
        context?.let {
            val color = it.getToolbarColor()
            toolbar.setBackgroundColor(color)
        }
    }

    /**
     * Reads the arguments, sets up the action bar and attaches the adapter. Then it draws from the
     * passed Chat, fetches it when only an id is known, or calls rebuildItems, which is a no-op
     * while chat is null.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)

        arguments?.let {
            // These keys must match the ones the launching activity puts into the arguments. A
            // missing key leaves the field at its default.
            if (it.containsKey("com.alsarex.kontakt.activity.AboutChatActivity.chat_id"))
                chatId = it.getInt("com.alsarex.kontakt.activity.AboutChatActivity.chat_id")

            if (it.containsKey("com.alsarex.kontakt.activity.AboutChatActivity.chat"))
                chat = it.getParcelable<Chat>("com.alsarex.kontakt.activity.AboutChatActivity.chat")
        }

        (activity as? AppCompatActivity)?.let {
            it.setSupportActionBar(toolbar)
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.supportActionBar?.setDisplayShowHomeEnabled(true)

            it.supportActionBar?.setTitle(it.getString(R.string.chat_menu_about))
        }

        // The fragment instance is retained, so the adapter survives view recreation and is
        // created only once. Later passes just attach it to the new RecyclerView.
        if (adapter == null) {
            adapter = MixedItemAdapter(Glide.with(this))
        }

        if (recyclerView.adapter == null)
            recyclerView.adapter = adapter

        if (chat != null) {
            rebuildItems()
        } else {
            if (chatId != 0) {
                loadChat()
            } else {
                rebuildItems()
            }
        }
    }

    /**
     * Points the adapter's image loader at this fragment's Glide request manager, replacing the
     * one set when the adapter was created.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        adapter?.glide = Glide.with(this)
    }

    /**
     * The done item is visible only for a non-empty title that differs from the chat's current
     * title. With title "Team", typing "Team" hides it, "Team 2" shows it, and an empty field
     * hides it.
     */
    override fun onTextChange(title: String) {
        this.title = title

        menu?.let {
            val done = it.findItem(R.id.action_done)

            done?.let {
                it.isVisible = title.isNotEmpty() && title != chat?.title
            }
        }
    }

    /**
     * Rebuilds every row view from scratch each time, splits them into three cards and replaces
     * all adapter items. If there is no context, the three cards are still added, but empty.
     */
    fun rebuildItems() {
        chat?.let {
            title = it.title
            val users = it.usersObjects
            val chatInfoList = ArrayList<View>()
            val membersList = ArrayList<View>()
            val logoutList = ArrayList<View>()

            context?.let { ctx ->
                val chatInfoView = ChatInfoItemView(ctx)
                chatInfoView.bind(it, this)
                chatInfoList.add(chatInfoView)
                chatInfoList.add(SettingsDividerView(ctx))

                val changePhotoView = IconTextView2(ctx)
                changePhotoView.bind(R.drawable.outline_photo_24, getString(R.string.chat_change_photo),
                    listener = WeakReference(changePhotoClickListener))
                chatInfoList.add(changePhotoView)
                chatInfoList.add(SettingsDividerView(ctx))

                // The delete-photo row appears only when the chat has a non-empty photo URL.
                if (it.photo != null && it.photo!!.isNotEmpty()) {
                    val changePhotoView = IconTextView2(ctx)
                    changePhotoView.bind(R.drawable.outline_delete_24, getString(R.string.chat_delete_photo),
                        isRed = true, listener = WeakReference(deletePhotoClickListener))
                    chatInfoList.add(changePhotoView)
                    chatInfoList.add(SettingsDividerView(ctx))
                }

                // Follows the same encoding as the duration dialog: -1 means disabled forever, a
                // positive value is the Unix time when notifications resume, and 0 or missing
                // settings mean enabled.
                val push_disabled_until = it.pushSettings?.disabled_until ?: 0L

                // Picks the subtext. For -1 it shows the disabled text, for a positive value the
                // enable text plus the formatted resume time, and otherwise the enabled text.
                val sound_text = if (push_disabled_until == -1L) {
                    getString(R.string.settings_notifications_disable)
                } else if (push_disabled_until > 0) {
                    "${getString(R.string.settings_notifications_enable)} ${AppUtils.formatDateTime(ctx, push_disabled_until)}"
                } else {
                    getString(R.string.settings_notifications_enabled)
                }

                val toggleAudio = SwitchSubtextView(ctx)
                // The switch shows as on only when disabled_until is exactly 0, matching the
                // checked branch of notificationToggleListener.
                toggleAudio.bind(R.drawable.outline_notifications_none_24, push_disabled_until == 0L, ctx.resources.getString(R.string.chat_notifications),
                    sound_text, WeakReference(notificationToggleListener))
                chatInfoList.add(toggleAudio)

                chatInfoList.add(SettingsDividerView(ctx))
                val attachmentsView = IconTextView2(ctx)
                attachmentsView.bind(R.drawable.ic_attach_file_24dp, getString(R.string.chat_menu_show_attachments),
                    listener = WeakReference(attachmentsClickListener))
                chatInfoList.add(attachmentsView)

                chatInfoList.add(SettingsDividerView(ctx))
                val inviteLinkView = IconTextView2(ctx)
                inviteLinkView.bind(R.drawable.outline_link_24, getString(R.string.chat_get_invite_link),
                    listener = WeakReference(inviteLinkClickListener))
                chatInfoList.add(inviteLinkView)

                chatInfoList.add(SettingsDividerView(ctx))
                val checked = PrefsHelper.getScopedBoolean(ctx, "generate_new_link", false)
                val generateLinkView = CheckBoxItemView(ctx)
                generateLinkView.bind(checked, getString(R.string.chat_generate_new_invite_link),
                    WeakReference(generateLinkListener))
                chatInfoList.add(generateLinkView)

                val membersView = IconTextView2(ctx)
                // The member count is followed by a word chosen by pluralize from the
                // number_members string array, so the word form depends on the count.
                membersView.bind(R.drawable.outline_group_white_24, "${it.members_count} ${it.members_count.pluralize(ctx.resources.getStringArray(R.array.number_members))}",
                    isGrey = true)
                membersList.add(membersView)

                val addMemberView = IconTextView2(ctx)
                addMemberView.bind(R.drawable.outline_person_add_white_24, getString(R.string.chat_add_member),
                    isBlue = true, listener = WeakReference(addMemberClickListener))
                membersList.add(addMemberView)

                membersList.add(SettingsDividerView(ctx))
                users.forEach { user ->
                    val userView = UsersView(ctx)
                    userView.isClickable = true
                    userView.isFocusable = true
                    ViewCompat.setBackground(userView, ctx.resolveDrawableAttr(R.attr.selectableItemBackgroundBorderless))
                    userView.setOnMoreClickListener(memberMoreListener)
                    // The more button is shown only for other users, and only when the current
                    // user is the chat admin or invited that member.
                    val is_member_more_visible = user.id != APIManager.getUserId() && (it.admin_id == APIManager.getUserId()
                        || user.invited_by == APIManager.getUserId())
                    userView.bindChatUser(user, it, is_member_more_visible, Glide.with(this))
                    userView.setOnClickListener { view -> openUserProfile(user, view) }
                    membersList.add(userView)
                }

                val leaveView = LogoutButton(ctx)
                leaveView.bindText(getString(R.string.chat_menu_leave), WeakReference(leaveClickListener))
                logoutList.add(leaveView)
            }

            // All items are replaced and the layout manager is recreated on every rebuild, and the
            // whole list is redrawn by notifyDataSetChanged.
            adapter?.items?.clear()
            adapter?.items?.add(MixedItemAdapter.CardItem(chatInfoList))
            adapter?.items?.add(MixedItemAdapter.CardItem(membersList))
            adapter?.items?.add(MixedItemAdapter.CardItem(logoutList))
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Request 402 comes from startUserPicker and adds the returned user to the chat. Request 403
     * comes from pickPhoto and uploads the chosen file. Any result other than RESULT_OK is
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 402) {
            if (resultCode == Activity.RESULT_OK) {
                val user = data?.getParcelableExtra<User>("com.alsarex.kontakt.activity.UserObjectsActivity.user")
                user?.let { addUserToChat(it) }
            }
        }

        if (requestCode == 403) {
            if (resultCode == Activity.RESULT_OK) {
                val uri = data?.data
                if (uri != null) {
                    val context = context
                    if (context != null) {
                        val path = UriPathResolver.getPath(context, uri)
                        // If the URI cannot be resolved to a path, the method returns without a
                        // message. A file is uploaded only if it exists on disk.
                        val file = File(path ?: return)
                        if (file.exists()) {
                            uploadPhoto(file)
                        }
                    }
                }
            }
        }
    }

    /**
     * retainInstance keeps this instance, with chat, chatId and the adapter, across configuration
     * changes. onViewCreated then redraws from the kept chat instead of reloading it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        retainInstance = true
    }

    /**
     * The done item starts hidden. onTextChange shows it once the typed title differs from the
     * current title.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        this.menu = menu
        inflater.inflate(R.menu.chat_edit_menu, menu)
        menu.findItem(R.id.action_done)?.isVisible = false
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The lateinit toolbar and recyclerView are assigned here. onViewCreated, onResume and
     * rebuildItems depend on them being set first.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_about_chat, container, false)

        toolbar = view.findViewById(R.id.toolbar)
        recyclerView = view.findViewById(R.id.recycler)

        (activity as? AppCompatActivity)?.let {
            it.setSupportActionBar(toolbar)
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        context?.let {
            val color = it.getToolbarColor()
            toolbar.setBackgroundColor(color)
        }

        return view
    }

    /**
     * Home navigates up through the support action bar, or finishes the activity if it is not an
     * AppCompatActivity. Done renames the chat to the typed title. Any other item is passed to the
     * superclass.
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
            R.id.action_done -> {
                renameChat(title)
            }
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * Fetches the chat and redraws the list. On failure, chat keeps its previous value and the
     * list is rebuilt from that.
     */
    private fun loadChat() {
        MessagesApi.getChat(chatId, object : VKApiCallback<VKApiGetChatResponse?> {
            override fun success(result: VKApiGetChatResponse?) {
                // A null result sets chat to null. rebuildItems then does nothing, so the old rows
                // stay visible.
                chat = result?.chat
                rebuildItems()
            }

            override fun fail(exception: VKApiExecutionException) {
                rebuildItems()
            }
        })
    }

    /**
     * On success the local title is updated first, then the chat is reloaded from the server and a
     * confirmation toast is shown.
     */
    private fun renameChat(title: String) {
        MessagesApi.editChat(chatId, title, object : APIManager.ActionCallback() {
            override fun onError(exception: VKApiExecutionException?) {
                super.onError(exception)
                context?.let {
                    Toast.makeText(it, exception?.message ?: getString(R.string.an_error_occurred),
                        Toast.LENGTH_SHORT).show()
                }
            }

            override fun onSuccess() {
                chat?.let {
                    it.title = title
                }

                loadChat()

                context?.let {
                    Toast.makeText(it, R.string.chat_title_successfully_changed, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun openAttachments() {
        // The attachments screen is given the chat's peer id as a long under the
        // "ChatActivity.peer_id" key.
        startFragmentActivityWithLongs(ChatAttachmentsActivity::class.java, mapOf("ChatActivity.peer_id" to chatId + 2000000000L))
    }

    private fun pickPhoto() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        startActivityForResult(Intent.createChooser(intent,
            context?.getString(R.string.choose_an_app) ?: ""), 403)
    }

    /**
     * Uploads the file as the chat photo and shows a toast on each progress callback. Success
     * reloads the chat so the new photo and the delete-photo row appear.
     */
    private fun uploadPhoto(file: File) {
        val name = file.getFileName()
        val uri = Uri.fromFile(file)

        VK.execute(VKPhotosUploadChatCommand(uri, name, chatId, progressListener = object: VKApiProgressListener {
            override fun onProgress(progress: Int, max: Int) {
                try {
                    context?.let {
                        // Converts the progress to a whole percent. For example, 512 of 2048 gives
                        // 0.25, which becomes 25 and shows as "25 / 100".
                        val progressDouble = progress.toDouble() / max
                        val progressPercent = (100f*progressDouble.toFloat()).toInt()
                        Toast.makeText(it, "$progressPercent / 100",
                            Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // A failure while showing a progress toast is only logged, so it does not
                    // affect the upload.
                    Log.e("AboutChatFragment", e.toString())
                }
            }
        }), object : VKApiCallback<String> {
            override fun success(result: String) {
                loadChat()
                context?.let {
                    Toast.makeText(it, R.string.chat_photo_uploaded, Toast.LENGTH_SHORT).show()
                }
            }

            override fun fail(error: VKApiExecutionException) {
                context?.let {
                    Toast.makeText(it, error.message ?: context?.getString(R.string.an_error_occurred),
                        Toast.LENGTH_LONG).show()
                }
            }

        })
    }

    /**
     * Adds the user chosen in the picker to the chat. Success reloads the chat so the new member
     * and count show, and an error shows the exception message.
     */
    private fun addUserToChat(user: User) {
        MessagesApi.addChatUser(chatId, user.id, object : APIManager.ActionCallback() {
            override fun onError(exception: VKApiExecutionException?) {
                super.onError(exception)
                context?.let {
                    Toast.makeText(it, exception?.message ?: getString(R.string.an_error_occurred),
                        Toast.LENGTH_SHORT).show()
                }
            }

            override fun onSuccess() {
                loadChat()

                context?.let {
                    Toast.makeText(it, R.string.chat_user_successfully_added, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Opens the user picker. Request code 402 must match the branch in onActivityResult.
     */
    private fun startUserPicker() {
        startActivityForResult(Intent(activity, SelectUserActivity::class.java),
            402)
    }

    /**
     * Asks for confirmation and then removes the current user from the chat. Success reloads the
     * chat, and cancelling only closes the dialog.
     */
    private fun confirmLeaveChat() {
        DialogHelper.showTwoButtonDialog(context, getString(R.string.message_are_you_sure_leave),
            yesLabel = getString(R.string.message_leave), noLabel = getString(R.string.cancel),
            positiveListener = { dialog, which ->
                dialog.dismiss()

                MessagesApi.removeChatUser(chatId, APIManager.getUserId(),
                    callback = object : APIManager.ActionCallback() {
                        override fun onError(exception: VKApiExecutionException?) {
                            super.onError(exception)
                            context?.let {
                                Toast.makeText(it, exception?.toString() ?: it.getString(R.string.an_error_occurred),
                                    Toast.LENGTH_SHORT).show()
                            }
                        }

                        override fun onSuccess() {
                            context?.let {
                                Toast.makeText(it, R.string.message_leaved, Toast.LENGTH_SHORT).show()
                            }
                            loadChat()
                        }
                    })
            },
            negativeListener = { dialog, which ->
                dialog.dismiss()
            })
    }

    private fun onAddMemberClick(view: View) {
        startUserPicker()
    }

    /**
     * Opens the profile through the context extension. The view argument is not used.
     */
    private fun openUserProfile(user: User, view: View) {
        context?.let {
            it.openUserProfile(user)
        }
    }

    private fun onChangePhotoClick(view: View) {
        pickPhoto()
    }

    /**
     * Removes the chat photo on the server. Success reloads the chat, which also drops the
     * delete-photo row.
     */
    private fun onDeletePhotoClick(view: View) {
        MessagesApi.deleteChatPhoto(chatId, object: VKApiCallback<VKApiChatPhotoResponse> {
            override fun success(result: VKApiChatPhotoResponse) {
                loadChat()
                context?.let {
                    Toast.makeText(it, R.string.chat_photo_deleted, Toast.LENGTH_SHORT).show()
                }
            }

            override fun fail(error: VKApiExecutionException) {
                context?.let {
                    Toast.makeText(it, error.message ?: getString(R.string.an_error_occurred),
                        Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Requests an invite link for the chat's peer id. The "generate_new_link" preference, set by
     * the checkbox, decides whether a new link is asked for.
     */
    private fun onInviteLinkClick(view: View) {
        val id = chatId + 2000000000L

        MessagesApi.getInviteLink(id, PrefsHelper.getScopedBoolean(view.context, "generate_new_link", false),
            object: VKApiCallback<String?> {
                override fun success(result: String?) {
                    context?.let {
                        // A non-null link is copied to the clipboard with the "link" label. The
                        // copied toast is shown after this call either way.
                        result?.copyToClipboard(it, getString(R.string.link))
                        Toast.makeText(it, R.string.copied_buffer, Toast.LENGTH_SHORT).show()
                    }
                }

                override fun fail(error: VKApiExecutionException) {
                    context?.let {
                        Toast.makeText(it, error.message ?: context?.getString(R.string.an_error_occurred),
                            Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    private fun onAttachmentsClick(view: View) {
        openAttachments()
    }

    companion object {

    }

}
