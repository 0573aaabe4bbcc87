/*
 * Reads and caches display preferences, hides sticker packs, opens AlbumActivity, adds a video to
 * an album through VideoApi, appends link and place views, links a Post to its owners and typed
 * attachment lists, and builds mention-aware and summary text for UI. The two preference flags are
 * memoized in process-wide UnreadCounters fields, and the sticker-pack functions share one string
 * set per source, chosen by isVk. bindPostAttachments mutates the post in place: it resolves
 * owner, signer and author from the supplied user and group maps, recurses into reposts, then
 * sorts vkAttachments into the post's per-type lists. buildAttachmentSummary turns a message's
 * attachment counts, reply, forwards and geo into one localized line, or null.
 */
package app.kontakt.extensions

import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import app.vk.api.VideoApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.AlbumActivity
import com.alsarex.kontakt.model.Album
import com.alsarex.kontakt.model.Audio
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Link
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Note
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Poll
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.VKApiNewsItem
import com.bumptech.glide.RequestManager
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKApiOwner
import com.vk.sdk.api.model.VKList
import app.data.UnreadCounters
import java.util.HashMap
import java.util.HashSet
import app.res.MentionsParser
import app.ui.LinkPreviewView
import app.ui.PostGeoView
import app.util.AppUtils
import app.util.PrefsHelper

/**
 * Caches the "darkTextColor" preference in UnreadCounters.darkTextColor as 1 or 0. Once cached,
 * later preference changes are not seen until that field is set back to -1.
 */
fun isDarkTextColor(context: Context): Boolean {
    // -1 means the flag has not been read from preferences yet
    if (UnreadCounters.darkTextColor == -1) {
        UnreadCounters.darkTextColor = if (PrefsHelper.getScopedBoolean(context.applicationContext, "darkTextColor", false)) 1 else 0
    }
    return UnreadCounters.darkTextColor == 1
}

/**
 * Caches the "const_online" preference in UnreadCounters.constOnline as 1 or 0. It is re-read
 * only after that field is set back to -1.
 */
fun isOnlineStatusEnabled(context: Context): Boolean {
    // -1 means the flag has not been read from preferences yet
    if (UnreadCounters.constOnline == -1) {
        UnreadCounters.constOnline = if (PrefsHelper.getScopedBoolean(context.applicationContext, "const_online", false)) 1 else 0
    }
    return UnreadCounters.constOnline == 1
}

/**
 * Fires an asynchronous add request; the result arrives in the callback, so nothing here blocks or
 * returns a status to the caller.
 */
fun addVideosToAlbum(fragment: Fragment, ownerId: Int, albumId: Int, videoId: Int) {
    VideoApi.addVideo(ownerId, albumId, videoId, object : VKApiCallback<Int> {
        // Both outcomes toast only while fragment.context is non-null, so a fragment detached
        // before the reply arrives shows nothing.
        override fun success(o: Int) {
            // The toast text is the fixed videos_added string; the count passed in does not change
            // it.
            showAddedToast(o)
        }

        // The raw exception text is shown to the user as the toast message.
        override fun fail(error: VKApiExecutionException) {
            fragment.context?.let {
                Toast.makeText(it, error.toString(), Toast.LENGTH_SHORT).show()
            }
        }

        fun showAddedToast(size: Int) {
            fragment.context?.let {
                Toast.makeText(it, R.string.videos_added, Toast.LENGTH_SHORT).show()
            }
        }
    })
}

/**
 * Passes the whole album object plus its id, type and title as separate extras, and the owner id
 * under the "FriendsGroupsFragment.user" key, which openAlbumById uses as well.
 */
fun openAlbumDetails(context: Context, album: Album, ownerId: Int) {
    val intent = Intent(context, AlbumActivity::class.java)
    intent.putExtra("album", album)
    intent.putExtra("com.alsarex.kontakt.activity.AlbumActivity.album_id", album.id)
    intent.putExtra("com.alsarex.kontakt.activity.AlbumActivity.album_type", album.type)
    intent.putExtra("FriendsGroupsFragment.user", ownerId)
    intent.putExtra("com.alsarex.kontakt.activity.AlbumActivity.title", album.title)
    context.startActivity(intent)
}

/**
 * Opens the same activity with only an id, owner and title, and no album object is attached.
 */
fun openAlbumById(context: Context, albumId: Int, ownerId: Int, title: String) {
    val intent = Intent(context, AlbumActivity::class.java)
    intent.putExtra("com.alsarex.kontakt.activity.AlbumActivity.album_id", albumId)
    intent.putExtra("FriendsGroupsFragment.user", ownerId)
    intent.putExtra("com.alsarex.kontakt.activity.AlbumActivity.title", title)
    // Album type is sent as an empty string because no album object is available to read it from.
    intent.putExtra("com.alsarex.kontakt.activity.AlbumActivity.album_type", "")
    context.startActivity(intent)
}

/**
 * VK and non-VK packs are tracked in separate preference sets, chosen by isVk.
 */
fun isStickerPackHidden(context: Context, stickerPackId: Int, isVk: Boolean): Boolean {
    val key = if (isVk) "hidden_vk_sticker_packs" else "hidden_k_sticker_packs"
    // A missing set means nothing has been hidden yet, so every pack counts as visible.
    val hidden = PrefsHelper.getScopedStringSet(context, key) ?: return false
    // Ids are stored as decimal strings, so the Int is converted before the lookup.
    return hidden.contains(stickerPackId.toString())
}

/**
 * Rewrites the whole set each time: the current ids are read, the new one is added, and the result
 * replaces the stored set.
 */
fun hideStickerPack(context: Context, packId: Int, isVk: Boolean) {
    val key = if (isVk) "hidden_vk_sticker_packs" else "hidden_k_sticker_packs"
    val hidden = context.getHiddenStickerPackIds(isVk).toMutableSet()
    // Hiding an already hidden pack leaves the set unchanged because it is a set.
    hidden.add(packId)
    // Converted back to strings to match the form isStickerPackHidden looks up.
    val hiddenStrings = HashSet<String>()
    for (id in hidden) {
        hiddenStrings.add(id.toString())
    }
    PrefsHelper.putScopedStringSet(context, key, hiddenStrings)
}

/**
 * Appends one LinkPreviewView per link to parent, and a null or empty list adds nothing.
 */
fun addLinkViews(parent: ViewGroup, invertedColors: Boolean, links: VKList<Link>?, maxWidth: Int, margin: Int, glide: RequestManager) {
    if (links == null || links.isEmpty()) {
        return
    }
    // 2dp in pixels, used as the vertical gap between stacked previews.
    val dp2 = AppUtils.floatDpiToPx(2f, parent.context)
    val contentPadding = parent.resources.getDimension(R.dimen.padding_normal).toInt()
    for (link in links) {
        val linkView = LinkPreviewView(parent.context)
        // Each preview is 18dp narrower than maxWidth, e.g. maxWidth 1080px at density 3 gives
        // 1080 - 54 = 1026px.
        linkView.layoutWidth = maxWidth - AppUtils.dpIntToPx(parent.context, 18)
        linkView.horizontalMargin = margin
        linkView.bind(invertedColors, link, glide)
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        val params: ViewGroup.MarginLayoutParams = LinearLayoutCompat.LayoutParams(-1, -2)
        // The check uses the parent's current child count, which includes views added earlier and
        // previews from this loop. For an empty parent and three links, the first gets (p, p, p,
        // 0) and the next two get (p, 2dp, p, 2dp).
        if (parent.childCount > 0) {
            params.setMargins(contentPadding, dp2, contentPadding, dp2)
        } else {
            params.setMargins(contentPadding, contentPadding, contentPadding, 0)
        }
        linkView.layoutParams = params
        parent.addView(linkView)
    }
}

/**
 * Adds a full-width geo view only when a place is present.
 */
fun addPlaceView(root: LinearLayoutCompat, invertedColors: Boolean, place: VKApiNewsItem.VKApiNewsitemPlace?) {
    if (place == null) {
        return
    }
    val view = PostGeoView(root.context)
    view.layoutParams = LinearLayoutCompat.LayoutParams(-1, -2)
    view.bindGeo(invertedColors, place)
    root.addView(view)
}

/**
 * Mutates and returns the same post. The typed lists are appended to, not cleared, so running it
 * twice on one post adds each attachment twice.
 */
fun bindPostAttachments(
    post: Post,
    usersMap: HashMap<Int, User>,
    groupsMap: HashMap<Int, Group>
): Post {
    // Positive ids are users and negative ids are groups looked up by absolute value, e.g.
    // owner_id -42 reads groupsMap[42]. A missing entry leaves owner null.
    post.owner = (if (post.owner_id > 0) usersMap[post.owner_id] else groupsMap[-post.owner_id]) as VKApiOwner?
    if (post.signer_id != 0) {
        post.signer = (if (post.signer_id > 0) usersMap[post.signer_id] else groupsMap[-post.signer_id]) as VKApiOwner?
    }
    if (post.from_id != 0) {
        post.from = (if (post.from_id > 0) usersMap[post.from_id] else groupsMap[-post.from_id]) as VKApiOwner?
    }
    // Reposts are resolved recursively against the same maps, so nested reposts are bound too.
    for (repost in post.reposts) {
        bindPostAttachments(repost, usersMap, groupsMap)
    }
    // Each attachment goes to the first matching branch only; types with no branch are dropped.
    for (attachment in post.vkAttachments) {
        when {
            attachment is Photo -> (post.photos as VKList<VKApiModel>).add(attachment)
            // Videos are stamped with the containing post's id and owner so they can be traced
            // back to it.
            attachment is Video -> attachment.let {
                it.post_id = post.id
                it.post_owner_id = post.owner_id
                (post.videos as VKList<VKApiModel>).add(it)
            }
            attachment is Link -> (post.links as VKList<VKApiModel>).add(attachment)
            attachment is Audio -> (post.audios as VKList<VKApiModel>).add(attachment)
            attachment is Note -> (post.notes as VKList<VKApiModel>).add(attachment)
            attachment is Album -> (post.albums as VKList<VKApiModel>).add(attachment)
            attachment is Poll -> (post.polls as VKList<VKApiModel>).add(attachment)
            // Doc branches are ordered: a doc with graffiti goes to graffities even if it is also
            // a GIF, and only remaining docs reach the gifs or docs lists.
            attachment is Doc && attachment.graffiti != null -> (post.graffities as VKList<VKApiModel>).add(attachment)
            attachment is Doc && attachment.isGif -> (post.gifs as VKList<VKApiModel>).add(attachment)
            attachment is Doc -> (post.docs as VKList<VKApiModel>).add(attachment)
            // Only one product is kept; a later Product attachment overwrites an earlier one.
            attachment is Product -> post.product = attachment
        }
    }
    // For photo feed items, news_photos replaces the photos list, discarding photos collected from
    // vkAttachments above.
    if (post.type_string?.contains("photo") == true && !post.news_photos.isEmpty()) {
        post.photos = post.news_photos
        // With exactly one photo, the post takes that photo's text, counters, like and repost
        // state, id and access key.
        if (post.photos.size == 1) {
            val photo = post.photos.first() as Photo
            post.text = photo.text
            post.comments_count = photo.comments
            post.likes_count = photo.likes
            post.user_likes = photo.user_likes
            post.can_post_comment = photo.can_comment
            post.reposts_count = photo.reposts
            post.user_reposted = photo.user_reposted
            post.iid = photo.id
            post.access_key = photo.access_key
            // Runs after the text is replaced, so the mention map is built from the photo's text.
            post.createMentionMap()
        }
    }
    return post
}

/**
 * Every mention range gets its own clickable span, and all of them call the same listener.
 */
fun buildMentionSpannable(text: String, clickRegion: View.OnClickListener): SpannableString {
    val mentionedText = MentionsParser.parse(text)
    // When the parser returns null, the text is returned without spans.
    return if (mentionedText != null) {
        // Spans are set on the parser's output text, not on the input, so the ranges refer to that
        // text.
        val spannable = SpannableString(mentionedText.text)
        for (rangeMention in mentionedText.mentions) {
            // range.first is the start offset and range.second the end offset of the mention in
            // the parsed text.
            spannable.setSpan(
                createClickableSpan(clickRegion),
                rangeMention.range.first,
                rangeMention.range.second,
                33
            )
        }
        spannable
    } else {
        SpannableString(text)
    }
}

/**
 * Picks one label in fixed priority: a single attachment kind, then a reply, then forwards, then
 * geo, then a mixed attachment count. Returns null when none of these apply.
 */
fun buildAttachmentSummary(msg: Message, context: Context): String? {
    val photos = msg.photos.count
    val videos = msg.videos.count
    val audios = msg.audios.count
    val notes = msg.notes.count
    val links = msg.links.count
    val docs = msg.docs.count
    val stickers = msg.stickers.count
    val posts = msg.posts.count
    val comments = msg.comments.count
    val gifts = msg.gifts.count
    val audioMsgs = msg.audioMsgs.count
    val graffities = msg.graffities.count
    // Forwarded messages are counted apart and are not part of the attachment total.
    val fwds = msg.fwdMessages.size
    // Example: 2 photos and 1 video give all = 3.
    var all = 0 + photos + videos + audios + links + docs + notes + stickers + posts + comments + gifts + audioMsgs + graffities
    var text: String? = null
    // Each level asks whether this kind is present and is the only kind. For example, 3 photos
    // alone give photos == all and the label "3 " plus the photo plural; 2 photos plus 1 video
    // match no level and fall through.
    if (photos <= 0 || photos != all) {
        if (videos <= 0 || videos != all) {
            if (audios <= 0 || audios != all) {
                if (links <= 0 || links != all) {
                    if (docs <= 0 || docs != all) {
                        if (notes <= 0 || notes != all) {
                            if (stickers <= 0 || stickers != all) {
                                if (posts <= 0 || posts != all) {
                                    if (comments <= 0 || comments != all) {
                                        if (gifts <= 0 || gifts != all) {
                                            if (audioMsgs <= 0 || audioMsgs != all) {
                                                if (graffities <= 0 || graffities != all) {
                                                    // Reached only when attachments are absent or mixed,
                                                    // so a message whose attachments are all one kind
                                                    // gets that label even if it is a reply.
                                                    if (msg.reply_message != null) {
                                                        text = context.getString(R.string.reply_msg)
                                                    } else if (fwds > 0) {
                                                        // A single forward shows the capitalized word alone;
                                                        // several show the number and the lowercased word.
                                                        text = if (fwds == 1) {
                                                            fwds.pluralize(context.resources.getStringArray(R.array.number_fwd_msg)).capitalize()
                                                        } else {
                                                            val pluralize = fwds.pluralize(context.resources.getStringArray(R.array.number_fwd_msg))
                                                            fwds.toString() + " " + pluralize.lowercase()
                                                        }
                                                    } else if (msg.geo != null) {
                                                        // The place title is appended after ": " only when
                                                        // it is non-empty.
                                                        text = context.getString(R.string.messages_geo) + if (msg.geo?.place?.title?.length ?: 0 == 0) {
                                                            ""
                                                        } else {
                                                            ": " + (msg.geo?.place?.title ?: "")
                                                        }
                                                    } else if (all > 1) {
                                                        // Reached only when all > 1 and the attachments are
                                                        // of several kinds, e.g. 1 photo and 1 video give "2
                                                        // " plus the attachments plural.
                                                        text = if (all == 1) {
                                                            all.pluralize(context.resources.getStringArray(R.array.number_attachments)).capitalize()
                                                        } else {
                                                            all.toString() + " " + all.pluralize(context.resources.getStringArray(R.array.number_attachments))
                                                        }
                                                    }
                                                } else if (all == 1) {
                                                    text = graffities.pluralize(context.resources.getStringArray(R.array.number_graffities)).capitalize()
                                                } else {
                                                    all = graffities
                                                    text = all.toString() + " " + all.pluralize(context.resources.getStringArray(R.array.number_graffities))
                                                }
                                            } else if (all == 1) {
                                                text = audioMsgs.pluralize(context.resources.getStringArray(R.array.number_audio_msg)).capitalize()
                                            } else {
                                                all = audioMsgs
                                                text = all.toString() + " " + all.pluralize(context.resources.getStringArray(R.array.number_audio_msg))
                                            }
                                        } else if (all == 1) {
                                            text = gifts.pluralize(context.resources.getStringArray(R.array.number_gifts)).capitalize()
                                        } else {
                                            all = gifts
                                            text = all.toString() + " " + all.pluralize(context.resources.getStringArray(R.array.number_gifts))
                                        }
                                    } else if (all == 1) {
                                        text = comments.pluralize(context.resources.getStringArray(R.array.number_wall_reply)).capitalize()
                                    } else {
                                        all = comments
                                        text = all.toString() + " " + all.pluralize(context.resources.getStringArray(R.array.number_wall_reply))
                                    }
                                } else if (all == 1) {
                                    text = posts.pluralize(context.resources.getStringArray(R.array.number_posts)).capitalize()
                                } else {
                                    all = posts
                                    text = all.toString() + " " + all.pluralize(context.resources.getStringArray(R.array.number_posts))
                                }
                            } else if (all == 1) {
                                all = stickers
                                text = all.pluralize(context.resources.getStringArray(R.array.number_stickers)).capitalize()
                            } else {
                                all = stickers
                                text = all.toString() + " " + all.pluralize(context.resources.getStringArray(R.array.number_stickers))
                            }
                        } else if (all == 1) {
                            text = notes.pluralize(context.resources.getStringArray(R.array.number_notes)).capitalize()
                        } else {
                            all = notes
                            text = all.toString() + " " + all.pluralize(context.resources.getStringArray(R.array.number_notes))
                        }
                    } else if (all == 1) {
                        text = docs.pluralize(context.resources.getStringArray(R.array.number_docs)).capitalize()
                    } else {
                        all = docs
                        text = all.toString() + " " + all.pluralize(context.resources.getStringArray(R.array.number_docs))
                    }
                } else if (all == 1) {
                    text = links.pluralize(context.resources.getStringArray(R.array.number_links)).capitalize()
                } else {
                    all = links
                    text = all.toString() + " " + all.pluralize(context.resources.getStringArray(R.array.number_links))
                }
            } else if (all == 1) {
                text = audios.pluralize(context.resources.getStringArray(R.array.number_audios)).capitalize()
            } else {
                all = audios
                text = all.toString() + " " + all.pluralize(context.resources.getStringArray(R.array.number_audios))
            }
        } else if (all == 1) {
            text = videos.pluralize(context.resources.getStringArray(R.array.number_videos)).capitalize()
        } else {
            all = videos
            text = all.toString() + " " + all.pluralize(context.resources.getStringArray(R.array.number_videos))
        }
    } else if (all == 1) {
        // With exactly one attachment, the label is the capitalized word with no number.
        text = photos.pluralize(context.resources.getStringArray(R.array.number_photos)).capitalize()
    } else {
        all = photos
        text = all.toString() + " " + all.pluralize(context.resources.getStringArray(R.array.number_photos))
    }
    // Stays null for a message with no attachments, reply, forwards or geo.
    return text
}
