/*
 * Stores and reads account, profile, template, sticker, emoji and watching records in a Realm
 * database through extension functions on Realm, keeping most records as JSON strings keyed by a
 * record id plus the current account id (myId). Save functions follow one pattern: query for an
 * existing row, create it with a primary key when absent, then overwrite its fields and stamp the
 * current time. They call createObject and setters directly, so the caller must hold an open write
 * transaction. The resolve and collect functions walk messages, posts, comments and conversations
 * and fill in author objects from ProfileCache or stored rows through loadUser and loadGroup. Ids
 * they cannot find go into lists so the caller can fetch them and run the resolution again. Groups
 * share the user table under negated ids, and the watching tables take new ids from the current
 * maximum plus one.
 */
package app.kontakt.extensions

import app.util.AppUtils

import com.alsarex.kontakt.database.AccountStorage
import com.alsarex.kontakt.database.ActiveWatchingStorage
import com.alsarex.kontakt.database.MagazineStorage
import com.alsarex.kontakt.database.PaidWatchingStorage
import com.alsarex.kontakt.database.RecentEmojiStorage
import com.alsarex.kontakt.database.TemplateCategoriesStorage
import com.alsarex.kontakt.database.TemplateCategoryStorage
import com.alsarex.kontakt.database.UserStorage
import com.alsarex.kontakt.database.UserVkStickersStorage
import com.alsarex.kontakt.database.WatchingFriendsStorage
import com.alsarex.kontakt.database.WatchingStatusStorage
import com.alsarex.kontakt.database.WatchingStorage
import com.alsarex.kontakt.database.vo.RKStickerPack
import com.alsarex.kontakt.database.vo.RKeywordsStorage
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.KStickersKeywords
import com.alsarex.kontakt.model.KStickersPack
import com.alsarex.kontakt.model.KTemplate
import com.alsarex.kontakt.model.Magazine
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PinnedMessage
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.TemplateCategory
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.WatchingStatus
import com.vk.sdk.api.model.VKList

import api.APIManager

import app.data.ProfileCache

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort
import io.realm.exceptions.RealmFileException

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Returns null both when no account row exists and when its stored JSON is null or empty;
 * otherwise the text is parsed into a User, and malformed JSON throws JSONException to the caller
 * because nothing here catches it.
 */
fun Realm.loadAccountUser(id: Int): User? {
    val storage = where(AccountStorage::class.java).equalTo("id", id).findFirst() as AccountStorage?
    if (storage == null || storage.getUserJsonFields().isNullOrEmpty()) return null
    return User(JSONObject(storage.getUserJsonFields().toString()))
}

/**
 * Upserts the account row whose primary key is the account id itself, replacing the stored JSON
 * with jsonFields and stamping the current time; it creates and modifies managed objects, so it
 * must run inside a write transaction.
 */
fun Realm.saveAccountFields(id: Int, jsonFields: JSONObject) {
    val accountStorage = where(AccountStorage::class.java).equalTo("id", id).findFirst() as AccountStorage?
    if (accountStorage == null) {
        val storage: AccountStorage = createObject(AccountStorage::class.java, id)
        storage.setUserJsonFields(jsonFields.toString())
        storage.setLastUpdateTime(System.currentTimeMillis())
    } else {
        accountStorage.setUserJsonFields(jsonFields.toString())
        accountStorage.setLastUpdateTime(System.currentTimeMillis())
    }
}

/**
 * Builds a User for each watching row of this account, skipping rows whose jsonFields is null; an
 * empty table yields an empty list, and a malformed JSON string throws out of the loop instead of
 * being skipped.
 */
fun Realm.loadWatchingUsers(myId: Int): VKList<User> {
    val users = VKList<User>()
    queryWatchings(myId).let {
        for (i in it.indices) {
            if (it[i]?.jsonFields == null) continue
            users.add(User(JSONObject(it[i]?.jsonFields.toString())))
        }
    }
    return users
}

/**
 * Same walk as loadWatchingUsers over the magazine rows of the account: rows with null JSON are
 * skipped and parse errors are not caught.
 */
fun Realm.loadMagazines(myId: Int): VKList<Magazine> {
    val magazines = VKList<Magazine>()
    queryMagazines(myId).let {
        for (i in it.indices) {
            if (it[i]?.getJsonFields() == null) continue
            magazines.add(Magazine(JSONObject(it[i]?.getJsonFields().toString())))
        }
    }
    return magazines
}

/**
 * Fills message.peer, message.from and message.actionUser from local data only when they are still
 * null, then recurses into attached posts, comments and forwarded messages. Each id that neither
 * ProfileCache nor the database knows is appended as a positive id to usersIdsToLoad or
 * groupIdsToLoad, so the caller can fetch those and run this again. Unlike resolveMessageAuthors,
 * it records no target messages and does not visit reply_message.
 */
fun Realm.resolveMessageSenders(message: Message, usersIdsToLoad: ArrayList<Int>,
                                groupIdsToLoad: ArrayList<Int>, myId: Int) {
    if (message.peer == null) {
        // Only peer ids from 1 up to but not including 2,000,000,000 are looked up as users, and
        // negative ones as groups under the negated id; zero and larger values are left
        // unresolved. For example peerId -35 loads group 35, and if that group is unknown, 35 is
        // queued.
        if (message.peerId in 1L until 2_000_000_000L) {
            val user = loadUser(message.peerId.toInt(), myId)
            if (user == null) usersIdsToLoad.add(message.peerId.toInt())
            else message.peer = user
        } else if (message.peerId < 0) {
            val group = loadGroup(-message.peerId.toInt(), myId)
            if (group == null) {
                groupIdsToLoad.add(-message.peerId.toInt())

            } else {
                message.peer = group
            }
        }
    }
    // Sender ids follow the sign rule without an upper bound: positive means a user, negative a
    // group whose id is negated, and zero is skipped.
    if (message.from == null) {
        if (message.fromId > 0) {
            val user = loadUser(message.fromId, myId)
            if (user == null)
                usersIdsToLoad.add(message.fromId)
            else
                message.from = user
        } else if (message.fromId < 0) {
            val group = loadGroup(-message.fromId, myId)
            if (group == null) {
                groupIdsToLoad.add(-message.fromId)

            } else {
                message.from = group
            }
        }
    }
    // A null action gives member_id 0, so neither branch runs; the same expression is evaluated
    // again at each step instead of being held in a local.
    if ((message.action?.member_id ?: 0) > 0) {
        val user = loadUser(message.action?.member_id ?: 0, myId)
        if (user == null) usersIdsToLoad.add(message.action?.member_id ?: 0)
        else message.actionUser = user
    } else if ((message.action?.member_id ?: 0) < 0) {
        val group = loadGroup(-(message.action?.member_id ?: 0), myId)
        if (group == null) {
            groupIdsToLoad.add(-(message.action?.member_id ?: 0))
        } else {
            message.actionUser = group
        }
    }
    // Posts and comments are resolved against this message, and forwarded messages recurse, so ids
    // from the whole nested tree land in the same two lists; an id can be added more than once,
    // since nothing checks the lists for duplicates.
    message.posts.forEach {
        resolvePostAuthors(it, message, usersIdsToLoad, groupIdsToLoad, myId)
    }
    message.comments.forEach {
        val comment = it?.comment
        if (comment != null) {
            resolveCommentAuthor(comment, message, usersIdsToLoad, groupIdsToLoad, myId)
        }
    }
    message.fwdMessages.forEach {
        resolveMessageSenders(it, usersIdsToLoad, groupIdsToLoad, myId)
    }
}

/**
 * Resolves the owner, signer and from ids of a post and of each repost, looking them up even when
 * an object is already set. Whenever one cannot be found locally, the enclosing message is also
 * stored in targetMessages under message.id, so the caller knows which messages to resolve again
 * once the queued ids are loaded. Several misses for the same message overwrite one map entry.
 */
fun Realm.resolvePostAuthorsWithTargets(post: Post, message: Message,
                                        usersIdsToLoad: ArrayList<Int>,
                                        groupIdsToLoad: ArrayList<Int>,
                                        targetMessages: HashMap<Int, Message>, myId: Int) {
    if (post.owner_id > 0) {
        val user = loadUser(post.owner_id, myId)
        if (user == null) {
            usersIdsToLoad.add(post.owner_id)
            targetMessages[message.id] = message
        } else post.owner = user
    } else if (post.owner_id < 0) {
        val group = loadGroup(-post.owner_id, myId)
        if (group == null) {
            groupIdsToLoad.add(-post.owner_id)
            targetMessages[message.id] = message
        } else post.owner = group
    }
    if (post.signer_id > 0) {
        val user = loadUser(post.signer_id, myId)
        if (user == null) {
            usersIdsToLoad.add(post.signer_id)
            targetMessages[message.id] = message
        } else post.signer = user
    } else if (post.signer_id < 0) {
        val group = loadGroup(-post.signer_id, myId)
        if (group == null) {
            groupIdsToLoad.add(-post.signer_id)
            targetMessages[message.id] = message
        } else post.signer = group
    }
    if (post.from_id > 0) {
        val user = loadUser(post.from_id, myId)
        if (user == null) {
            usersIdsToLoad.add(post.from_id)
            targetMessages[message.id] = message
        } else post.from = user
    } else if (post.from_id < 0) {
        val group = loadGroup(-post.from_id, myId)
        if (group == null) {
            groupIdsToLoad.add(-post.from_id)
            targetMessages[message.id] = message
        } else post.from = group
    }
    // Reposts keep the same enclosing message, so a missing author deep in a repost chain still
    // marks the message the post was reached through.
    post.reposts.forEach {
        resolvePostAuthorsWithTargets(it, message, usersIdsToLoad, groupIdsToLoad, targetMessages, myId)
    }
}

/**
 * Performs the same owner, signer and from lookups as resolvePostAuthorsWithTargets, but a miss is
 * only queued in the id lists and no message is recorded; message is only passed on to the
 * reposts.
 */
fun Realm.resolvePostAuthors(post: Post, message: Message,
                             usersIdsToLoad: ArrayList<Int>,
                             groupIdsToLoad: ArrayList<Int>,
                             myId: Int) {
    if (post.owner_id > 0) {
        val user = loadUser(post.owner_id, myId)
        if (user == null)
            usersIdsToLoad.add(post.owner_id)
        else
            post.owner = user
    } else if (post.owner_id < 0) {
        val group = loadGroup(-post.owner_id, myId)
        if (group == null) {
            groupIdsToLoad.add(-post.owner_id)
        } else {
            post.owner = group
        }
    }
    if (post.signer_id > 0) {
        val user = loadUser(post.signer_id, myId)
        if (user == null)
            usersIdsToLoad.add(post.signer_id)
        else
            post.signer = user
    } else if (post.signer_id < 0) {
        val group = loadGroup(-post.signer_id, myId)
        if (group == null) {
            groupIdsToLoad.add(-post.signer_id)
        } else {
            post.signer = group
        }
    }
    if (post.from_id > 0) {
        val user = loadUser(post.from_id, myId)
        if (user == null)
            usersIdsToLoad.add(post.from_id)
        else
            post.from = user
    } else if (post.from_id < 0) {
        val group = loadGroup(-post.from_id, myId)
        if (group == null) {
            groupIdsToLoad.add(-post.from_id)
        } else {
            post.from = group
        }
    }
    post.reposts.forEach {
        resolvePostAuthors(it, message, usersIdsToLoad, groupIdsToLoad, myId)
    }
}

/**
 * Resolves one comment's from_id with the sign rule used throughout: positive ids load a user,
 * negative ones a group under the negated id, and zero does nothing. Thread replies are not
 * visited, unlike in resolveCommentAuthors.
 */
fun Realm.resolveCommentAuthor(comment: Comment,
                               message: Message,
                               usersIdsToLoad: ArrayList<Int>,
                               groupIdsToLoad: ArrayList<Int>,
                               myId: Int) {
    if (comment.from_id > 0) {
        val user = loadUser(comment.from_id, myId)
        if (user == null)
            usersIdsToLoad.add(comment.from_id)
        else
            comment.from = user
    } else if (comment.from_id < 0) {
        val group = loadGroup(-comment.from_id, myId)
        if (group == null) {
            groupIdsToLoad.add(-comment.from_id)
        } else {
            comment.from = group
        }
    }
}

/**
 * Resolves the comment's author, recording the message in targetMessages on a miss, and then walks
 * the comment's reply thread through resolveThreadCommentAuthors with the same lists and map.
 */
fun Realm.resolveCommentAuthors(comment: Comment,
                                message: Message,
                                usersIdsToLoad: ArrayList<Int>,
                                groupIdsToLoad: ArrayList<Int>,
                                targetMessages: HashMap<Int, Message>,
                                myId: Int) {
    if (comment.from_id > 0) {
        val user = loadUser(comment.from_id, myId)
        if (user == null) {
            usersIdsToLoad.add(comment.from_id)
            targetMessages[message.id] = message
        } else comment.from = user
    } else if (comment.from_id < 0) {
        val group = loadGroup(-comment.from_id, myId)
        if (group == null) {
            groupIdsToLoad.add(-comment.from_id)
            targetMessages[message.id] = message
        } else comment.from = group
    }
    resolveThreadCommentAuthors(this, myId, usersIdsToLoad, targetMessages, message, groupIdsToLoad, comment)
}

/**
 * Looks up the sender, the peer and the action member of a message unconditionally, overwriting
 * any objects already set, and records the message in targetMessages under its id whenever a
 * lookup misses. It then descends into posts, comments with their threads, forwarded messages and
 * the reply message, so one call covers the whole nested structure. Misses inside posts and
 * comments are attributed to this message, while forwards and replies recurse and so record the
 * inner message under its own id.
 */
fun Realm.resolveMessageAuthors(message: Message, usersIdsToLoad: ArrayList<Int>,
                                groupIdsToLoad: ArrayList<Int>,
                                targetMessages: HashMap<Int, Message>, myId: Int) {

    if (message.fromId > 0) {
        val user = loadUser(message.fromId, myId)
        if (user == null) {
            usersIdsToLoad.add(message.fromId)
            targetMessages[message.id] = message
        } else message.from = user
    } else if (message.fromId < 0) {
        val group = loadGroup(-message.fromId, myId)
        if (group == null) {
            groupIdsToLoad.add(-message.fromId)
            targetMessages[message.id] = message
        } else message.from = group
    }
    // Uses the same peer range as resolveMessageSenders: 1 through 1,999,999,999 are users,
    // negatives are groups, and other values are skipped.
    if (message.peerId in 1L until 2_000_000_000L) {
        val user = loadUser(message.peerId.toInt(), myId)
        if (user == null) {
            usersIdsToLoad.add(message.peerId.toInt())
            targetMessages[message.id] = message
        } else message.peer = user
    } else if (message.peerId < 0) {
        val group = loadGroup(-message.peerId.toInt(), myId)
        if (group == null) {
            groupIdsToLoad.add(-message.peerId.toInt())
            targetMessages[message.id] = message
        } else message.peer = group
    }

    if ((message.action?.member_id ?: 0) > 0) {
        val user = loadUser(message.action?.member_id ?: 0, myId)
        if (user == null) {
            usersIdsToLoad.add(message.action?.member_id ?: 0)
            targetMessages[message.id] = message
        } else message.actionUser = user
    } else if ((message.action?.member_id ?: 0) < 0) {
        val group = loadGroup(-(message.action?.member_id ?: 0), myId)
        if (group == null) {
            groupIdsToLoad.add(-(message.action?.member_id ?: 0))
            targetMessages[message.id] = message
        } else message.actionUser = group
    }
    message.posts.forEach {
        resolvePostAuthorsWithTargets(it, message, usersIdsToLoad, groupIdsToLoad, targetMessages, myId)
    }
    message.comments.forEach {
        val comment = it?.comment
        if (comment != null) {
            resolveCommentAuthors(comment, message, usersIdsToLoad, groupIdsToLoad, targetMessages, myId)
        }
    }

    message.fwdMessages.forEach {
        resolveMessageAuthors(it, usersIdsToLoad, groupIdsToLoad, targetMessages, myId)
    }

    // The non-null assertion is reached only after the null check, and a chain of replies is
    // followed as deep as it goes.
    if (message.reply_message != null) {
        resolveMessageAuthors(message.reply_message!!, usersIdsToLoad, groupIdsToLoad, targetMessages, myId)
    }
}

/**
 * Walks a comment's thread depth first: each item's author is resolved with the usual sign rule,
 * and then that item's own thread_items are visited, so replies nested at any depth are covered. A
 * miss queues the id and records the enclosing message. The parameter order differs from the
 * public functions, so every call must match it exactly.
 */
private fun resolveThreadCommentAuthors(realm: Realm, myId: Int, usersIdsToLoad: ArrayList<Int>, targetMessages: HashMap<Int, Message>, message: Message, groupIdsToLoad: ArrayList<Int>, comment: Comment) {
    for (i in comment.thread_items.indices) {
        if (comment.thread_items[i].from_id > 0) {
            val user = realm.loadUser(comment.thread_items[i].from_id, myId)
            if (user == null) {
                usersIdsToLoad.add(comment.thread_items[i].from_id)
                targetMessages[message.id] = message
            } else comment.thread_items[i].from = user
        } else if (comment.thread_items[i].from_id < 0) {
            val group = realm.loadGroup(-comment.thread_items[i].from_id, myId)
            if (group == null) {
                groupIdsToLoad.add(-comment.thread_items[i].from_id)
                targetMessages[message.id] = message
            } else comment.thread_items[i].from = group
        }
        resolveThreadCommentAuthors(realm, myId, usersIdsToLoad, targetMessages, message, groupIdsToLoad, comment.thread_items[i])
    }
}

/**
 * Resolves the pinned message author first, then turns each positive id in active_ids into a User
 * appended to active_users; a user that is not stored locally is queued, and the conversation is
 * recorded in targetConversations under that user id. Negative ids reach an empty branch and are
 * neither resolved nor queued. active_users is only ever added to here, so calling this twice
 * appends the found users again.
 */
fun Realm.resolveChatSettingsUsers(conversation: Conversation,
                                   chatSettings: Conversation.ChatSettings,
                                   usersIdsToLoad: ArrayList<Int>,
                                   groupIdsToLoad: ArrayList<Int>,
                                   targetConversations: HashMap<Int, Conversation>, myId: Int) {
    val pinnedMessage = chatSettings.pinned_message
    if (pinnedMessage != null) {
        resolvePinnedMessageAuthor(pinnedMessage, conversation, usersIdsToLoad, groupIdsToLoad, targetConversations, myId)
    }
    for (id in chatSettings.active_ids) {
        if (id > 0) {
            val user = loadUser(id, myId)
            if (user == null) {
                usersIdsToLoad.add(id)
                targetConversations[id] = conversation
            } else chatSettings.active_users.add(user)
        } else if (id < 0) {
        }
    }
}

/**
 * On a miss the conversation is keyed in targetConversations by the positive sender id for a user
 * and by the positive group id for a group; a missing group with from_id -8, for example, stores
 * key 8 and queues 8.
 */
fun Realm.resolvePinnedMessageAuthor(pinnedMessage: PinnedMessage, conversation: Conversation, usersIdsToLoad: ArrayList<Int>, groupIdsToLoad: ArrayList<Int>, targetConversations: HashMap<Int, Conversation>, myId: Int) {
    if (pinnedMessage.from_id > 0) {
        val user = loadUser(pinnedMessage.from_id, myId)
        if (user == null) {
            usersIdsToLoad.add(pinnedMessage.from_id)
            targetConversations[pinnedMessage.from_id] = conversation
        } else pinnedMessage.from = user
    } else if (pinnedMessage.from_id < 0) {
        val group = loadGroup(-pinnedMessage.from_id, myId)
        if (group == null) {
            groupIdsToLoad.add(-pinnedMessage.from_id)
            targetConversations[-pinnedMessage.from_id] = conversation
        } else pinnedMessage.from = group
    }
}

/**
 * Resolves conversation.peer.peer with the same user range as for messages, and a null peer gives
 * id 0, so nothing happens. On a miss the conversation is stored under the signed peer id: a
 * missing group with peerId -20 queues 20 in groupIdsToLoad but uses map key -20, unlike
 * resolvePinnedMessageAuthor, which uses the positive id.
 */
fun Realm.resolveConversationPeer(conversation: Conversation,
                                  usersIdsToLoad: ArrayList<Int>,
                                  groupIdsToLoad: ArrayList<Int>,
                                  targetConversations: HashMap<Int, Conversation>,
                                  myId: Int) {
    val id = conversation.peer?.peerId ?: 0L
    if (id in 1L until 2_000_000_000L) {
        val userId = id.toInt()
        val user = loadUser(userId, myId)
        if (user == null) {
            usersIdsToLoad.add(userId)
            targetConversations[userId] = conversation
        } else conversation.peer?.peer = user
    } else if (id < 0) {
        val userId = id.toInt()
        val groupId = -userId
        val group = loadGroup(groupId, myId)
        if (group == null) {
            groupIdsToLoad.add(groupId)
            targetConversations[userId] = conversation
        } else conversation.peer?.peer = group
    }
}

/**
 * Gathers the senders of a flat message list into the users and groups maps, keyed by each
 * profile's own id, and queues unknown ids. It sets no fields on the messages and ignores peers,
 * actions and nested content. The account id comes from APIManager.getUserId() on every lookup
 * instead of from a parameter.
 */
fun Realm.collectMessageSenders(messages: List<Message>,
                                users: HashMap<Int, User>,
                                groups: HashMap<Int, Group>,
                                usersIdsToLoad: ArrayList<Int>,
                                groupsIdsToLoad: ArrayList<Int>) {
    for (i in messages.indices) {
        val message = messages[i]
        if (message.fromId > 0) {
            val user = loadUser(message.fromId, APIManager.getUserId())
            if (user == null) {
                usersIdsToLoad.add(message.fromId)
            } else users[user.id] = user
        } else if (message.fromId < 0) {
            val group = loadGroup(-message.fromId, APIManager.getUserId())
            if (group == null) {
                groupsIdsToLoad.add(-message.fromId)
            } else groups[group.id] = group
        }
    }
}

/**
 * Returns cached template categories for (id, myId), or null when the row is missing, stale or
 * unparseable. A row that AppUtils.isOlderThanMillis reports as old against now is deleted in a
 * transaction opened here. Realm does not allow nested write transactions, so this must be called
 * while no write transaction is open. Errors while parsing the JSON array are swallowed and turn
 * into null.
 */
fun Realm.loadTemplateCategories(id: Int, myId: Int, now: Long): VKList<TemplateCategory>? {
    val storage = findTemplateCategoriesStorage(id, myId)
    if (storage == null) return null
    if (AppUtils.isOlderThanMillis(storage.lastUpdate, now)) {
        val realm = this
        realm.beginTransaction()
        // After deleteFromRealm the storage object is no longer valid, so the function returns
        // right after the commit without touching it again.
        storage.deleteFromRealm()
        realm.commitTransaction()
        return null
    }
    try {
        val list = VKList<TemplateCategory>()
        val data = storage.jsonData
        val arrayMod = JSONArray(data)
        for (i in 0 until arrayMod.length()) {
            list.add(TemplateCategory(arrayMod.optJSONObject(i)))
        }
        return list
    } catch (e: Exception) {
        return null
    }
}

/**
 * Upserts the categories row for (id, myId). A new row takes buildIdKey(id, myId) as its primary
 * key, while id and myId are also stored as plain fields because every query here filters on them.
 * Requires an open write transaction.
 */
fun Realm.saveTemplateCategories(id: Int, myId: Int, body: String) {
    val storage = where(TemplateCategoriesStorage::class.java).equalTo("id", id).and().equalTo("myId", myId).findFirst() as TemplateCategoriesStorage?
    if (storage == null) {
        val categories: TemplateCategoriesStorage = createObject(TemplateCategoriesStorage::class.java, buildIdKey(id, myId))
        categories.id = id
        categories.myId = myId
        categories.jsonData = body
        categories.lastUpdate = System.currentTimeMillis()
    } else {
        storage.id = id
        storage.myId = myId
        storage.jsonData = body
        storage.lastUpdate = System.currentTimeMillis()
    }
}

/**
 * Applies the same cache policy as loadTemplateCategories to the TemplateCategoryStorage table and
 * produces KTemplate items: missing, stale or unparseable data gives null, and stale rows are
 * deleted in a transaction started here.
 */
fun Realm.loadTemplates(id: Int, myId: Int, now: Long): VKList<KTemplate>? {
    val storage = findTemplateCategoryStorage(id, myId)
    if (storage == null) return null
    if (AppUtils.isOlderThanMillis(storage.lastUpdate, now)) {
        val realm = this
        realm.beginTransaction()
        storage.deleteFromRealm()
        realm.commitTransaction()
        return null
    }
    try {
        val list = VKList<KTemplate>()
        val data = storage.jsonData
        val arrayMod = JSONArray(data)
        for (i in 0 until arrayMod.length()) {
            list.add(KTemplate(arrayMod.optJSONObject(i)))
        }
        return list
    } catch (e: Exception) {
        return null
    }
}

/**
 * Upserts the template list of one category with the same composite key scheme as
 * saveTemplateCategories; resetting lastUpdate makes loadTemplates treat the row as fresh again.
 */
fun Realm.saveTemplateCategory(id: Int, myId: Int, body: String) {
    val storage = findTemplateCategoryStorage(id, myId)
    if (storage == null) {
        val category: TemplateCategoryStorage = createObject(TemplateCategoryStorage::class.java, buildIdKey(id, myId))
        category.id = id
        category.myId = myId
        category.jsonData = body
        category.lastUpdate = System.currentTimeMillis()
    } else {
        storage.id = id
        storage.myId = myId
        storage.jsonData = body
        storage.lastUpdate = System.currentTimeMillis()
    }
}

/**
 * Resolves a user id in three steps: the process-wide ProfileCache first, then the current account
 * through APIManager.getCurrentUser() when id equals myId, then the stored row for (id, myId). A
 * parsed row is put into ProfileCache, so later calls skip the database. The cache is keyed by id
 * alone, so an entry loaded under one account is returned for any myId. A missing row or bad JSON
 * yields null, which the resolve functions treat as an id to fetch.
 */
fun Realm.loadUser(id: Int, myId: Int): User? {
    if (ProfileCache.users[id] != null) return ProfileCache.users[id]
    if (id == myId) return APIManager.getCurrentUser()
    val storage = findUserStorage(id, myId)
    if (storage == null) return null
    return try {
        val user = User(JSONObject(storage.jsonData))
        ProfileCache.users[id] = user
        user
    } catch (e: Exception) {
        null
    }
}

/**
 * Upserts a user's JSON (user.fields) under the composite key of user id and myId. It does not
 * touch ProfileCache, so loadUser keeps returning a copy it cached earlier.
 */
fun Realm.saveUser(user: User, myId: Int) {
    val storage = findUserStorage(user.id, myId)
    if (storage == null) {
        val storage2: UserStorage = createObject(UserStorage::class.java, buildIdKey(user.id, myId))
        storage2.id = user.id
        storage2.jsonData = user.fields.toString()
        storage2.myId = myId
        storage2.lastUpdateTime = System.currentTimeMillis()
    } else {
        storage.id = user.id
        storage.jsonData = user.fields.toString()
        storage.myId = myId
        storage.lastUpdateTime = System.currentTimeMillis()
    }
}

/**
 * Reads groups from the user table under the negated id: group 42 is looked up as row id -42 for
 * myId and then cached in ProfileCache.groups under 42. Missing rows and bad JSON return null.
 */
fun Realm.loadGroup(id: Int, myId: Int): Group? {
    if (ProfileCache.groups[id] != null) return ProfileCache.groups[id]
    val storage = findUserStorage(-id, myId)
    if (storage == null) return null
    return try {
        val group = Group(JSONObject(storage.jsonData))
        ProfileCache.groups[id] = group
        group
    } catch (e: Exception) {
        null
    }
}

/**
 * Writes a group under its negated id: group 42 is stored with id -42 and primary key
 * buildIdKey(-42, myId), so its id field differs from that of user 42. Like saveUser, it leaves
 * ProfileCache unchanged.
 */
fun Realm.saveGroup(group: Group, myId: Int) {
    val storage = findUserStorage(-group.id, myId)
    if (storage == null) {
        val storage2: UserStorage = createObject(UserStorage::class.java, buildIdKey(-group.id, myId))
        storage2.id = -group.id
        storage2.jsonData = group.fields.toString()
        storage2.myId = myId
        storage2.lastUpdateTime = System.currentTimeMillis()
    } else {
        storage.id = -group.id
        storage.jsonData = group.fields.toString()
        storage.myId = myId
        storage.lastUpdateTime = System.currentTimeMillis()
    }
}

/**
 * Serves as the shared lookup for users and groups; callers pass the negated id for a group.
 */
fun Realm.findUserStorage(id: Int, myId: Int): UserStorage? {
    return where(UserStorage::class.java).equalTo("id", id).and().equalTo("myId", myId)
        .findFirst()
}

/**
 * Upserts a magazine's JSON for (id, myId) through the storage's setters; the row is then returned
 * by queryMagazines and loadMagazines for that account.
 */
fun Realm.saveMagazine(id: Int, myId: Int, jsonFields: JSONObject) {
    val storage = where(MagazineStorage::class.java).equalTo("id", id).and().equalTo("myId", myId).findFirst() as MagazineStorage?
    if (storage == null) {
        val storage2: MagazineStorage = createObject(MagazineStorage::class.java, buildIdKey(id, myId))
        storage2.setId(id)
        storage2.setMyId(myId)
        storage2.setJsonFields(jsonFields.toString())
        storage2.setLastUpdateTime(System.currentTimeMillis())
    } else {
        storage.setId(id)
        storage.setMyId(myId)
        storage.setJsonFields(jsonFields.toString())
        storage.setLastUpdateTime(System.currentTimeMillis())
    }
}

/**
 * Finds or creates the keywords row whose primary key is userId and replaces its keywords text
 * with the serialized KStickersKeywords; toJson may throw JSONException, which is declared for
 * callers. Needs an open write transaction.
 */
@Throws(JSONException::class)
fun Realm.saveKeywords(userId: Int, stickersKeywords: KStickersKeywords) {
    val keywordsStorage = findKeywordsStorage(userId)
            ?: createObject(RKeywordsStorage::class.java, userId)
    keywordsStorage?.keywords = stickersKeywords.toJson().toString()
}

/**
 * Returns null when the user has no pack with this id; otherwise StickerPackMapper converts the
 * stored RKStickerPack into a KStickersPack.
 */
fun Realm.findStickersPack(id: Int, userId: Int): KStickersPack? {
    val mkStickerPack = where(RKStickerPack::class.java).equalTo("id", id).and().equalTo("userId", userId)
            .findFirst() as RKStickerPack?
            ?: return null
    return StickerPackMapper.toStickersPack(mkStickerPack)
}

/**
 * Creates the pack row keyed by buildIdKey(id, userId) when it is missing and then lets
 * StickerPackMapper copy the pack's contents into it, so an existing row is updated in place.
 */
fun Realm.saveStickerPack(id: Int, userId: Int, stickerPack: KStickersPack) {
    var mkStickerPack = where(RKStickerPack::class.java).equalTo("id", id).and().equalTo("userId", userId)
            .findFirst() as RKStickerPack?
    if (mkStickerPack == null) {
        mkStickerPack = createObject(RKStickerPack::class.java, buildIdKey(id, userId))
        if (mkStickerPack == null) return
    }
    StickerPackMapper.copyToRealmPack(this, mkStickerPack, stickerPack)
}

fun Realm.findUserVkStickersStorage(userId: Int): UserVkStickersStorage? {
    return where(UserVkStickersStorage::class.java)
            .equalTo("userId", userId)
            .findFirst()
}

/**
 * A missing storage row yields an empty list rather than null.
 */
fun Realm.loadStickerPackIds(userId: Int): List<Int> {
    return findUserVkStickersStorage(userId)?.stickerPackIds ?: emptyList()
}

/**
 * Merges packIds into the user's stored list, first creating the row keyed by userId if needed.
 * The merge goes through the set from toMutableSet, which keeps insertion order, so duplicates are
 * dropped and stored ids come before new ones: stored [1, 2] plus [2, 3] becomes [1, 2, 3]. The
 * whole RealmList is then replaced instead of being appended to.
 */
fun Realm.addStickerPacks(userId: Int, packIds: List<Int>) {
    var vkStickersStorage: UserVkStickersStorage? = findUserVkStickersStorage(userId)
    if (vkStickersStorage == null) vkStickersStorage = createObject(UserVkStickersStorage::class.java, userId)
    if (vkStickersStorage == null) return
    val mergedIds = vkStickersStorage.stickerPackIds.toMutableSet()
    mergedIds.addAll(packIds)
    val realmList = RealmList<Int>()
    for (id in mergedIds) {
        realmList.add(id)
    }
    vkStickersStorage.stickerPackIds = realmList
}

fun Realm.findKeywordsStorage(userId: Int): RKeywordsStorage? {
    return where(RKeywordsStorage::class.java).equalTo("userId", userId)
            .findFirst()
}

/**
 * Returns the per-category templates row for (id, myId), the row that loadTemplates and
 * saveTemplateCategory share.
 */
fun Realm.findTemplateCategoryStorage(id: Int, myId: Int): TemplateCategoryStorage? {
    return where(TemplateCategoryStorage::class.java).equalTo("id", id).and().equalTo("myId", myId)
        .findFirst() as TemplateCategoryStorage?
}

/**
 * Returns the categories row for (id, myId), the row that loadTemplateCategories and
 * markTemplateAsPaid read.
 */
fun Realm.findTemplateCategoriesStorage(id: Int, myId: Int): TemplateCategoriesStorage? {
    return where(TemplateCategoriesStorage::class.java).equalTo("id", id).and().equalTo("myId", myId)
        .findFirst() as TemplateCategoriesStorage?
}

/**
 * Records or refreshes the last-usage time of an emoji for the account under the key
 * buildIdKey(emoji, myId); a myId of 0 stores nothing at all.
 */
fun Realm.saveRecentEmoji(emoji: String, myId: Int) {
    if (myId == 0) return
    val recentEmojiStorage = where(RecentEmojiStorage::class.java).equalTo("emoji", emoji).and().equalTo("myId", myId)
            .findFirst() as RecentEmojiStorage?
    if (recentEmojiStorage == null) {
        val storage: RecentEmojiStorage = createObject(RecentEmojiStorage::class.java, buildIdKey(emoji, myId))
        storage.emoji = emoji
        storage.myId = myId
        storage.lastUsage = System.currentTimeMillis()
    } else {
        recentEmojiStorage.emoji = emoji
        recentEmojiStorage.myId = myId
        recentEmojiStorage.lastUsage = System.currentTimeMillis()
    }
}

/**
 * Marks one template as paid inside the cached categories JSON of the row with id 1 for myId. The
 * array is scanned for the first object whose id equals templateId, its is_paid is set to true,
 * and the whole array is written back with a new lastUpdate. A missing row or no matching template
 * leaves storage untouched. Needs an open write transaction.
 */
@Throws(JSONException::class)
fun Realm.markTemplateAsPaid(templateId: Int, myId: Int) {
    val categories = where(TemplateCategoriesStorage::class.java)
            .equalTo("id", 1).and().equalTo("myId", myId).findFirst() as TemplateCategoriesStorage?
    if (categories != null) {
        val arrayMod = JSONArray(categories.jsonData)
        for (i in 0 until arrayMod.length()) {
            val templateObj = arrayMod.optJSONObject(i)
            if (templateObj.optInt("id") == templateId) {
                if (templateObj.has("is_paid")) templateObj.remove("is_paid")
                templateObj.put("is_paid", true)
                categories.myId = myId
                categories.jsonData = arrayMod.toString()
                categories.lastUpdate = System.currentTimeMillis()
                return
            }
        }
    }
}

/**
 * Rewrites the presence fields of a profile JSON in place and returns the same object for
 * chaining: last_seen becomes an object of platform and time, online is 1 or 0, and online_mobile
 * can be 1 only when online. For example, online with platform 4 gives online 1 and online_mobile
 * 1, while platform 7, or being offline, gives online_mobile 0.
 */
@Throws(JSONException::class)
fun JSONObject.withOnlineStatus(online: Boolean, lastSeenTime: Long, platform: Int): JSONObject {
    if (has("last_seen")) remove("last_seen")
    if (has("online")) remove("online")
    if (has("online_mobile")) remove("online_mobile")
    val lastSeen = JSONObject()
    lastSeen.put("platform", platform)
    lastSeen.put("time", lastSeenTime)
    put("last_seen", lastSeen)
    put("online", if (online) 1 else 0)
    // platform codes 1..6 count as mobile
    put("online_mobile", if (online && platform in 1 until 7) 1 else 0)
    return this
}

/**
 * Deletes the first watching row for the pair if there is one; needs an open write transaction.
 */
fun Realm.deleteWatching(userId: Int, myId: Int) {
    val watching = where(WatchingStorage::class.java)
        .equalTo("userId", userId).and().equalTo("myId", myId).findFirst() as WatchingStorage?
    watching?.deleteFromRealm()
}

/**
 * Stores a friend's status for the watched user. An activityId of -1 always creates a new row;
 * otherwise the row whose id equals activityId with the same friend, user and account is updated,
 * and a new row is created only when none matches. New rows get the next sequential id from
 * nextWatchingStatusId, not activityId.
 */
fun Realm.saveWatchingStatus(userId: Int, myId: Int, watchingStatus: WatchingStatus) {
    if (watchingStatus.activityId == -1) {
        createWatchingStatus(this, myId, userId, watchingStatus)
        return
    }
    val watchingStatusStorage = findWatchingStatusStorage(watchingStatus.activityId, watchingStatus.userId, userId, myId)
    if (watchingStatusStorage == null) {
        createWatchingStatus(this, myId, userId, watchingStatus)
    } else {
        watchingStatusStorage.myId = myId
        watchingStatusStorage.userId = userId
        watchingStatusStorage.friendId = watchingStatus.userId
        watchingStatusStorage.type = watchingStatus.type
        watchingStatusStorage.value = watchingStatus.value
        watchingStatusStorage.date = watchingStatus.date
        watchingStatusStorage.lastUpdateTime = System.currentTimeMillis()
    }
}

/**
 * Removes every status row of the watched user for this account.
 */
fun Realm.deleteWatchingStatuses(userId: Int, myId: Int) {
    where(WatchingStatusStorage::class.java)
        .equalTo("myId", myId).and()
        .equalTo("userId", userId)
        .sort("id", Sort.DESCENDING)
        .findAll()
        .deleteAllFromRealm()
}

/**
 * Returns live results with the highest id first; as RealmResults they stay usable only on this
 * Realm's thread and while it is open.
 */
fun Realm.queryWatchingStatuses(userId: Int, myId: Int): RealmResults<WatchingStatusStorage> {
    return where(WatchingStatusStorage::class.java).equalTo("myId", myId).and().equalTo("userId", userId)
        .sort("id", Sort.DESCENDING).findAll()
}

fun Realm.findWatchingStatusStorage(activity: Int, friendId: Int, userId: Int, myId: Int): WatchingStatusStorage? {
    return where(WatchingStatusStorage::class.java)
        .equalTo("id", activity)
        .and()
        .equalTo("myId", myId)
        .and()
        .equalTo("userId", userId)
        .and()
        .equalTo("friendId", friendId)
        .findFirst()
}

/**
 * Reads the current maximum id at each call, so rows created one after another take consecutive
 * ids after the highest one already in the table.
 */
private fun createWatchingStatus(realm: Realm, myId: Int, userId: Int, status: WatchingStatus) {
    val storage = realm.createObject(WatchingStatusStorage::class.java, realm.nextWatchingStatusId())
    storage.myId = myId
    storage.userId = userId
    storage.friendId = status.userId
    storage.type = status.type
    storage.value = status.value
    storage.date = status.date
    storage.lastUpdateTime = System.currentTimeMillis()
}

/**
 * Upserts the watching row for (userId, myId); a new row gets nextWatchingId(), the table's
 * highest id plus one, instead of a composite key.
 */
fun Realm.saveWatching(userId: Int, myId: Int, jsonFields: JSONObject) {
    val watching =  where(WatchingStorage::class.java)
            .equalTo("userId", userId).and().equalTo("myId", myId).findFirst() as WatchingStorage?
    if (watching == null) {
        val newWatching: WatchingStorage = createObject(WatchingStorage::class.java, nextWatchingId())
        newWatching.myId = myId
        newWatching.userId = userId
        newWatching.jsonFields = jsonFields.toString()
        newWatching.lastUpdateTime = System.currentTimeMillis()
    } else {
        watching.myId = myId
        watching.userId = userId
        watching.jsonFields = jsonFields.toString()
        watching.lastUpdateTime = System.currentTimeMillis()
    }
}

fun Realm.findActiveWatching(userId: Int, myId: Int): ActiveWatchingStorage? {
    return where(ActiveWatchingStorage::class.java)
        .equalTo("userId", userId).and().equalTo("myId", myId)
        .findFirst() as ActiveWatchingStorage?
}

/**
 * Returns true when any watching row exists for the pair.
 */
fun Realm.hasWatching(userId: Int, myId: Int): Boolean {
    val watching: RealmObject? = where(WatchingStorage::class.java).equalTo("userId", userId).and().equalTo("myId", myId)
        .findFirst()
    if (watching != null) return true
    return false
}

/**
 * Stores the friend ids as a JSON array string, so [3, 5] is saved as [3,5] and an empty list as
 * []. A new row gets nextWatchingFriendsId().
 */
fun Realm.saveWatchingFriends(userId: Int, myId: Int, ids: List<Int>) {
    var watchingFriends: WatchingFriendsStorage? = findWatchingFriendsStorage(userId, myId)
    val servedIds = JSONArray()
    for (id: Int in ids) {
        servedIds.put(id)
    }
    if (watchingFriends == null) {
        watchingFriends = createObject(WatchingFriendsStorage::class.java, nextWatchingFriendsId())
        watchingFriends?.myId = myId
        watchingFriends?.userId = userId
        watchingFriends?.ids = servedIds.toString()
        watchingFriends?.lastUpdateTime = System.currentTimeMillis()
    } else {
        watchingFriends?.myId = myId
        watchingFriends?.userId = userId
        watchingFriends?.ids = servedIds.toString()
        watchingFriends?.lastUpdateTime = System.currentTimeMillis()
    }
}

fun Realm.deleteWatchingFriends(userId: Int, myId: Int) {
    findWatchingFriendsStorage(userId, myId)?.deleteFromRealm()
}

fun Realm.findWatchingFriendsStorage(userId: Int, myId: Int): WatchingFriendsStorage? {
    return where(WatchingFriendsStorage::class.java).equalTo("myId", myId).and().equalTo("userId", userId)
        .findFirst()
}

/**
 * Returns all magazine rows of the account, the source for loadMagazines.
 */
fun Realm.queryMagazines(myId: Int): RealmResults<MagazineStorage> {
    return where(MagazineStorage::class.java).equalTo("myId", myId)
        .findAll()
}

/**
 * Returns all watching rows of the account, the source for loadWatchingUsers.
 */
fun Realm.queryWatchings(myId: Int): RealmResults<WatchingStorage> {
    return where(WatchingStorage::class.java).equalTo("myId", myId)
        .findAll()
}

/**
 * Upserts the paid-watching row for (userId, myId) with the same sequential id scheme as
 * saveWatching, using nextPaidWatchingId().
 */
fun Realm.savePaidWatching(userId: Int, myId: Int, jsonFields: JSONObject) {
    val watching = where(PaidWatchingStorage::class.java)
            .equalTo("userId", userId).and().equalTo("myId", myId).findFirst() as PaidWatchingStorage?
    if (watching == null) {
        val newWatching: PaidWatchingStorage = createObject(PaidWatchingStorage::class.java, nextPaidWatchingId())
        newWatching.myId = myId
        newWatching.userId = userId
        newWatching.jsonFields = jsonFields.toString()
        newWatching.lastUpdateTime = System.currentTimeMillis()
    } else {
        watching.myId = myId
        watching.userId = userId
        watching.jsonFields = jsonFields.toString()
        watching.lastUpdateTime = System.currentTimeMillis()
    }
}

/**
 * The next id is the current maximum plus one, or 1 when the table is empty: max returns null on
 * an empty table, which becomes -1 below. With ids 1, 2 and 7 present, the result is 8.
 */
fun Realm.nextPaidWatchingId(): Int {
    val maxId = maxPaidWatchingId()
    return if (maxId != -1) maxId + 1 else 1
}

fun Realm.maxPaidWatchingId(): Int {
    return where(PaidWatchingStorage::class.java).max("id")?.toInt() ?: -1
}

fun Realm.nextWatchingId(): Int {
    val maxId = maxWatchingId()
    return if (maxId != -1) maxId + 1 else 1
}

fun Realm.maxWatchingId(): Int {
    return where(WatchingStorage::class.java).max("id")?.toInt() ?: -1
}

/**
 * Follows the same maximum-plus-one rule for status rows, starting at 1 on an empty table.
 */
fun Realm.nextWatchingStatusId(): Int {
    val maxId = maxWatchingStatusId()
    return if (maxId != -1) maxId + 1 else 1
}

fun Realm.maxWatchingStatusId(): Int {
    return where(WatchingStatusStorage::class.java).max("id")?.toInt() ?: -1
}

fun Realm.nextWatchingFriendsId(): Int {
    val maxId = maxWatchingFriendsId()
    return if (maxId != -1) maxId + 1 else 1
}

fun Realm.maxWatchingFriendsId(): Int {
    return where(WatchingFriendsStorage::class.java).max("id")?.toInt() ?: -1
}

/**
 * Opens the default Realm. On a RealmFileException everything stored in the file is lost, and the
 * retry is not caught, so a second failure reaches the caller. If no default configuration is set,
 * nothing is deleted before the retry.
 */
fun openDefaultRealm(): Realm {
    return try {
        Realm.getDefaultInstance()
    } catch (e: RealmFileException) {
        // the realm file could not be opened: delete it and open a fresh one
        val config = Realm.getDefaultConfiguration()
        if (config != null)
            Realm.deleteRealm(config)
        Realm.getDefaultInstance()
    }
}
