/*
 * Edits and stores per-account push notification preferences held in an AccountPushSettings
 * object. Each category (msg, chat, friend, like, repost and so on) lives on the nested settings
 * object as a JSONArray of mode strings such as "on", "off", "no_text", "no_sound", "fr_of_fr" or
 * "mutual". Mutator extensions on AccountPushSettings replace one category's array in memory. The
 * matching Context.save* extensions call that mutator and then saveSettings, which writes the
 * whole object as a scoped preference string under KEY_PUSH_SETTINGS, and loadSettings reads it
 * back or falls back to createDefaultSettings. PushSettingsUtil exposes the same operations as
 * plain functions that take the Context or settings as a parameter.
 */
package app.kontakt.extensions

import android.content.Context
import app.util.PrefsHelper
import com.alsarex.kontakt.model.AccountPushSettings
import com.vk.sdk.api.model.VKList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Preference key shared by saveSettings and loadSettings; if it is changed, loadSettings no longer
 * finds values written under the old key and returns defaults.
 */
const val KEY_PUSH_SETTINGS = "push_settings"

/**
 * The mutator runs before saveSettings, so the stored string already holds the new msg array; the
 * caller's instance is changed in place as well as persisted.
 */
fun Context.saveToggleMsgText(accountPushSettings: AccountPushSettings) {
    accountPushSettings.toggleMsgText()
    saveSettings(accountPushSettings)
}

/**
 * The result depends only on whether msg holds "no_text". For example, ["no_sound","no_text"]
 * becomes ["no_text","no_text"], while ["on"], ["off"] or ["no_sound","no_sound"] become ["on"].
 * The old array is replaced, not edited.
 */
fun AccountPushSettings.toggleMsgText() {
    val msgNoTextArray = JSONArray()
    msgNoTextArray.put("no_text")
    msgNoTextArray.put("no_text")

    val msgTextArray = JSONArray()
    msgTextArray.put("on")

    // Only this containment check picks which of the two prepared arrays is assigned; neither
    // array is built from the current contents of msg.
    if(NavigationUtils.jsonArrayContains(settings.msg, "no_text")) {
        settings.msg = msgNoTextArray
    } else {
        settings.msg = msgTextArray
    }
}

fun Context.saveRepostFriendsOfFriends(accountPushSettings: AccountPushSettings) {
    accountPushSettings.setRepostFriendsOfFriends()
    saveSettings(accountPushSettings)
}

/**
 * Replaces repost with the two-element array ["fr_of_fr","fr_of_fr"] whatever its current value,
 * so an earlier "on" or "off" is discarded.
 */
fun AccountPushSettings.setRepostFriendsOfFriends() {
    val frOfFrArray = JSONArray()
    frOfFrArray.put("fr_of_fr")
    frOfFrArray.put("fr_of_fr")

    settings.repost = frOfFrArray
}

fun Context.saveToggleMsgSound(accountPushSettings: AccountPushSettings) {
    accountPushSettings.toggleMsgSound()
    saveSettings(accountPushSettings)
}

/**
 * Keyed on "no_sound": ["no_sound","no_text"] becomes ["no_sound","no_sound"], which drops the
 * "no_text" flag, while ["on"] or ["no_text","no_text"] becomes ["on"].
 */
fun AccountPushSettings.toggleMsgSound() {
    val noSoundArray = JSONArray()
    noSoundArray.put("no_sound")
    noSoundArray.put("no_sound")

    val soundArray = JSONArray()
    soundArray.put("on")

    if (NavigationUtils.jsonArrayContains(settings.msg, "no_sound")) {
        settings.msg = noSoundArray
    } else {
        settings.msg = soundArray
    }
}

fun Context.saveTurnOnWallPost(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOnWallPost()
    saveSettings(accountPushSettings)
}

/**
 * Like the other turnOn and turnOff mutators, this assigns a fresh single-element array, so any
 * mode flags previously in wall_post are lost.
 */
fun AccountPushSettings.turnOnWallPost() {
    settings.wall_post = JSONArray().put("on")
}

fun Context.saveTurnOffReply(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOffReply()
    saveSettings(accountPushSettings)
}

fun Context.saveTurnOnWallPublish(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOnWallPublish()
    saveSettings(accountPushSettings)
}

/**
 * Assigns ["off"] to reply; saveTurnOffReply above relies on this and then persists the result.
 */
fun AccountPushSettings.turnOffReply() {
    settings.reply = JSONArray().put("off")
}

fun AccountPushSettings.turnOnWallPublish() {
    settings.wall_publish = JSONArray().put("on")
}

fun Context.saveTurnOffRepost(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOffRepost()
    saveSettings(accountPushSettings)
}

/**
 * Every Context.save* extension in this file ends here. The whole object is serialised through
 * toJsonObject().toString() and rewritten under one key, so the last call to save wins for all
 * categories at once, not just the one that was changed.
 */
fun Context.saveSettings(accountPushSettings: AccountPushSettings) {
    PrefsHelper.putScopedString(
            this,
            KEY_PUSH_SETTINGS,
            accountPushSettings.toJsonObject().toString())
}

/**
 * Assigns ["off"] to repost; setRepostFriendsOfFriends and turnOnRepost overwrite it completely.
 */
fun AccountPushSettings.turnOffRepost() {
    settings.repost = JSONArray().put("off")
}

fun Context.saveTurnOffWallPost(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOffWallPost()
    saveSettings(accountPushSettings)
}

fun AccountPushSettings.turnOffWallPost() {
    settings.wall_post = JSONArray().put("off")
}

fun Context.saveTurnOffWallPublish(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOffWallPublish()
    saveSettings(accountPushSettings)
}

fun AccountPushSettings.turnOffWallPublish() {
    settings.wall_publish = JSONArray().put("off")
}

fun Context.saveTurnOnBirthday(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOnBirthday()
    saveSettings(accountPushSettings)
}

fun AccountPushSettings.turnOnBirthday() {
    settings.birthday = JSONArray().put("on")
}

fun Context.saveTurnOnChat(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOnChat()
    saveSettings(accountPushSettings)
}

fun AccountPushSettings.turnOnChat() {
    settings.chat = JSONArray().put("on")
}

fun Context.saveCycleChatSoundMode(accountPushSettings: AccountPushSettings) {
    accountPushSettings.cycleChatSoundMode()
    saveSettings(accountPushSettings)
}

/**
 * If chat holds "no_text", it becomes ["no_sound","no_text"]; otherwise it becomes
 * ["no_sound","no_sound"]. Trace: the default ["on"] gives ["no_sound","no_sound"], and calling
 * again gives the same array because it still holds no "no_text". Starting from
 * ["no_text","no_text"] gives ["no_sound","no_text"]. Only noTextArray or noSoundArray is ever
 * assigned here.
 */
fun AccountPushSettings.cycleChatSoundMode() {
    val noTextArray = JSONArray()
    noTextArray.put("no_sound")
    noTextArray.put("no_text")

    val noSoundArray = JSONArray()
    noSoundArray.put("no_sound")
    noSoundArray.put("no_sound")

    val bothArray = JSONArray()
    bothArray.put("no_text")
    bothArray.put("no_text")

    // The branch reads chat before it is reassigned, so the outcome depends on the state left by
    // the previous mutator or by loadSettings.
    if (NavigationUtils.jsonArrayContains(settings.chat, "no_text")) {
        settings.chat = noTextArray
    } else {
        settings.chat = noSoundArray
    }
}

fun Context.saveCycleChatTextMode(accountPushSettings: AccountPushSettings) {
    accountPushSettings.cycleChatTextMode()
    saveSettings(accountPushSettings)
}

/**
 * Keyed on "no_sound": ["no_sound","no_sound"] becomes ["no_sound","no_text"], while ["on"] or
 * ["no_text","no_text"] becomes ["no_text","no_text"]. A second call on ["no_text","no_text"]
 * leaves it unchanged, and a call on ["no_sound","no_text"] keeps that value.
 */
fun AccountPushSettings.cycleChatTextMode() {
    val noTextArray = JSONArray()
    noTextArray.put("no_sound")
    noTextArray.put("no_text")

    val noSoundArray = JSONArray()
    noSoundArray.put("no_sound")
    noSoundArray.put("no_sound")

    val bothArray = JSONArray()
    bothArray.put("no_text")
    bothArray.put("no_text")

    if (NavigationUtils.jsonArrayContains(settings.chat, "no_sound")) {
        settings.chat = noTextArray
    } else {
        settings.chat = bothArray
    }
}

fun Context.saveTurnOnComment(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOnComment()
    saveSettings(accountPushSettings)
}

fun AccountPushSettings.turnOnComment() {
    settings.comment = JSONArray().put("on")
}

fun Context.saveSetCommentFriendsOfFriends(accountPushSettings: AccountPushSettings) {
    accountPushSettings.setCommentFriendsOfFriends()
    saveSettings(accountPushSettings)
}

/**
 * Replaces comment with ["fr_of_fr","fr_of_fr"] regardless of its current state.
 */
fun AccountPushSettings.setCommentFriendsOfFriends() {
    val frOfFrArray = JSONArray()
    frOfFrArray.put("fr_of_fr")
    frOfFrArray.put("fr_of_fr")

    settings.comment = frOfFrArray
}

fun Context.saveTurnOnFriend(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOnFriend()
    saveSettings(accountPushSettings)
}

/**
 * Builds an in-memory object only and writes nothing to preferences; loadSettings returns it when
 * nothing is stored, and it stays unsaved until a save* call or saveSettings runs.
 */
fun createDefaultSettings(): AccountPushSettings {
    val settings = AccountPushSettings()
    settings.settings = AccountPushSettings.PushNotificationsSettings(
            buildDefaultSettingsJson()
    )
    settings.disabled = false
    settings.disabled_until = 0L
    // An empty VKList is assigned rather than leaving conversations unset, so the default object
    // has a list that callers can iterate.
    settings.conversations = VKList()

    return settings
}

fun AccountPushSettings.turnOnFriend() {
    settings.friend = JSONArray().put("on")
}

/**
 * Produces twenty category keys. Eighteen map to ["on"], while app_request and sdk_open map to
 * ["off"]. Only onArray and offArray end up in the returned object.
 */
fun buildDefaultSettingsJson(): JSONObject {
    val frOfFrArray = JSONArray()
    frOfFrArray.put("fr_of_fr")

    val noBothArray = JSONArray()
    noBothArray.put("no_sound")
    noBothArray.put("no_text")

    val noSoundArray = JSONArray()
    noSoundArray.put("no_sound")
    noSoundArray.put("no_sound")

    val noTextArray = JSONArray()
    noTextArray.put("no_text")
    noTextArray.put("no_text")

    val mutualArray = JSONArray()
    mutualArray.put("mutual")

    val onArray = JSONArray()
    onArray.put("on")

    val offArray = JSONArray()
    offArray.put("off")

    // The same onArray instance is stored under eighteen keys of this JSONObject, so an in-place
    // put on one of them would appear under all of them; the mutators in this file assign new
    // arrays instead of editing existing ones.
    val defaultSettingsMap = JSONObject()
    defaultSettingsMap.put("msg", onArray)
    defaultSettingsMap.put("chat", onArray)
    defaultSettingsMap.put("friend", onArray)
    defaultSettingsMap.put("friend_found", onArray)
    defaultSettingsMap.put("friend_accepted", onArray)
    defaultSettingsMap.put("reply", onArray)
    defaultSettingsMap.put("comment", onArray)
    defaultSettingsMap.put("mention", onArray)
    defaultSettingsMap.put("like", onArray)
    defaultSettingsMap.put("repost", onArray)
    defaultSettingsMap.put("wall_post", onArray)
    defaultSettingsMap.put("wall_publish", onArray)
    defaultSettingsMap.put("group_invite", onArray)
    defaultSettingsMap.put("group_accepted", onArray)
    defaultSettingsMap.put("event_soon", onArray)
    defaultSettingsMap.put("tag_photo", onArray)
    defaultSettingsMap.put("app_request", offArray)
    defaultSettingsMap.put("sdk_open", offArray)
    defaultSettingsMap.put("new_post", onArray)
    defaultSettingsMap.put("birthday", onArray)

    return defaultSettingsMap
}

fun Context.saveTurnOnFriendAccepted(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOnFriendAccepted()
    saveSettings(accountPushSettings)
}

/**
 * Each call returns a new AccountPushSettings, so edits to one loaded instance are not seen by
 * another until they are saved and loaded again.
 */
fun Context.loadSettings(): AccountPushSettings {
    val stored = PrefsHelper.getScopedString(this, KEY_PUSH_SETTINGS, "")
    // isNullOrEmpty treats both a null result and the empty default as "nothing stored", and
    // either case yields createDefaultSettings().
    return if (stored.isNullOrEmpty()) {
        createDefaultSettings()
    } else {
        // JSONObject(String) throws JSONException on malformed text, and nothing here catches it,
        // so a corrupt stored value propagates to the caller instead of falling back to defaults.
        AccountPushSettings(JSONObject(stored))
    }
}

fun AccountPushSettings.turnOnFriendAccepted() {
    settings.friend_accepted = JSONArray().put("on")
}

fun Context.saveTurnOffBirthday(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOffBirthday()
    saveSettings(accountPushSettings)
}

fun Context.saveSetFriendMutual(accountPushSettings: AccountPushSettings) {
    accountPushSettings.setFriendMutual()
    saveSettings(accountPushSettings)
}

fun AccountPushSettings.turnOffBirthday() {
    settings.birthday = JSONArray().put("off")
}

/**
 * Replaces friend with ["mutual","mutual"]; turnOnFriend and turnOffFriend overwrite it with
 * single-element arrays.
 */
fun AccountPushSettings.setFriendMutual() {
    val mutualArray = JSONArray()
    mutualArray.put("mutual")
    mutualArray.put("mutual")

    settings.friend = mutualArray
}

fun Context.saveTurnOffChat(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOffChat()
    saveSettings(accountPushSettings)
}

fun Context.saveTurnOnGroupAccepted(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOnGroupAccepted()
    saveSettings(accountPushSettings)
}

/**
 * After this, chat is ["off"], which holds neither "no_text" nor "no_sound", so a following
 * toggleChatText or toggleChatSoundOrOn sets ["on"].
 */
fun AccountPushSettings.turnOffChat() {
    settings.chat = JSONArray().put("off")
}

fun AccountPushSettings.turnOnGroupAccepted() {
    settings.group_accepted = JSONArray().put("on")
}

fun Context.saveToggleChatText(accountPushSettings: AccountPushSettings) {
    accountPushSettings.toggleChatText()
    saveSettings(accountPushSettings)
}

fun Context.saveTurnOnGroupInvite(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOnGroupInvite()
    saveSettings(accountPushSettings)
}

/**
 * Same rule as toggleMsgText but applied to chat: a chat array holding "no_text" becomes
 * ["no_text","no_text"], and anything else becomes ["on"].
 */
fun AccountPushSettings.toggleChatText() {

    val msgNoTextArray = JSONArray()
    msgNoTextArray.put("no_text")
    msgNoTextArray.put("no_text")

    val msgTextArray = JSONArray()
    msgTextArray.put("on")

    if(NavigationUtils.jsonArrayContains(settings.chat, "no_text")) {
        settings.chat = msgNoTextArray
    } else {
        settings.chat = msgTextArray
    }
}

fun AccountPushSettings.turnOnGroupInvite() {
    settings.group_invite = JSONArray().put("on")
}

fun Context.saveToggleChatSoundOrOn(accountPushSettings: AccountPushSettings) {
    accountPushSettings.toggleChatSoundOrOn()
    saveSettings(accountPushSettings)
}

fun Context.saveTurnOnLike(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOnLike()
    saveSettings(accountPushSettings)
}

/**
 * Keyed on "no_sound": ["no_sound","no_text"] becomes the single-element ["no_sound"], while
 * ["on"], ["off"] or ["no_text","no_text"] becomes ["on"]. A second call on ["no_sound"] keeps
 * ["no_sound"].
 */
fun AccountPushSettings.toggleChatSoundOrOn() {
    val chatSoundArray = JSONArray()
    chatSoundArray.put("no_sound")

    if (NavigationUtils.jsonArrayContains(settings.chat, "no_sound")) {
        settings.chat = chatSoundArray
    } else {
        settings.chat = JSONArray().put("on")
    }
}

fun AccountPushSettings.turnOnLike() {
    settings.like = JSONArray().put("on")
}

fun Context.saveTurnOffComment(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOffComment()
    saveSettings(accountPushSettings)
}

fun Context.saveSetLikeFriendsOfFriends(accountPushSettings: AccountPushSettings) {
    accountPushSettings.setLikeFriendsOfFriends()
    saveSettings(accountPushSettings)
}

fun AccountPushSettings.turnOffComment() {
    settings.comment = JSONArray().put("off")
}

/**
 * Replaces like with ["fr_of_fr","fr_of_fr"], discarding any earlier "on" or "off".
 */
fun AccountPushSettings.setLikeFriendsOfFriends() {
    val frOfFrArray = JSONArray()
    frOfFrArray.put("fr_of_fr")
    frOfFrArray.put("fr_of_fr")

    settings.like = frOfFrArray
}

fun Context.saveTurnOffFriend(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOffFriend()
    saveSettings(accountPushSettings)
}

fun Context.saveTurnOnMention(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOnMention()
    saveSettings(accountPushSettings)
}

/**
 * Assigns ["off"] to friend, replacing a "mutual" setting as well as "on".
 */
fun AccountPushSettings.turnOffFriend() {
    settings.friend = JSONArray().put("off")

}

fun AccountPushSettings.turnOnMention() {
    settings.mention = JSONArray().put("on")
}

fun Context.saveTurnOffFriendAccepted(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOffFriendAccepted()
    saveSettings(accountPushSettings)
}

fun Context.saveSetMentionFriendsOfFriends(accountPushSettings: AccountPushSettings) {
    accountPushSettings.setMentionFriendsOfFriends()
    saveSettings(accountPushSettings)
}

fun AccountPushSettings.turnOffFriendAccepted() {
    settings.friend_accepted = JSONArray().put("off")
}

/**
 * Replaces mention with ["fr_of_fr","fr_of_fr"]; turnOnMention and turnOffMention overwrite it
 * with single-element arrays.
 */
fun AccountPushSettings.setMentionFriendsOfFriends() {
    val frOfFrArray = JSONArray()
    frOfFrArray.put("fr_of_fr")
    frOfFrArray.put("fr_of_fr")

    settings.mention = frOfFrArray
}

fun Context.saveTurnOffGroupAccepted(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOffGroupAccepted()
    saveSettings(accountPushSettings)
}

fun Context.saveTurnOnMsg(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOnMsg()
    saveSettings(accountPushSettings)
}

fun AccountPushSettings.turnOffGroupAccepted() {
    settings.group_accepted = JSONArray().put("off")
}

/**
 * Resets msg to ["on"], which clears any "no_text" or "no_sound" flag, so a following
 * toggleMsgText or toggleMsgSound also yields ["on"].
 */
fun AccountPushSettings.turnOnMsg() {
    settings.msg = JSONArray().put("on")
}

fun Context.saveTurnOffGroupInvite(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOffGroupInvite()
    saveSettings(accountPushSettings)
}

fun Context.saveToggleMsgTextMode(accountPushSettings: AccountPushSettings) {
    accountPushSettings.toggleMsgTextMode()
    saveSettings(accountPushSettings)
}

fun AccountPushSettings.turnOffGroupInvite() {
    settings.group_invite = JSONArray().put("off")
}

/**
 * The same rule as cycleChatSoundMode applied to msg: msg holding "no_text" becomes
 * ["no_sound","no_text"], and anything else becomes ["no_sound","no_sound"]. For example, ["on"]
 * gives ["no_sound","no_sound"], and repeating the call keeps that array.
 */
fun AccountPushSettings.toggleMsgTextMode() {
    val noTextArray = JSONArray()
    noTextArray.put("no_sound")
    noTextArray.put("no_text")

    val noSoundArray = JSONArray()
    noSoundArray.put("no_sound")
    noSoundArray.put("no_sound")

    val bothArray = JSONArray()
    bothArray.put("no_text")
    bothArray.put("no_text")

    if(NavigationUtils.jsonArrayContains(settings.msg, "no_text")) {
        settings.msg = noTextArray
    } else {
        settings.msg = noSoundArray
    }
}

fun Context.saveTurnOffLike(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOffLike()
    saveSettings(accountPushSettings)
}

fun Context.saveToggleMsgSoundMode(accountPushSettings: AccountPushSettings) {
    accountPushSettings.toggleMsgSoundMode()
    saveSettings(accountPushSettings)
}

fun AccountPushSettings.turnOffLike() {
    settings.like = JSONArray().put("off")
}

/**
 * Keyed on "no_sound": ["no_sound","no_sound"] becomes ["no_sound","no_text"], while ["on"]
 * becomes ["no_text","no_text"]. Calling again on ["no_text","no_text"] keeps it, because it holds
 * no "no_sound".
 */
fun AccountPushSettings.toggleMsgSoundMode() {
    val noBothArray = JSONArray()
    noBothArray.put("no_sound")
    noBothArray.put("no_text")

    val noSoundArray = JSONArray()
    noSoundArray.put("no_sound")
    noSoundArray.put("no_sound")

    val bothArray = JSONArray()
    bothArray.put("no_text")
    bothArray.put("no_text")

    if (NavigationUtils.jsonArrayContains(settings.msg, "no_sound")) {
        settings.msg = noBothArray
    } else {
        settings.msg = bothArray
    }
}

fun Context.saveTurnOffMention(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOffMention()
    saveSettings(accountPushSettings)
}

fun Context.saveTurnOnReply(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOnReply()
    saveSettings(accountPushSettings)
}

fun AccountPushSettings.turnOffMention() {
    settings.mention = JSONArray().put("off")
}

fun AccountPushSettings.turnOnReply() {
    settings.reply = JSONArray().put("on")
}

fun Context.saveTurnOffMsg(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOffMsg()
    saveSettings(accountPushSettings)
}

fun Context.saveTurnOnRepost(accountPushSettings: AccountPushSettings) {
    accountPushSettings.turnOnRepost()
    saveSettings(accountPushSettings)
}

/**
 * After this, msg is ["off"]; because that array holds no mode flags, toggleMsgText and
 * toggleMsgSound both turn it into ["on"].
 */
fun AccountPushSettings.turnOffMsg() {
    settings.msg = JSONArray().put("off")
}

fun AccountPushSettings.turnOnRepost() {
    settings.repost = JSONArray().put("on")
}

/**
 * Stateless forwarders: each member calls the extension of the same name, with the context or
 * settings parameter as its receiver. Members whose names lack the save prefix, apart from
 * loadSettings, only change the object in memory; persisting those changes needs a separate
 * saveSettings call.
 */
object PushSettingsUtil {

    fun cycleChatSoundMode(settings: AccountPushSettings) = settings.cycleChatSoundMode()

    fun cycleChatTextMode(settings: AccountPushSettings) = settings.cycleChatTextMode()

    /**
     * Delegates to Context.loadSettings, so it has the same default fallback and the same
     * JSONException behaviour on a malformed stored string.
     */
    fun loadSettings(context: Context): AccountPushSettings = context.loadSettings()

    fun saveCycleChatSoundMode(context: Context, accountPushSettings: AccountPushSettings) = context.saveCycleChatSoundMode(accountPushSettings)

    fun saveCycleChatTextMode(context: Context, accountPushSettings: AccountPushSettings) = context.saveCycleChatTextMode(accountPushSettings)

    fun saveSetCommentFriendsOfFriends(context: Context, accountPushSettings: AccountPushSettings) = context.saveSetCommentFriendsOfFriends(accountPushSettings)

    fun saveSetLikeFriendsOfFriends(context: Context, accountPushSettings: AccountPushSettings) = context.saveSetLikeFriendsOfFriends(accountPushSettings)

    fun saveSetMentionFriendsOfFriends(context: Context, accountPushSettings: AccountPushSettings) = context.saveSetMentionFriendsOfFriends(accountPushSettings)

    /**
     * Persists whatever state the object holds, which lets a caller apply several non-saving
     * mutators and write them all with one preference write.
     */
    fun saveSettings(context: Context, accountPushSettings: AccountPushSettings) = context.saveSettings(accountPushSettings)

    fun saveToggleChatSoundOrOn(context: Context, accountPushSettings: AccountPushSettings) = context.saveToggleChatSoundOrOn(accountPushSettings)

    fun saveToggleChatText(context: Context, accountPushSettings: AccountPushSettings) = context.saveToggleChatText(accountPushSettings)

    fun saveToggleMsgSound(context: Context, accountPushSettings: AccountPushSettings) = context.saveToggleMsgSound(accountPushSettings)

    fun saveToggleMsgSoundMode(context: Context, accountPushSettings: AccountPushSettings) = context.saveToggleMsgSoundMode(accountPushSettings)

    fun saveToggleMsgText(context: Context, accountPushSettings: AccountPushSettings) = context.saveToggleMsgText(accountPushSettings)

    fun saveToggleMsgTextMode(context: Context, accountPushSettings: AccountPushSettings) = context.saveToggleMsgTextMode(accountPushSettings)

    fun saveTurnOffBirthday(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOffBirthday(accountPushSettings)

    fun saveTurnOffChat(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOffChat(accountPushSettings)

    fun saveTurnOffComment(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOffComment(accountPushSettings)

    fun saveTurnOffFriendAccepted(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOffFriendAccepted(accountPushSettings)

    fun saveTurnOffGroupAccepted(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOffGroupAccepted(accountPushSettings)

    fun saveTurnOffLike(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOffLike(accountPushSettings)

    fun saveTurnOffMention(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOffMention(accountPushSettings)

    fun saveTurnOffMsg(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOffMsg(accountPushSettings)

    fun saveTurnOffReply(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOffReply(accountPushSettings)

    fun saveTurnOffWallPost(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOffWallPost(accountPushSettings)

    fun saveTurnOffWallPublish(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOffWallPublish(accountPushSettings)

    fun saveTurnOnBirthday(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOnBirthday(accountPushSettings)

    fun saveTurnOnChat(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOnChat(accountPushSettings)

    fun saveTurnOnComment(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOnComment(accountPushSettings)

    fun saveTurnOnFriendAccepted(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOnFriendAccepted(accountPushSettings)

    fun saveTurnOnGroupAccepted(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOnGroupAccepted(accountPushSettings)

    fun saveTurnOnLike(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOnLike(accountPushSettings)

    fun saveTurnOnMention(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOnMention(accountPushSettings)

    fun saveTurnOnMsg(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOnMsg(accountPushSettings)

    fun saveTurnOnReply(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOnReply(accountPushSettings)

    fun saveTurnOnWallPost(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOnWallPost(accountPushSettings)

    fun saveTurnOnWallPublish(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOnWallPublish(accountPushSettings)

    fun setCommentFriendsOfFriends(settings: AccountPushSettings) = settings.setCommentFriendsOfFriends()

    fun setLikeFriendsOfFriends(settings: AccountPushSettings) = settings.setLikeFriendsOfFriends()

    fun setMentionFriendsOfFriends(settings: AccountPushSettings) = settings.setMentionFriendsOfFriends()

    fun setRepostFriendsOfFriends(settings: AccountPushSettings) = settings.setRepostFriendsOfFriends()

    /**
     * Changes chat only in memory; saveToggleChatSoundOrOn is the variant that also writes to
     * preferences.
     */
    fun toggleChatSoundOrOn(settings: AccountPushSettings) = settings.toggleChatSoundOrOn()

    fun toggleMsgSound(settings: AccountPushSettings) = settings.toggleMsgSound()

    fun toggleMsgSoundMode(settings: AccountPushSettings) = settings.toggleMsgSoundMode()

    fun toggleMsgText(settings: AccountPushSettings) = settings.toggleMsgText()

    fun toggleMsgTextMode(settings: AccountPushSettings) = settings.toggleMsgTextMode()

    fun turnOffComment(settings: AccountPushSettings) = settings.turnOffComment()

    fun turnOffLike(settings: AccountPushSettings) = settings.turnOffLike()

    fun turnOffMention(settings: AccountPushSettings) = settings.turnOffMention()

    fun turnOffRepost(settings: AccountPushSettings) = settings.turnOffRepost()

    fun turnOnComment(settings: AccountPushSettings) = settings.turnOnComment()

    fun turnOnLike(settings: AccountPushSettings) = settings.turnOnLike()

    fun turnOnMention(settings: AccountPushSettings) = settings.turnOnMention()

    fun turnOnRepost(settings: AccountPushSettings) = settings.turnOnRepost()
    /**
     * These friend and repost forwarders follow the same pattern as those above: the save variants
     * persist, and setFriendMutual, turnOffFriend and turnOnFriend change the object only in
     * memory.
     */
    fun saveRepostFriendsOfFriends(context: Context, accountPushSettings: AccountPushSettings) = context.saveRepostFriendsOfFriends(accountPushSettings)
    fun saveSetFriendMutual(context: Context, accountPushSettings: AccountPushSettings) = context.saveSetFriendMutual(accountPushSettings)
    fun saveTurnOffFriend(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOffFriend(accountPushSettings)
    fun saveTurnOffRepost(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOffRepost(accountPushSettings)
    fun saveTurnOnFriend(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOnFriend(accountPushSettings)
    fun saveTurnOnRepost(context: Context, accountPushSettings: AccountPushSettings) = context.saveTurnOnRepost(accountPushSettings)
    fun setFriendMutual(settings: AccountPushSettings) = settings.setFriendMutual()
    fun turnOffFriend(settings: AccountPushSettings) = settings.turnOffFriend()
    fun turnOnFriend(settings: AccountPushSettings) = settings.turnOnFriend()
}
