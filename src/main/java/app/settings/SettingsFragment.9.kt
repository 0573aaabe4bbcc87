package app.settings

import android.os.Build
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import dialogs.DialogHelper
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
import progress.LoadingDialog
import app.ui.IconTextView2
import app.ui.SettingsDividerView
import app.ui.SettingsTextUnderTextView
import app.ui.SwitchRowView
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import app.ui.TextActionView
import app.ui.TextSubtextItemView
import app.util.AppUtils
import app.util.PrefsHelper
import app.vk.api.VkAccountApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.MixedItemAdapter
import com.alsarex.kontakt.model.AccountPushSettings
import java.lang.ref.WeakReference

/**
 * Builds the notification settings screen as a list of cards shown through MixedItemAdapter.
 */
class SettingsFragment : Fragment() {

    private var toolbar: Toolbar? = null
    /**
     * Must be initialised before buildNotificationItems runs. That method assigns the adapter
     * without a null check, so an earlier call throws UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * While this is null, every items call in buildNotificationItems does nothing, but the
     * RecyclerView is still given a null adapter.
     */
    private var adapter: MixedItemAdapter? = null

    private var currentSection: String = "main"

    // Click listeners for the settings rows, assigned on construction
    private val loginClickListener: View.OnClickListener
    /**
     * Rows receive these listeners wrapped in WeakReference, so these fields are what keep them
     * reachable. A listener created inline and only wrapped could be collected while its row is
     * still on screen.
     */
    private val changelogClickListener: View.OnClickListener
    private val chatVibrateClickListener: View.OnClickListener
    private val chatBannersClickListener: View.OnClickListener
    private val chatSoundClickListener: View.OnClickListener
    private val devicesClickListener: View.OnClickListener
    private val dialogsClickListener: View.OnClickListener
    private val friendsClickListener: View.OnClickListener
    private val changePasswordClickListener: View.OnClickListener
    private val multichatsTextClickListener: View.OnClickListener
    private val disableNotificationsClickListener: View.OnClickListener
    private val doNotDisturbClickListener: View.OnClickListener
    private val messagesVibrateClickListener: View.OnClickListener
    private val messagesBannersClickListener: View.OnClickListener

    private companion object

    /**
     * Builds the notification settings cards and shows them in the list.
     *
     * @param accountPushSettings Push settings of the account
     */
    private fun buildNotificationItems(accountPushSettings: AccountPushSettings) {
        // Each list becomes one card, added in this order: do-not-disturb, messages, activity,
        // system.
        val dndItems = ArrayList<Any?>()
        val messageItems = ArrayList<Any?>()
        val activityItems = ArrayList<Any?>()
        val systemItems = ArrayList<Any?>()

        // Items are cleared again just before the cards are added, so the adapter ends up holding
        // exactly the four cards built here.
        adapter?.items?.clear()

        // Without a context, all four lists stay empty, yet four empty cards are still added
        // below.
        context?.let { ctx ->
            if (!accountPushSettings.disabled && accountPushSettings.disabled_until == 0L) {
                dndItems.add(TextActionView(ctx).also { item ->
                    item.bind(
                        getString(R.string.settings_dont_disturb),
                        WeakReference(disableNotificationsClickListener)
                    )
                })
            } else {
                // Subtitle for the do-not-disturb row. If disabled is true while disabled_until is
                // 0, or disabled_until is any negative other than -1, no branch matches and the
                // subtitle is empty.
                val dndUntil = when {
                    // -1 shows the settings_notifications_disable text with no time attached.
                    accountPushSettings.disabled_until == -1L -> {
                        getString(R.string.settings_notifications_disable)
                    }
                    // A positive value is formatted by AppUtils.formatDateTime and appended after
                    // the enable label.
                    accountPushSettings.disabled_until > 0 -> {
                        "${getString(R.string.settings_notifications_enable)} ${AppUtils.formatDateTime(ctx, accountPushSettings.disabled_until)}"
                    }
                    else -> ""
                }

                dndItems.add(SettingsTextUnderTextView(ctx).also { item ->
                    item.bind(
                        getString(R.string.settings_do_disturb),
                        dndUntil,
                        WeakReference(doNotDisturbClickListener)
                    )
                })
            }

            // Notifications
            val isMessageEnabled = accountPushSettings.isEnableMessages
            messageItems.add(SwitcherView(ctx).also { item ->
                item.bindText(
                    isMessageEnabled,
                    getString(R.string.settings_new_messages), object : SwitcherView.OnCheckedListener {
                        // The shared accountPushSettings is changed in place before the save. The
                        // whole settings object is sent, not just this key, and it is also handed
                        // to the callback.
                        override fun onCheckedChanged(isChecked: Boolean) {
                            // This reads the fragment's current context at toggle time, not the
                            // ctx captured during the build. Any dialog previously stored in
                            // progressDialog is no longer reachable through the field.
                            progressDialog = LoadingDialog(context)
                            progressDialog?.show(
                                getString(R.string.loading),
                                LoadingDialog.ProgressTextColor.Black
                            )
                            if (isChecked) {
                                accountPushSettings.turnOnMsg()
                            } else {
                                accountPushSettings.turnOffMsg()
                            }
                            // This row's callback is AccountSettingsCallback, while each other
                            // switch passes its own callback class.
                            VkAccountApi.saveSettings(accountPushSettings.settings, callback = AccountSettingsCallback(this@SettingsFragment, isChecked, accountPushSettings))
                        }
                    })
            })
            // This divider is always added, because the chat switch always follows.
            messageItems.add(SettingsDividerView(ctx))

            // Multi-Chat
            val isChatEnabled = accountPushSettings.isEnableChat
            // Turn notifications for multichats
            messageItems.add(SwitcherView(ctx).also { item ->
                item.bindText(isChatEnabled, getString(R.string.settings_multichats), object : SwitcherView.OnCheckedListener {
                    // Same pattern as the messages switch: mutate, then save the full settings
                    // object.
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
                        VkAccountApi.saveSettings(accountPushSettings.settings, callback = PushSwitchApiCallback(isChecked, this@SettingsFragment, accountPushSettings))
                    }
                })
            })
            // This divider is added even when neither text row below is shown, leaving it as the
            // last item of the card.
            messageItems.add(SettingsDividerView(ctx))

            // Messages settings
            if (isMessageEnabled) {
                messageItems.add(SettingsTextUnderTextView(ctx).also { item ->
                    item.bind(
                        getString(R.string.settings_notification_text),
                        if (accountPushSettings.isEnableMessagesText) getString(R.string.settings_notification_name_text)
                        else getString(R.string.settings_notification_only_name),
                        WeakReference(devicesClickListener)
                    )
                })
            }

            // The separator is added only when both text rows are present, so one row alone never
            // gets a dangling divider.
            if (isMessageEnabled && isChatEnabled) {
                messageItems.add(SettingsDividerView(ctx))
            }

            // Multichats settings
            if (isChatEnabled) {
                messageItems.add(SettingsTextUnderTextView(ctx).also { item ->
                    item.bind(
                        getString(R.string.settings_notification_multichats_text),
                        if (accountPushSettings.isEnableChatText) getString(R.string.settings_notification_name_text)
                        else getString(R.string.settings_notification_only_name),
                        WeakReference(multichatsTextClickListener)
                    )
                })
            }

            // Likes
            val isLikeEnabled = accountPushSettings.isEnableLike
            // fr_of_fr is checked before off, so an array holding both shows the fr_of_fr label.
            // An array with neither, including an empty one, shows "enabled for all".
            val likeNotifications = when {
                accountPushSettings.settings.like.jsonArrayContains("fr_of_fr") -> getString(R.string.settings_notifications_fr_of_fr)
                accountPushSettings.settings.like.jsonArrayContains("off") -> getString(R.string.settings_notifications_disabled)
                else -> getString(R.string.settings_notifications_enabled_all)
            }
            // A SwitchRowView does not save directly. The toggle opens a choice dialog, and the
            // listener gets the shared settings, the requested state and the row's callback.
            activityItems.add(SwitchRowView(ctx).also { item ->
                item.bind(isLikeEnabled, getString(R.string.settings_likes), likeNotifications, object : SwitchRowView.ToggleListener {
                    override fun onToggle(isChecked: Boolean, callback: APIManager.ActionCallback?) {
                        DialogHelper.showFrOfFrDialog(context, getString(R.string.settings_likes), getString(R.string.cancel),
                            PushSettingsChoiceListener(this@SettingsFragment, accountPushSettings, isChecked, callback)
                        )
                    }
                })
            })
            activityItems.add(SettingsDividerView(ctx))

            // Reposts
            val isRepostEnabled = accountPushSettings.isEnableRepost
            // Same precedence as likes: fr_of_fr wins over off, and anything else means all.
            val repostNotifications = when {
                accountPushSettings.settings.repost.jsonArrayContains("fr_of_fr") -> getString(R.string.settings_notifications_fr_of_fr)
                accountPushSettings.settings.repost.jsonArrayContains("off") -> getString(R.string.settings_notifications_disabled)
                else -> getString(R.string.settings_notifications_enabled_all)
            }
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
            val isWallPostEnabled = accountPushSettings.isEnableWallPost
            // Plain switch rows save at once with a loading dialog, while SwitchRowView rows go
            // through a dialog first.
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
                        VkAccountApi.saveSettings(accountPushSettings.settings, callback = NewsPushSettingsCallback(isChecked, this@SettingsFragment, accountPushSettings))
                    }
                })
            })
            activityItems.add(SettingsDividerView(ctx))

            // Wall publish
            val isWallPublishEnabled = accountPushSettings.isEnableWallPublish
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
                        VkAccountApi.saveSettings(accountPushSettings.settings, callback = StoriesPushSettingsCallback(isChecked, this@SettingsFragment, accountPushSettings))
                    }
                })
            })
            activityItems.add(SettingsDividerView(ctx))

            // Comments
            val isCommentEnabled = accountPushSettings.isEnableComment
            // Same precedence as likes and reposts.
            val commentNotifications = when {
                accountPushSettings.settings.comment.jsonArrayContains("fr_of_fr") -> getString(R.string.settings_notifications_fr_of_fr)
                accountPushSettings.settings.comment.jsonArrayContains("off") -> getString(R.string.settings_notifications_disabled)
                else -> getString(R.string.settings_notifications_enabled_all)
            }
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
            val isMentionEnabled = accountPushSettings.isEnableMention
            // Same precedence as likes and reposts.
            val mentionNotifications = when {
                accountPushSettings.settings.mention.jsonArrayContains("fr_of_fr") -> getString(R.string.settings_notifications_fr_of_fr)
                accountPushSettings.settings.mention.jsonArrayContains("off") -> getString(R.string.settings_notifications_disabled)
                else -> getString(R.string.settings_notifications_enabled_all)
            }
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
            val isReplyEnabled = accountPushSettings.isEnableReply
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
                        VkAccountApi.saveSettings(accountPushSettings.settings, callback = FriendsRequestCallback(isChecked, this@SettingsFragment, accountPushSettings))
                    }
                })
            })
            activityItems.add(SettingsDividerView(ctx))

            // Friend accepted
            val isFriendAcceptedEnabled = accountPushSettings.isEnableFriendAccepted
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
                        VkAccountApi.saveSettings(accountPushSettings.settings, callback = PasswordChangeCallback(isChecked, this@SettingsFragment, accountPushSettings))
                    }
                })
            })
            activityItems.add(SettingsDividerView(ctx))

            // Friend requests
            val isFriendEnabled = accountPushSettings.isEnableFriend
            // Friend requests use "mutual" instead of fr_of_fr, and mutual takes precedence over
            // off.
            val friendNotifications = when {
                accountPushSettings.settings.friend.jsonArrayContains("mutual") -> getString(R.string.settings_notifications_mutual)
                accountPushSettings.settings.friend.jsonArrayContains("off") -> getString(R.string.settings_notifications_disabled)
                else -> getString(R.string.settings_notifications_enabled_all)
            }
            activityItems.add(SwitchRowView(ctx).also { item ->
                item.bind(isFriendEnabled, getString(R.string.settings_friend_request), friendNotifications, object : SwitchRowView.ToggleListener {
                    override fun onToggle(isChecked: Boolean, callback: APIManager.ActionCallback?) {
                        // Uses the mutual dialog rather than the fr_of_fr dialog used by likes,
                        // reposts, comments and mentions.
                        DialogHelper.showMutualDialog(context, getString(R.string.settings_friend_request), getString(R.string.cancel),
                            SoundDialogListener(this@SettingsFragment, accountPushSettings, isChecked, callback)
                        )
                    }
                })
            })
            // Divider before the group rows. Birthdays is last and adds no divider, so the
            // activity card does not end with a separator.
            activityItems.add(SettingsDividerView(ctx))

            // Group accepted
            val isGroupAcceptedEnabled = accountPushSettings.isEnableGroupAccepted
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
                        VkAccountApi.saveSettings(accountPushSettings.settings, callback = PushSettingsApiCallback(isChecked, this@SettingsFragment, accountPushSettings))
                    }
                })
            })
            activityItems.add(SettingsDividerView(ctx))

            // Group invites
            val isGroupInviteEnabled = accountPushSettings.isEnableGroupInvite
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
                        VkAccountApi.saveSettings(accountPushSettings.settings, callback = PushToggleApiCallback(isChecked, this@SettingsFragment, accountPushSettings))
                    }
                })
            })
            activityItems.add(SettingsDividerView(ctx))

            // Birthdays
            val isBirthdayEnabled = accountPushSettings.isEnableBirthday
            // Last row of the activity card, deliberately without a trailing divider.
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
                        VkAccountApi.saveSettings(accountPushSettings.settings, callback = PushSettingsSaveCallback(isChecked, this@SettingsFragment, accountPushSettings))
                    }
                })
            })

            // System notification settings on Oreo and later, sound and vibration summaries before
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O onward this single row replaces both sound and vibration
                // summaries.
                systemItems.add(IconTextView2(ctx).also { icon ->
                    icon.bind(R.drawable.outline_notifications_active_24, getString(R.string.settings_notifications_title),
                        showShortName = true, listener = WeakReference(friendsClickListener))
                })
            } else {
                // Messages effects
                val isVibrateMsg = PrefsHelper.getScopedBoolean(ctx.applicationContext, "msg_vibrate", false)
                val isDisplayMsg = PrefsHelper.getScopedBoolean(ctx.applicationContext, "msg_banners", false)

                val isMessagesSoundEnabled = accountPushSettings.isEnableMessagesSound
                // Four outcomes. Sound and vibration together give "sounds and vibrate". Sound
                // alone gives the sounds text. Vibration alone gives the vibrate text. Neither
                // gives settings_disabled. For example, sound on with msg_vibrate unset shows only
                // the sounds text.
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
                // The messages summary row uses loginClickListener as its click handler.
                systemItems.add(TextSubtextItemView(ctx).also { item ->
                    item.bind(getString(R.string.title_messages), enableMessagesInfo, true, WeakReference(loginClickListener))
                })
                // Separates the messages summary from the dialogs summary in the system card.
                systemItems.add(SettingsDividerView(ctx))
                ArrayList<Any?>()

                // Multi-Chat effects
                val isVibrateChat = PrefsHelper.getScopedBoolean(ctx.applicationContext, "chat_vibrate", false)
                val isDisplayChat = PrefsHelper.getScopedBoolean(ctx.applicationContext, "chat_banners", false)

                val isChatSoundEnabled = accountPushSettings.isEnableChatSound
                // Same four-way summary as messages, built from chat sound and chat_vibrate.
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
                // Last row of the system card, with no trailing divider.
                systemItems.add(TextSubtextItemView(ctx).also { item ->
                    item.bind(getString(R.string.settings_dialogs), enableChatsInfo, true, WeakReference(dialogsClickListener))
                })
            }
        }

        // Runs even when context was null, so the adapter is left with four cards either way.
        adapter?.items?.clear()
        adapter?.items?.add(MixedItemAdapter.CardItem(dndItems))
        adapter?.items?.add(MixedItemAdapter.CardItem(messageItems))
        adapter?.items?.add(MixedItemAdapter.CardItem(activityItems))
        adapter?.items?.add(MixedItemAdapter.CardItem(systemItems))

        // Assigning the adapter again makes the RecyclerView rebind from scratch, since every card
        // was replaced rather than updated.
        recyclerView.adapter = adapter
        recyclerView.adapter?.notifyDataSetChanged()
    }

}
