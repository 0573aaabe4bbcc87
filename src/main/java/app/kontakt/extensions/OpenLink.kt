/*
 * Turns a URL string into in-app navigation. The scheme is stripped, and the rest of the string is
 * tested against an ordered chain of substring checks. The first matching branch either starts an
 * activity with extras, shows a toast, or starts an asynchronous API lookup whose callback reaches
 * back to the activity through this@openLink. A branch that does not return on every path leaves
 * the when and drops into the fallback at the end, which tries a user id, then a community id,
 * then vk.me links, then a screen name. Because every test uses contains, the order of the
 * branches decides which screen opens when a link matches several patterns.
 */
package app.kontakt.extensions

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import api.APIManager
import ui.callback.ErrorSuccessCallback
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.BoardActivity
import com.alsarex.kontakt.activity.ChatAttachmentsActivity
import com.alsarex.kontakt.activity.DocsActivity
import com.alsarex.kontakt.activity.FavouritesActivity
import com.alsarex.kontakt.activity.FriendsGroupActivity
import com.alsarex.kontakt.activity.FriendsOnlineActivity
import com.alsarex.kontakt.activity.MusicActivity
import com.alsarex.kontakt.activity.PostActivity
import com.alsarex.kontakt.activity.SearchActivity
import com.alsarex.kontakt.activity.WebViewActivity
import com.alsarex.kontakt.activity.WikiActivity
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.utils.KList
import com.alsarex.kontakt.vk.api.model.stories.VKApiStoriesGetByIdResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import dialogs.DialogHelper
import app.util.VkLinkParser
import app.vk.api.VKStories

// Opens the app screen that matches a VK link, routing it by its path to the matching activity.
// Links that no branch handles are resolved as a user, a community or a screen name.
fun Activity.openLink(uriString: String) {
    val protocol_pos = uriString.indexOf("://")
    if (protocol_pos <= 0) return
    val start_pos = protocol_pos + "://".length
    // Returns when nothing follows "://", so link is never empty below.
    if (start_pos >= uriString.length) return

    // link keeps the host, path and query but drops the scheme. Since every check uses contains,
    // "m.vk.com/wall1_2" also matches "vk.com/wall".
    val link = uriString.substring(start_pos)

    // Only the first true condition runs. Branches for bookmarks, docs, online friends and
    // products can end without returning; they then skip every later branch and go straight to the
    // fallback after the when.
    when {
        // This is tested first, so an article link that also contains patterns such as "w=wall"
        // never reaches those later branches.
        link.contains("vk.com/@") -> {
            val underscore_pos = link.indexOf('_')
            val slash_pos = link.indexOf("%2F")
            // A web view opens only when the link lacks either a '_' or an encoded "%2F"; when
            // both are present the link is refused with a toast.
            if (underscore_pos == -1 || slash_pos == -1) {
                // The web view receives the full uriString with its scheme, not the stripped link.
                WebViewActivity.start(this, uriString, getString(R.string.article))
            } else {
                // If App.context is null, no toast appears, but the method still returns.
                App.context?.let {
                    Toast.makeText(it, R.string.unable_to_open_link, Toast.LENGTH_SHORT).show()
                }
            }
            return
        }
        // Bookmark links that carry a video, wall or product query are excluded here, so the later
        // video, wall and product checks can take them.
        link.contains("vk.com/bookmarks") && !link.contains("z=video") && !link.contains("w=wall") && !link.contains("w=product") -> {
            var v_id: Int = link.indexOf("vk.com/bookmarks")
            if (v_id >= 0) { // found

                v_id += "vk.com/bookmarks".length
                // Only a link that ends exactly at "vk.com/bookmarks" opens the default favourites
                // page. Anything longer has to pass the "?type=" check.
                if (v_id == link.length) {
                    startActivity(Intent(this, FavouritesActivity::class.java))
                    return
                } else if (link.contains("?type=")) {
                    // tab_type is everything after the first "?type=", so any extra parameter
                    // breaks the match. For example, "?type=group" gives 1, but "?type=group&x=1"
                    // gives -1.
                    val tab_type = link.substring(link.indexOf("?type=") + "?type=".length)

                    val page_type = when (tab_type) {
                        "user" -> 0
                        "group" -> 1
                        "post" -> 2
                        "article" -> 3
                        "link" -> 4
                        "video" -> 5
                        "product" -> 6
                        else -> -1
                    }
                    // An unknown type does not return, so this link continues to the user,
                    // community and screen name fallback.
                    if (page_type != -1) {
                        val intent = Intent(this, FavouritesActivity::class.java)
                        // page_num is the favourites tab index, in the order of the mapping above.
                        intent.putExtra("page_num", page_type)

                        startActivity(intent)
                        return
                    }
                }
            }
        }
        link.contains("vk.com/docs") -> {
            var v_id = link.indexOf("vk.com/docs")
            if (v_id >= 0) { // found
                v_id += "vk.com/docs".length
                // Only the bare docs link is handled. Anything after "vk.com/docs" falls through
                // to the fallback.
                if (v_id == link.length) {
                    // The owner id put into the extras comes from APIManager.getUserId(), not from
                    // the link.
                    startActivityWithInts(
                        DocsActivity::class.java,
                        mapOf("com.alsarex.kontakt.activity.DocsActivity.owner_id" to APIManager.getUserId())
                    )
                    return
                }
            }
        }
        (link.contains("vk.com/album") || link.contains("z=albums")) && !link.contains("?z=photo") -> {
            val link_parser = VkLinkParser

            // When isAlbumLink holds, no owner is parsed; the current user's objects open with
            // type 2.
            if (link_parser.isAlbumLink(link)) {
                val user = APIManager.getCurrentUser()
                if (user == null) {
                    // This toast text is a literal string, not a string resource.
                    applicationContext?.let {
                        Toast.makeText(
                            it,
                            "Error while getting current user info",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    openUserObjects(user, 2)
                }
            } else {
                val owner_id = link_parser.getAlbumOwnerId(link)
                val album_id = link_parser.getAlbumId(link)
                // An owner id of 0 counts as a parse failure. A valid owner with album id 0 opens
                // that owner's album list. When both are nonzero, the single album opens with an
                // empty title argument.
                if (owner_id == 0) {
                    applicationContext?.let {
                        Toast.makeText(
                            it,
                            "Error while opening albums link",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else if (album_id == 0) {
                    // Open albums
                    showOwnerInfo(
                        owner_id,
                        2,
                        2
                    )
                } else {
                    openAlbumById(this, album_id, owner_id, "")
                }
            }
            return
        }
        // "vk.com/videos" must be tested before "vk.com/video", because the shorter pattern is
        // contained in the longer one. Swapping them would send every videos-list link to the
        // single-video branch.
        link.contains("vk.com/videos") -> {
            val link_parser = VkLinkParser
            // When isVideosLink holds, the current user's objects open with type 4, which mirrors
            // the album case.
            if (link_parser.isVideosLink(link)) {
                val user = APIManager.getCurrentUser()
                if (user == null) {
                    applicationContext?.let {
                        Toast.makeText(
                            it,
                            "Error while getting current user info",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    openUserObjects(user, 4)
                }
            } else {
                val user_videos_id = link_parser.getVideosId(link)
                // A nonzero id means a videos list and opens through showOwnerInfo. Zero makes the
                // link be treated as a single video instead.
                if (user_videos_id != 0) {
                    showOwnerInfo(
                        user_videos_id,
                        4,
                        4
                    )
                } else {
                    val intent = Intent(this, PostActivity::class.java)
                    // The Video carries only the owner id, the video id and an empty description.
                    val video = Video()
                    video.owner_id = link_parser.getVideoOwnerId(link)
                    video.id = link_parser.getVideoId(link)
                    video.description = ""
                    intent.putExtra("com.alsarex.kontakt.adapter.PostActivity.video", video)
                    startActivity(intent)
                }
            }
            return
        }
        link.contains("vk.com/video") || link.contains("z=video") -> {
            val link_parser = VkLinkParser
            // When isVideoLink holds, the search screen opens on tab 5 instead of a specific
            // video.
            if (link_parser.isVideoLink(link)) {
                val intent = Intent(this, SearchActivity::class.java)
                intent.putExtra("SearchFragment.TAB", 5)
                startActivity(intent)
            } else {
                val intent = Intent(this, PostActivity::class.java)
                val video = Video()
                video.owner_id = link_parser.getVideoOwnerId(link)
                video.id = link_parser.getVideoId(link)
                video.description = ""
                intent.putExtra("com.alsarex.kontakt.adapter.PostActivity.video", video)
                startActivity(intent)
            }
            return
        }
        // Photo-list links are consumed with no action. This also keeps them from matching the
        // "vk.com/photo" branch below, since "vk.com/photos" contains that text.
        link.contains("vk.com/photos") -> {
            return
        }
        link.contains("vk.com/pages") -> {
            val info = VkLinkParser.getPageInfo(link)
            // Both a nonzero owner and a non-empty title are required; otherwise the method
            // returns silently.
            if (info.first != 0 && !info.second.isEmpty()) {
                val intent = Intent(this, WikiActivity::class.java)
                // The parsed owner is negated before it is passed on. For example, a parsed 123
                // becomes -123.
                intent.putExtra("com.alsarex.kontakt.activity.WikiActivity.owner_id", -info.first)
                intent.putExtra("com.alsarex.kontakt.activity.WikiActivity.title", info.second)
                startActivity(intent)
            }
            return
        }
        // Links containing "vk.com/wall" are parsed as is, with no normalization and no check for
        // a zero owner, unlike the "?w=wall" branch below.
        link.contains("vk.com/wall") -> {
            val intent = Intent(this, PostActivity::class.java)
            val post = Post()
            val link_parser = VkLinkParser
            post.owner_id = link_parser.getWallOwnerId(link)
            post.iid = link_parser.getWallPostId(link)
            // The same parsed post id is stored in both iid and post_id.
            post.post_id = post.iid
            post.text = ""
            intent.putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.post", post)
            startActivity(intent)
            return
        }
        link.contains("?w=wall") -> {
            val intent = Intent(this, PostActivity::class.java)
            val post = Post()
            val link_parser = VkLinkParser
            // Query-form wall links are normalized before their owner and post ids are parsed.
            val fixed_link = link_parser.normalizeWallLink(link)
            post.owner_id = link_parser.getWallOwnerId(fixed_link)
            post.iid = link_parser.getWallPostId(fixed_link)
            post.post_id = post.iid
            post.text = ""
            // An owner of 0 aborts with no message and no activity.
            if (post.owner_id == 0) return

            intent.putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.post", post)
            startActivity(intent)
            return
        }
        link.contains("vk.com/photo") || link.contains("?z=photo") -> {
            // Only the photo's owner id, id and an empty text are set before PostActivity starts.
            val intent = Intent(this, PostActivity::class.java)
            val photo = Photo()
            val link_parser = VkLinkParser
            photo.owner_id = link_parser.getPhotoOwnerId(link)
            photo.id = link_parser.getPhotoId(link)
            photo.text = ""
            intent.putExtra("com.alsarex.kontakt.adapter.PostActivity.photo", photo)
            startActivity(intent)
            return
        }
        link.contains("vk.com/topic") -> {
            val intent = Intent(this, BoardActivity::class.java)
            val link_parser = VkLinkParser
            // Math.abs makes the group id positive whatever sign the parser returns, so -42 and 42
            // both give 42. The title is empty and closed is false.
            intent.putExtra("com.alsarex.kontakt.activity.BoardActivity.group_id", Math.abs(link_parser.getTopicOwnerId(link)))
            intent.putExtra("com.alsarex.kontakt.activity.BoardActivity.topic_id", link_parser.getTopicId(link))
            intent.putExtra("com.alsarex.kontakt.activity.BoardActivity.title", "")
            intent.putExtra("com.alsarex.kontakt.activity.BoardActivity.closed", false)
            startActivity(intent)
            return
        }
        link.contains("w=history") -> {
            val link_parser = VkLinkParser
            // This id is a Long compared with 0L, and it is passed to the attachments screen as a
            // chat peer id.
            val owner_id = link_parser.getHistoryOwnerId(link)
            if (owner_id == 0L) return
            val type = link_parser.getHistoryMediaType(link)
            val page_type = when (type) {
                "photo" -> 0
                "video" -> 1
                "audio" -> 2
                "doc" -> 3
                "link" -> 4
                else -> -1
            }
            // An unknown media type returns without opening anything.
            if (page_type != -1) {
                val intent = Intent(this, ChatAttachmentsActivity::class.java)
                intent.putExtra("ChatActivity.peer_id", owner_id)
                intent.putExtra("page_type", page_type)
                startActivity(intent)
            }
            return
        }
        link.contains("vk.com/im?sel=") || link.contains("vk.com/im?act=create&sel=") -> {
            // The parsed dialog id goes straight to openChatByPeer with no zero check.
            val dialog_id = VkLinkParser.getDialogId(link)
            openChatByPeer(dialog_id)
            return
        }
        link.contains("vk.com/friends?section=online") -> {
            var v_id = link.indexOf("vk.com/friends?section=online")
            if (v_id >= 0) { // found
                v_id += "vk.com/friends?section=online".length
                // Only the exact online-friends link is handled; any suffix falls through to the
                // fallback.
                if (v_id == link.length) {
                    startActivityWithInts(FriendsOnlineActivity::class.java,
                        mapOf("com.alsarex.kontakt.activity.UserObjectsActivity.user_id" to APIManager.getUserId())
                    )
                    return
                }
            }
        }
        link.contains("vk.com/friends?act=find") -> {
            // The first argument is 0 here and 1 for the group catalog below.
            openSearchFriendsGroups(0, APIManager.getUserId())
            return
        }
        link.contains("vk.com/groups?tab=admin") -> {
            openGroupsAdmin(
                APIManager.getUserId(),
                "admin"
            )
            return
        }
        link.contains("vk.com/groups?act=") -> {
            // group_tab is the whole remainder after "act=". "catalog&c" matches only in that
            // exact form, and any other value returns with no action.
            val group_tab: String =
                link.substring(
                    link.indexOf("vk.com/groups?act=")
                            + "vk.com/groups?act=".length
                )

            when (group_tab) {
                "events" -> {
                    val intent = Intent(this, FriendsGroupActivity::class.java)
                    // friends_tab selects tab 1, and from_link marks that the screen was opened
                    // from a link.
                    intent.putExtra("friends_tab", 1)
                    intent.putExtra("from_link", true)
                    startActivity(intent)
                }
                "catalog", "catalog&c" -> {
                    openSearchFriendsGroups(1, APIManager.getUserId())
                }
            }
            return
        }
        link.contains("vk.com/audio") -> {
            val intent = Intent(this, MusicActivity::class.java)
            startActivity(intent)
            return
        }
        link.contains("vk.com/story") || link.contains("?w=story") -> {
            val link_parser = VkLinkParser
            // The story is fetched asynchronously. openLink returns at the end of this branch
            // before the result arrives, so both callbacks run later.
            val story_key = link_parser.getStoryKey(link)

            VKStories.getStoriesById(
                arrayListOf(story_key),
                callback = object : VKApiCallback<VKApiStoriesGetByIdResponse> {
                    override fun success(result: VKApiStoriesGetByIdResponse) {
                        // An empty result, an expired story and a deleted story all show the same
                        // "story not found" toast.
                        if (result.items.isEmpty()) {
                            App.context?.let {
                                Toast.makeText(
                                    it,
                                    "${it.getString(R.string.an_error_occurred)}: ${
                                        it.getString(
                                            R.string.story_not_found
                                        )
                                    }",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } else {
                            val story = result.items.first()
                            if (!story.is_expired && !story.is_deleted) {
                                // showStory receives a nested list: one channel that holds only
                                // this story.
                                val stories: KList<KList<Story>> = KList()
                                val stories_channel = KList<Story>()
                                stories_channel.add(story)
                                stories.add(stories_channel)

                                (this@openLink as? FragmentActivity)?.supportFragmentManager
                                    ?.findFragmentById(R.id.mainFragmentContainer)?.childFragmentManager?.run {
                                        // The story appears only if the activity is a
                                        // FragmentActivity with a fragment in
                                        // mainFragmentContainer. Otherwise nothing is shown and no
                                        // message appears.
                                        showStory(story, stories)
                                    }

                            } else {
                                App.context?.let {
                                    Toast.makeText(
                                        it,
                                        "${it.getString(R.string.an_error_occurred)}: ${
                                            it.getString(
                                                R.string.story_not_found
                                            )
                                        }",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                    }

                    override fun fail(error: VKApiExecutionException) {
                        // The failure toast uses the activity's applicationContext and includes
                        // the exception text, while the success path uses App.context.
                        this@openLink.applicationContext?.let {
                            Toast.makeText(
                                it,
                                "${this@openLink.getString(R.string.an_error_occurred)}: $error",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                })
            return
        }
        link.contains("vk.cc") -> {
            val link_parser = VkLinkParser
            // The short link is resolved asynchronously. A result without "vk.com" goes to the
            // system through ACTION_VIEW. Any other result re-enters openLink, which first needs a
            // "://" in it or returns at once.
            link_parser.resolveShortLink(
                link,
                // Resolve link
                object : ErrorSuccessCallback<String>() {
                    override fun onSuccess(result: String) {
                        if (!result.contains("vk.com")) {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(result)
                            this@openLink.startActivity(intent)
                        } else {
                            this@openLink.openLink(result)
                        }
                    }
                })
            return
        }
        link.contains("vk.com/apps") -> {
            // Every apps link opens the same fixed mobile apps page; the specific app in the link
            // is ignored.
            WebViewActivity.start(
                this,
                "https://m.vk.com/apps",
                getString(R.string.games)
            )
            return
        }
        link.contains("w=product") -> {
            val link_parser = VkLinkParser
            val owner_id = link_parser.getProductOwnerId(link)
            val product_id = link_parser.getProductId(link)
            // The product screen opens only when both ids are nonzero. Otherwise the when ends
            // here, and a market product link goes to the fallback rather than the market toast.
            if (owner_id != 0 && product_id != 0) {
                val product = Product()
                product.productId = product_id
                product.owner_id = owner_id
                startPostActivity(product = product)
                return
            }
        }
        link.contains("vk.com/market") -> {
            // Only market links without a "w=product" part get here.
            applicationContext?.let {
                Toast.makeText(
                    it,
                    R.string.unable_to_open_link,
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
        }
    }

    // The fallback is reached by links that no branch matched, and by branches that ended without
    // returning.
    val link_parser = VkLinkParser
    // Try to parse user id
    var id = link_parser.getUserId(link)
    // A positive user id opens the profile. Nothing follows the outer else, so the method ends
    // there.
    if (id > 0) {
        // It is user
        openUserProfile(id)
    } else {
        // Try to parse as group (community)
        id = link_parser.getCommunityId(link)
        if (id > 0) {
            // A positive community id is passed as is, not negated.
            openGroupActivity(id)
            return
        } else if (uriString.contains("vk.me/join/")) {
            DialogHelper.showTwoButtonDialog(
                this,
                getString(R.string.chat_join_title),
                getString(R.string.chat_join),
                getString(R.string.yes),
                getString(R.string.no),
                DialogInterface.OnClickListener { dir, _which ->
                    openParsedUri(
                        uriString,
                        this,
                        dir,
                        _which
                    )
                },
                DialogInterface.OnClickListener { dir, _which ->
                    dismissDialog(
                        dir,
                        _which
                    )
                })
            return

        } else if (link.contains("vk.me/")) {
            var v_id = link.indexOf("vk.me/")
            if (v_id >= 0) { // found
                v_id += "vk.me/".length
                // screen_name is everything after "vk.me/", including any query. An empty name
                // falls through to the generic screen name lookup below.
                val screen_name = link.substring(v_id)
                if (screen_name.isNotEmpty()) {
                    APIManager.resolveScreenName(
                        screen_name,
                        object : VKApiCallback<Pair<String, Int>> {
                            override fun success(result: Pair<String, Int>) {
                                // first is the resolved object type and second its id; an id of 0
                                // is ignored silently. For chats, a group id is negated into a
                                // peer id and a user id stays positive, so group 5 becomes peer
                                // -5.
                                if (result.second != 0) {
                                    when (result.first) {
                                        "group" -> {
                                            this@openLink.openChatByPeer(-result.second.toLong())
                                        }
                                        "user" -> {
                                            this@openLink.openChatByPeer(result.second.toLong())
                                        }
                                        "application" -> {
                                            this@openLink.applicationContext?.let {
                                                Toast.makeText(
                                                    it,
                                                    R.string.link_isnt_supported_app,
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        }
                                        else -> {
                                            this@openLink.applicationContext?.let {
                                                Toast.makeText(
                                                    it,
                                                    R.string.link_isnt_supported,
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        }
                                    }
                                }
                            }

                            override fun fail(error: VKApiExecutionException) {
                                this@openLink.applicationContext?.let {
                                    Toast.makeText(
                                        it,
                                        "${this@openLink.getString(R.string.an_error_occurred)}: $error",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        })
                    return
                }
            }
        }

        // This is the last resort: a screen name parsed from the link. If none is found, an
        // "unable to open link" toast is shown.
        val screen_name = link_parser.getScreenName(link)
        if (screen_name.isNotEmpty()) {
            APIManager.resolveScreenName(
                screen_name,
                object : VKApiCallback<Pair<String, Int>> {
                    override fun success(result: Pair<String, Int>) {
                        // Unlike the vk.me case above, the resolved id opens a group or profile
                        // screen rather than a chat, and the group id is not negated.
                        if (result.second != 0) {
                            when (result.first) {
                                "group" -> {
                                    this@openLink.openGroupActivity(result.second)
                                }
                                "user" -> {
                                    this@openLink.openUserProfile(result.second)
                                }
                                "application" -> {
                                    this@openLink.applicationContext?.let {
                                        Toast.makeText(
                                            it,
                                            R.string.link_isnt_supported_app,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                                else -> {
                                    this@openLink.applicationContext?.let {
                                        Toast.makeText(
                                            it,
                                            R.string.link_isnt_supported,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        }
                    }

                    override fun fail(error: VKApiExecutionException) {
                        // A lookup failure shows a toast with the error text; nothing opens.
                        this@openLink.applicationContext?.let {
                            Toast.makeText(
                                it,
                                "${this@openLink.getString(R.string.an_error_occurred)}: $error",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                })
        } else {
            applicationContext?.let {
                Toast.makeText(
                    it,
                    R.string.unable_to_open_link,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
