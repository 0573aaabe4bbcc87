/*
 * Turns one feedback item of a notifications JSON response into an object holding its resolved
 * authors, parent and related content, plus a ready-to-display text with mention and colored
 * highlight ranges. The JSON constructor reads the type and date, resolves sender ids against the
 * supplied profile and group maps, and builds the parent and extra objects that the type calls
 * for. Only then does it call contentForAnswer, because that method reads type, feedBackArray,
 * parent and additionalObject. contentForAnswer builds the text piece by piece, taking each
 * range's start from the current text length just before appending, and uses addMentionForString
 * for the leading author name. Its map, keyed by TEXT, MENTIONS and HIGHLIGHTS, is stored in
 * contentMap.
 */
package com.alsarex.kontakt.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.alsarex.kontakt.R
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKApiOwner
import app.kontakt.extensions.bindPostAttachments
import app.kontakt.extensions.buildAttachmentText
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isColoredLinksEnabled
import app.kontakt.extensions.pluralize
import app.kontakt.extensions.truncateText
import org.json.JSONException
import org.json.JSONObject

/**
 * Instances come from the JSON constructor. The no-argument constructor leaves every field at its
 * default, so contentMap stays an empty map until something assigns it.
 */
class Answer : VKApiModel, Identifiable {

    /**
     * The JSON type value, which picks the branch in both the constructor and contentForAnswer.
     * When it is empty, the constructor stops before reading anything else. A value that neither
     * when names, such as TYPE_REPLY_COMMENT_MARKET, produces no feedback entries and an empty
     * text.
     */
    var type = ""
    /**
     * The object the feedback refers to, built by the constructor according to type: a Comment for
     * liked or answered comments, a Photo or Video for media likes, copies and media comments, a
     * Post for post likes, copies and post comments, and a Topic for topic replies. It stays null
     * for wall and mention types, or when the JSON has no parent object.
     */
    var parent: VKApiModel? = null
    var reply: VKApiModel? = null
    var feedback: VKApiModel? = null
    /**
     * For like, follow, copy and friend types, this holds the User or Group authors in the order
     * of the JSON items, skipping ids missing from both maps. For comment types it holds a single
     * Comment, and for wall and mention types a single Post. Its size drives the one, two or many
     * wording in contentForAnswer.
     */
    var feedBackArray = ArrayList<Any>()
    /**
     * The item that holds the parent comment: a Post, Photo, Video or Topic read from inside the
     * parent JSON. contentForAnswer uses it to add a second quoted part after the parent text.
     */
    var additionalObject: Any? = null

    /**
     * Output of contentForAnswer, assigned as the constructor's last step. It holds TEXT as a
     * String and MENTIONS and HIGHLIGHTS as lists.
     */
    var contentMap = HashMap<String, Any>()
    /**
     * Value of the date field, read with optLong. It stays 0 when the field is missing or the type
     * is empty.
     */
    var date = 0L

    /**
     * Returns the prefix followed by the display name of a User or Group, with one Mention
     * covering that name, or null when mentionObject is null. For any other object the text is
     * just the prefix and the mention list is empty. The highlight list is always empty; it is
     * there so callers can read every key. Example: prefix "By " and a user whose fullName is "Ann
     * Lee" give the text "By Ann Lee" and a mention at location 3 with length 7.
     */
    fun addMentionForString(stringPrefix: String?, mentionObject: Any?): HashMap<String, Any>? {
        var prefixString = stringPrefix
        if (mentionObject == null) {
            return null
        }

        var string = ""
        // A null prefix counts as empty, so the mention then starts at offset 0.
        if (prefixString == null) {
            prefixString = ""
        }

        // Fresh lists are made on each call, so callers may keep or append to them without
        // affecting other calls.
        val mentions = ArrayList<Mention>()
        val highlights = ArrayList<Highlight>()

        if (mentionObject is User) {
            val user = mentionObject
            string = user.fullName()
            // The location is the prefix length because the name is appended directly after the
            // prefix at the end of the method. Lengths are String lengths, counted in UTF-16
            // units.
            val mention = Mention(
                    location = prefixString.length,
                    length = string.length,
                    type = MENTION_TYPE_USER,
                    id = user.id
            )
            mentions.add(mention)
        } else if (mentionObject is Group) {
            // This uses the same layout as the user case, but the mention carries
            // MENTION_TYPE_GROUP and the group's id.
            val group = mentionObject
            string = group.name
            val mention = Mention(
                    location = prefixString.length,
                    length = string.length,
                    type = MENTION_TYPE_GROUP,
                    id = group.id
            )
            mentions.add(mention)
        }

        // The name is joined only after the mention is built, so the mention's location points to
        // where the name lands in this final string.
        string = prefixString + string
        val stringMap = hashMapOf<String, Any>(
                TEXT to string,
                MENTIONS to mentions,
                HIGHLIGHTS to highlights
        )
        return stringMap
    }

    /**
     * Builds the display text for this item from type, feedBackArray, parent and additionalObject,
     * and returns it with its mention and highlight lists under TEXT, MENTIONS and HIGHLIGHTS.
     * Every part is added by the same pattern: take resultString.length as the range start, then
     * append, so each range covers exactly the appended piece. Link colors come from the user's
     * selected color when colored links are enabled, and otherwise from theme attributes, with
     * blue_500 and grey_700 as fallbacks. A type that no branch handles, or a branch whose
     * expected object is absent, leaves the text empty.
     */
    fun contentForAnswer(context: Context): HashMap<String, Any> {
        // Holds each map returned by addMentionForString or buildAttachmentText in turn. It is
        // reassigned before every read.
        var s: HashMap<String, out Any?>?
        var resultString = ""

        // Mentions and highlights are collected across all steps. The like branch replaces them
        // with the author map's lists; every other branch appends to them.
        var mentions = ArrayList<Mention>()
        var highlights = ArrayList<Highlight>()
        when (type) {
            // Reaction types, whose feedback is a list of authors rather than a single Post or
            // Comment. Nothing is shown when no author could be resolved.
            TYPE_LIKE_COMMENT, TYPE_FOLLOW, TYPE_LIKE_PHOTO, TYPE_LIKE_VIDEO, TYPE_COPY_PHOTO, TYPE_COPY_VIDEO,
            TYPE_LIKE_POST, TYPE_FRIEND_ACCEPTED, TYPE_LIKE_COMMENT_PHOTO, TYPE_LIKE_COMMENT_TOPIC,
            TYPE_LIKE_COMMENT_VIDEO, TYPE_COPY_POST -> if (feedBackArray.size > 0) {
                // The first author is named in full and gets the mention at offset 0. Each
                // formatted template must therefore begin with the author text for that mention to
                // line up.
                val feedbackObject = feedBackArray.firstOrNull()
                // A community takes the verbs' first form, as a user who is not female does.
                val feedbackUser = feedbackObject as? User ?: User()
                // With an empty prefix, the returned text is just the author's name.
                s = addMentionForString("", feedbackObject)
                if (s != null) {
                    resultString = s[TEXT] as String
                    highlights = s[HIGHLIGHTS] as ArrayList<Highlight>
                    mentions = s[MENTIONS] as ArrayList<Mention>

                    // One author: the template receives the name and a verb form picked from the
                    // verb array by the author's sex, so the wording agrees with the author.
                    if (feedBackArray.size == 1) {
                        when (type) {
                            // The four comment-like variants share one template, with the verb
                            // taken from verb_liked.
                            TYPE_LIKE_COMMENT, TYPE_LIKE_COMMENT_PHOTO, TYPE_LIKE_COMMENT_TOPIC,
                            TYPE_LIKE_COMMENT_VIDEO -> resultString = String.format(
                                    context.getString(R.string.notification_one_comment),
                                    resultString, feedbackUser?.verbAccordingToSex(
                                        context.resources.getStringArray(R.array.verb_liked)
                                    )
                            )
                            TYPE_LIKE_POST -> resultString = String.format(
                                    context.getString(R.string.notification_one_like_post),
                                    resultString, feedbackUser?.verbAccordingToSex(
                                        context.resources.getStringArray(R.array.verb_liked)
                                    )
                            )

                            // Photo and video likes share one template; the media word is added
                            // later, in the second when.
                            TYPE_LIKE_PHOTO,
                            TYPE_LIKE_VIDEO -> resultString = String.format(
                                    context.getString(R.string.notification_one_like_media),
                                    resultString, feedbackUser?.verbAccordingToSex(
                                        context.resources.getStringArray(R.array.verb_liked)
                                    )
                            )

                            TYPE_FOLLOW -> resultString = String.format(
                                    context.getString(R.string.notification_one_subscribe),
                                    resultString, feedbackUser?.verbAccordingToSex(
                                        context.resources.getStringArray(R.array.verb_subscribed)
                                    )
                            )
                            TYPE_FRIEND_ACCEPTED -> resultString = String.format(
                                    context.getString(R.string.notification_one_friend_request),
                                    resultString, feedbackUser?.verbAccordingToSex(
                                        context.resources.getStringArray(R.array.verb_accepted)
                                    )
                            )
                            TYPE_COPY_POST -> resultString = String.format(
                                    context.getString(R.string.notification_one_copy_post),
                                    resultString, feedbackUser?.verbAccordingToSex(
                                        context.resources.getStringArray(R.array.verb_shared)
                                    )
                            )
                            // Copies of photos and videos share one template, with the verb taken
                            // from verb_shared.
                            TYPE_COPY_PHOTO,
                            TYPE_COPY_VIDEO -> resultString = String.format(
                                    context.getString(R.string.notification_one_copy_media),
                                    resultString, feedbackUser?.verbAccordingToSex(
                                        context.resources.getStringArray(R.array.verb_shared)
                                    )
                            )
                        }
                    } else if (feedBackArray.size == 2) {
                        // Two authors: the second entry is a User or a Group, and its name and id
                        // come from whichever it is. Any other object gives an empty name and id
                        // 0.
                        val feedbackObject2 = feedBackArray[1]
                        val feedbackUser2 = if (feedbackObject2 is User) feedbackObject2 else null
                        val name = feedbackUser2?.fullName() ?: (feedbackObject2 as? Group)?.name ?: ""
                        // The second name's offset is the first name's length plus 3. This matches
                        // only a template that starts with the first name and puts exactly three
                        // characters before the second. Example: "Ann Lee" (7 characters) places
                        // the second mention at 10.
                        mentions.add(Mention(
                                location = resultString.length + 3,
                                length = name.length,
                                type = if (feedbackObject2 is Group) MENTION_TYPE_GROUP else MENTION_TYPE_USER,
                                id = feedbackUser2?.id ?: (feedbackObject2 as? Group)?.id ?: 0
                        ))

                        // Two-author templates take both names and no verb, so no sex-based verb
                        // form is chosen here.
                        when (type) {
                            TYPE_LIKE_COMMENT, TYPE_LIKE_COMMENT_PHOTO, TYPE_LIKE_COMMENT_TOPIC,
                            TYPE_LIKE_COMMENT_VIDEO -> resultString = String.format(
                                    context.getString(R.string.notification_two_comment), resultString, name
                            )
                            TYPE_LIKE_POST -> resultString = String.format(
                                    context.getString(R.string.notification_two_like_post), resultString, name
                            )

                            TYPE_LIKE_PHOTO,
                            TYPE_LIKE_VIDEO -> resultString = String.format(
                                    context.getString(R.string.notification_two_like_media), resultString, name
                            )

                            TYPE_FOLLOW -> resultString = String.format(
                                    context.getString(R.string.notification_two_subscribe), resultString, name
                            )
                            TYPE_FRIEND_ACCEPTED -> resultString = String.format(
                                    context.getString(R.string.notification_two_friend_request), resultString, name
                            )
                            TYPE_COPY_POST -> resultString = String.format(
                                    context.getString(R.string.notification_two_copy_post), resultString, name
                            )
                            TYPE_COPY_PHOTO,
                            TYPE_COPY_VIDEO -> resultString = String.format(
                                    context.getString(R.string.notification_two_copy_media), resultString, name
                            )

                        }
                    } else if (feedBackArray.size > 2) {
                        // Three or more authors: the first is named and the rest are counted.
                        // Example: 5 resolved authors give countUsers 4, and pluralize picks the
                        // form of number_users that fits 4. No mention is added for the counted
                        // authors.
                        val countUsers = feedBackArray.size - 1
                        when (type) {
                            TYPE_LIKE_COMMENT, TYPE_LIKE_COMMENT_PHOTO, TYPE_LIKE_COMMENT_TOPIC,
                            TYPE_LIKE_COMMENT_VIDEO -> resultString = String.format(
                                    context.getString(R.string.notification_many_comment), resultString, countUsers, countUsers.pluralize(context.resources.getStringArray(R.array.number_users))
                            )
                            TYPE_LIKE_POST -> resultString = String.format(
                                    context.getString(R.string.notification_many_like_post),
                                    resultString, countUsers,
                                    countUsers.pluralize(context.resources.getStringArray(R.array.number_users))
                            )

                            TYPE_LIKE_PHOTO,
                            TYPE_LIKE_VIDEO -> resultString = String.format(
                                    context.getString(R.string.notification_many_like_media),
                                    resultString, countUsers,
                                    countUsers.pluralize(context.resources.getStringArray(R.array.number_users))
                            )

                            TYPE_FOLLOW -> resultString = String.format(
                                    context.getString(R.string.notification_many_subscribe),
                                    resultString, countUsers,
                                    countUsers.pluralize(context.resources.getStringArray(R.array.number_users))
                            )
                            TYPE_FRIEND_ACCEPTED -> resultString = String.format(
                                    context.getString(R.string.notification_many_friend_request),
                                    resultString, countUsers,
                                    countUsers.pluralize(context.resources.getStringArray(R.array.number_users))
                            )
                            TYPE_COPY_POST -> resultString = String.format(
                                    context.getString(R.string.notification_many_copy_post),
                                    resultString, countUsers,
                                    countUsers.pluralize(context.resources.getStringArray(R.array.number_users))
                            )
                            TYPE_COPY_PHOTO,
                            TYPE_COPY_VIDEO -> resultString = String.format(
                                    context.getString(R.string.notification_many_copy_media),
                                    resultString, countUsers,
                                    countUsers.pluralize(context.resources.getStringArray(R.array.number_users))
                            )

                        }
                    }

                    // After the author line, each type appends what was reacted to, and every
                    // piece gets its own highlight.
                    when (type) {
                        TYPE_LIKE_COMMENT -> {
                            // Uses `parent` when it is a Comment. The constructor sets it only when
                            // the JSON contains a parent object; otherwise the quoted text is empty.
                            val parentComment = parent as? Comment
                            // Prefers the mention-processed text over the raw text, both shortened
                            // by truncateText with limit 60. An empty quote still adds a
                            // highlight, of length 0.
                            var commentString = if (parentComment?.mentionsMap != null)
                                parentComment?.mentionsMap?.text?.truncateText(60) ?: parentComment?.text?.truncateText(60) ?: ""
                            else
                                parentComment?.text?.truncateText(60) ?: ""
                            // A TypedArray from obtainStyledAttributes must be recycled after use.
                            // Only index 0, highlightLinkColor, is read here.
                            val linkColor = if (context.isColoredLinksEnabled()) {
                                context.getSelectedColor()
                            } else {
                                val typedArray = context.theme.obtainStyledAttributes(
                                        intArrayOf(R.attr.highlightLinkColor, R.attr.highlightDescriptionColor))
                                // Falls back to blue_500 when the theme does not define
                                // highlightLinkColor.
                                val color = typedArray.getColor(0, ContextCompat.getColor(context, R.color.blue_500))
                                typedArray.recycle()
                                color
                            }

                            // Starts at the current end of the text, so it covers exactly the
                            // quote appended next.
                            val highlight = Highlight(
                                    location = resultString.length,
                                    length = commentString.length,
                                    color = linkColor
                            )
                            highlights.add(highlight)

                            resultString += commentString

                            // When the liked comment belongs to a post, the post text is added
                            // after the for-post label with its own highlight. The label itself is
                            // not highlighted.
                            val post = additionalObject as? Post

                            if (post != null) {
                                commentString = if (post.mentionsMap != null)
                                    post.mentionsMap?.text?.truncateText(60) ?: post.text.truncateText(60)
                                else
                                    post.text.truncateText(60)

                                resultString = resultString + context.getString(R.string.notification_for_post)
                                val postHighlight = Highlight(
                                        location = resultString.length,
                                        length = commentString.length,
                                        color = linkColor
                                )
                                highlights.add(postHighlight)

                                resultString = resultString + commentString
                            }
                        }

                        // Comments on photos, videos and topics: the quoted comment is followed by
                        // a label and a second highlighted link that names the topic or the media
                        // kind.
                        TYPE_LIKE_COMMENT_PHOTO, TYPE_LIKE_COMMENT_VIDEO, TYPE_LIKE_COMMENT_TOPIC -> {
                            val parentComment = parent as? Comment
                            var commentString = if (parentComment?.mentionsMap != null)
                                parentComment?.mentionsMap?.text?.truncateText(60) ?: parentComment?.text?.truncateText(60) ?: ""
                            else
                                parentComment?.text?.truncateText(60) ?: ""
                            val linkColor = if (context.isColoredLinksEnabled())
                                context.getSelectedColor()
                            else {
                                val typedArray = context.theme.obtainStyledAttributes(
                                        intArrayOf(R.attr.highlightLinkColor, R.attr.highlightDescriptionColor))
                                val color = typedArray.getColor(0, ContextCompat.getColor(context, R.color.blue_500))
                                typedArray.recycle()
                                color
                            }

                            val highlight = Highlight(
                                    location = resultString.length,
                                    length = commentString.length,
                                    color = linkColor
                            )
                            highlights.add(highlight)

                            resultString += commentString

                            if (type == TYPE_LIKE_COMMENT_TOPIC) {
                                resultString += context.getString(R.string.notification_for_topic)
                                // additionalObject holds a Topic only when the constructor found a
                                // topic object inside the parent. Without one, only the label is
                                // added.
                                val topic = additionalObject as? Topic
                                if (topic != null) {
                                    commentString = topic.title

                                    val anotherLinkHighligt = Highlight(
                                            location = resultString.length,
                                            length = commentString.length,
                                            color = linkColor
                                    )
                                    highlights.add(anotherLinkHighligt)

                                    resultString = resultString + commentString
                                }
                            } else {
                                resultString += context.getString(R.string.notification_for)

                                // Photo and video comments name the media with a fixed label
                                // rather than by reading additionalObject, so this part appears
                                // even when no Photo or Video was parsed.
                                commentString = if (type == TYPE_LIKE_COMMENT_PHOTO)
                                    context.getString(R.string.notification_for_photo)
                                else
                                    context.getString(R.string.notification_for_video)

                                val anotherLinkHighligt = Highlight(
                                        location = resultString.length,
                                        length = commentString.length,
                                        color = linkColor
                                )
                                highlights.add(anotherLinkHighligt)

                                resultString = resultString + commentString
                            }
                        }

                        // Media likes and copies append a fixed highlighted word for the kind of
                        // media. parent is not read here.
                        TYPE_LIKE_PHOTO, TYPE_LIKE_VIDEO, TYPE_COPY_PHOTO, TYPE_COPY_VIDEO -> {
                            val mediaString = when (type) {
                                TYPE_LIKE_PHOTO -> context.getString(R.string.notification_like_photo)
                                TYPE_LIKE_VIDEO -> context.getString(R.string.notification_like_video)
                                TYPE_COPY_PHOTO -> context.getString(R.string.notification_copy_photo)
                                TYPE_COPY_VIDEO -> context.getString(R.string.notification_copy_video)
                                else -> ""
                            }

                            // Only highlightLinkColor is requested, because this branch needs no
                            // description color.
                            val linkColor = if (context.isColoredLinksEnabled())
                                context.getSelectedColor()
                            else {
                                val typedArray = context.theme.obtainStyledAttributes(intArrayOf(R.attr.highlightLinkColor))
                                val color = typedArray.getColor(0, ContextCompat.getColor(context, R.color.blue_500))
                                typedArray.recycle()
                                color
                            }

                            val anotherLinkHighligt = Highlight(
                                    location = resultString.length,
                                    length = mediaString.length,
                                    color = linkColor
                            )
                            highlights.add(anotherLinkHighligt)

                            resultString += mediaString
                        }

                        // Post likes and copies quote the post text on its own line, then let
                        // buildAttachmentText add attachment lines. Without a Post parent, only
                        // the author line remains.
                        TYPE_LIKE_POST, TYPE_COPY_POST -> {
                            val parentPost = parent as? Post

                            if (parentPost != null) {
                                // The array is obtained before the enabled check and recycled on
                                // both paths, even when the preference color is used.
                                val typedArray = context.theme.obtainStyledAttributes(intArrayOf(
                                        R.attr.highlightLinkColor,
                                        R.attr.highlightLinkPressedColor,
                                        R.attr.highlightLinkPressedBackgroundColor))
                                val linkColor = if (context.isColoredLinksEnabled()) {
                                    context.getSelectedColor()
                                } else {
                                    typedArray.getColor(0, ContextCompat.getColor(context, R.color.blue_500))
                                }
                                typedArray.recycle()

                                val parentPostString = if (parentPost.mentionsMap != null)
                                    parentPost.mentionsMap?.text?.truncateText(60) ?: parentPost.text.truncateText(60)
                                else
                                    parentPost.text.truncateText(60)

                                val highlight = Highlight(
                                        location = resultString.length,
                                        length = parentPostString.length,
                                        color = linkColor
                                )
                                highlights.add(highlight)

                                resultString += parentPostString
                                // The newline puts attachment text on the next line. Trailing
                                // newlines are removed at the end of the method.
                                resultString += "\n"

                                // The returned text replaces resultString outright, so the text
                                // passed in is kept only as far as that result includes it. The
                                // keys read are the literal strings "text", "highlights" and
                                // "mentions", which equal TEXT, HIGHLIGHTS and MENTIONS.
                                s = buildAttachmentText(resultString, parentPost, context)
                                if (s != null) {
                                    resultString = s["text"] as String
                                    // The attachment ranges are appended after the quote's,
                                    // keeping the lists in the order the text was built.
                                    highlights.addAll(s["highlights"] as ArrayList<Highlight>)
                                    mentions.addAll(s["mentions"] as ArrayList<Mention>)
                                }
                            }
                        }
                    }
                }
            }
            // Mentions in a post: the author name, a newline, the post text, then attachments. If
            // the post's from field is null, nothing is added at all.
            TYPE_MENTION -> {
                val feedbackObject = feedBackArray.firstOrNull()
                val commentPost = feedbackObject as? Post

                if (commentPost != null) {

                    // The author comes from the post's from field, not from a list of resolved
                    // ids.
                    s = addMentionForString("", commentPost.from)
                    if (s != null) {
                        resultString = s[TEXT] as String
                        highlights.addAll(s[HIGHLIGHTS] as ArrayList<Highlight>)
                        mentions.addAll(s[MENTIONS] as ArrayList<Mention>)

                        resultString += "\n"

                        // Post bodies are shortened with limit 250, against 60 for quoted parents.
                        val fullText = if (commentPost.mentionsMap != null)
                            commentPost.mentionsMap?.text?.truncateText(250) ?: commentPost.text.truncateText(250)
                        else commentPost.text.truncateText(250)

                        resultString += fullText
                        resultString += "\n"

                        s = buildAttachmentText(resultString, commentPost, context)

                        // The attachment map's lists are appended to the collected ones here.
                        if (s != null) {
                            resultString = s["text"] as String
                            highlights.addAll(s["highlights"] as ArrayList<Highlight>)
                            mentions.addAll(s["mentions"] as ArrayList<Mention>)
                        }
                    }
                }
            }
            // New wall posts: the author, the post text, a grey label and then attachments, each
            // on its own line.
            TYPE_WALL -> {
                val feedbackObject = feedBackArray.firstOrNull()
                val commentPost = if (feedbackObject is Post) feedbackObject else null

                if (commentPost != null) {
                    val typedArrays = context.theme.obtainStyledAttributes(
                            intArrayOf(R.attr.highlightLinkColor, R.attr.highlightDescriptionColor))
                    val linkColor = if (context.isColoredLinksEnabled()) context.getSelectedColor() else typedArrays.getColor(0, ContextCompat.getColor(context, R.color.blue_500))
                    // Index 1, highlightDescriptionColor, colors the label, with grey_700 as the
                    // fallback. The array is recycled only after both reads.
                    val descriptionColor = typedArrays.getColor(1, ContextCompat.getColor(context, R.color.grey_700))
                    typedArrays.recycle()

                    s = addMentionForString("", commentPost.from)

                    if (s != null) {
                        // Author ranges come first, so their offsets from 0 stay valid as more
                        // text is appended.
                        val prefix = s[TEXT] as String
                        highlights.addAll(s[HIGHLIGHTS] as ArrayList<Highlight>)
                        mentions.addAll(s[MENTIONS] as ArrayList<Mention>)
                        resultString = prefix
                        resultString += "\n"

                        val fullText = if (commentPost.mentionsMap != null)
                            commentPost.mentionsMap?.text?.truncateText(250) ?: commentPost.text.truncateText(250)
                        else commentPost.text.truncateText(250)

                        resultString += fullText

                        resultString += "\n"

                        // The label is highlighted in the description color. Its start is taken
                        // after the post text and its newline.
                        val newWallPostText = context.getString(R.string.notification_new_wall_post)
                        val highlight = Highlight(
                                location = resultString.length,
                                length = newWallPostText.length,
                                color = descriptionColor
                        )
                        highlights.add(highlight)

                        // A newline before the attachments; trailing ones are cut later.
                        resultString += newWallPostText
                        resultString += "\n"

                        s = buildAttachmentText(resultString, commentPost, context)

                        if (s != null) {
                            resultString = s["text"] as String
                            highlights.addAll(s["highlights"] as ArrayList<Highlight>)
                            mentions.addAll(s["mentions"] as ArrayList<Mention>)
                        }
                    }
                }
            }
            // Published wall posts put the grey label before the post text, the reverse of
            // TYPE_WALL. Unlike the other branches, the label, text and attachments are added even
            // when the author map is null; the label then starts at offset 0.
            TYPE_WALL_PUBLISH -> {
                val feedbackObject = feedBackArray.firstOrNull()
                val commentPost = if (feedbackObject is Post) feedbackObject else null

                if (commentPost != null) {
                    val typedArrays = context.theme.obtainStyledAttributes(
                            intArrayOf(R.attr.highlightLinkColor, R.attr.highlightDescriptionColor))
                    val linkColor = if (context.isColoredLinksEnabled()) context.getSelectedColor() else typedArrays.getColor(0, ContextCompat.getColor(context, R.color.blue_500))
                    val descriptionColor = typedArrays.getColor(1, ContextCompat.getColor(context, R.color.grey_700))
                    typedArrays.recycle()

                    s = addMentionForString("", commentPost.from)

                    if (s != null) {
                        val prefix = s[TEXT] as String
                        highlights.addAll(s[HIGHLIGHTS] as ArrayList<Highlight>)
                        mentions.addAll(s[MENTIONS] as ArrayList<Mention>)
                        resultString = prefix
                        resultString += "\n"
                    }

                    val publishText = context.getString(R.string.notification_wall_publish)
                    val highlight = Highlight(
                            location = resultString.length,
                            length = publishText.length,
                            color = descriptionColor
                    )
                    highlights.add(highlight)

                    resultString += publishText
                    resultString += "\n"

                    // Here the post text comes after the label instead of before it.
                    val fullText = if (commentPost.mentionsMap != null)
                        commentPost.mentionsMap?.text?.truncateText(250) ?: commentPost.text.truncateText(250)
                    else commentPost.text.truncateText(250)

                    resultString += fullText

                    resultString += "\n"

                    s = buildAttachmentText(resultString, commentPost, context)

                    if (s != null) {
                        resultString = s["text"] as String
                        highlights.addAll(s["highlights"] as ArrayList<Highlight>)
                        mentions.addAll(s["mentions"] as ArrayList<Mention>)
                    }
                }
            }
        // Comments and replies: the author, the full comment text, a grey label telling what was
        // commented on, a highlighted quote of that target, an optional "for" part, then the
        // comment's attachments. Only a Comment as the first feedback entry produces text.
        TYPE_REPLY_COMMENT_PHOTO, TYPE_REPLY_COMMENT_VIDEO, TYPE_COMMENT_PHOTO, TYPE_COMMENT_VIDEO, TYPE_REPLY_TOPIC,
        TYPE_MENTION_COMMENTS, TYPE_COMMENT_POST, TYPE_MENTION_COMMENT_PHOTO, TYPE_MENTION_COMMENT_VIDEO,
        TYPE_REPLY_COMMENT -> {
            val feedbackObject = feedBackArray.firstOrNull()
            val feedbackModel = if (feedbackObject is Comment) feedbackObject else null
            if (feedbackModel != null) {
                // The link color is used for quoted targets and the description color for labels.
                // The array is recycled once both are read.
                val typedArrays = context.theme.obtainStyledAttributes(
                        intArrayOf(R.attr.highlightLinkColor, R.attr.highlightDescriptionColor))
                val linkColor = if (context.isColoredLinksEnabled()) context.getSelectedColor() else typedArrays.getColor(0, ContextCompat.getColor(context, R.color.blue_500))
                val descriptionColor = typedArrays.getColor(1, ContextCompat.getColor(context, R.color.grey_700))
                typedArrays.recycle()

                // The comment's own author supplies the name and the single mention.
                s = addMentionForString("", feedbackModel.from)
                if (s != null) {
                    val prefix = s[TEXT] as String
                    highlights.addAll(s[HIGHLIGHTS] as ArrayList<Highlight>)
                    mentions.addAll(s[MENTIONS] as ArrayList<Mention>)
                    resultString = prefix
                    resultString += "\n"

                    // The comment text is added in full, not truncated, preferring its
                    // mention-processed form.
                    resultString += feedbackModel.mentionsMap?.text ?: feedbackModel.text
                    resultString += "\n"

                    // myComment holds the quoted target, and targetIsMySomething holds the label
                    // placed before it. Both start empty and are filled according to type.
                    var myComment = ""
                    var targetIsMySomething = ""

                    // Each of the ten types in this branch maps to a label. Photo and video
                    // replies share one label with plain replies, and photo and video comments
                    // share another.
                    when (type) {
                        TYPE_REPLY_COMMENT_PHOTO -> targetIsMySomething = context.getString(R.string.answers_for_your_comment)
                        TYPE_REPLY_COMMENT_VIDEO -> targetIsMySomething = context.getString(R.string.answers_for_your_comment)
                        TYPE_REPLY_TOPIC -> targetIsMySomething = context.getString(R.string.answers_for_your_comment_topic)
                        TYPE_MENTION_COMMENTS -> targetIsMySomething = context.getString(R.string.answers_comment_for_post)
                        TYPE_MENTION_COMMENT_PHOTO -> targetIsMySomething = context.getString(R.string.answers_mention_comment_photo)
                        TYPE_MENTION_COMMENT_VIDEO -> targetIsMySomething = context.getString(R.string.answers_mention_comment_video)
                        TYPE_REPLY_COMMENT -> targetIsMySomething = context.getString(R.string.answers_for_your_comment)
                        TYPE_COMMENT_PHOTO -> targetIsMySomething = context.getString(R.string.answers_comment_for_your_media)
                        TYPE_COMMENT_VIDEO -> targetIsMySomething = context.getString(R.string.answers_comment_for_your_media)
                        TYPE_COMMENT_POST -> targetIsMySomething = context.getString(R.string.answers_comment_for_your_post)
                    }

                    // Chooses the quoted target: the parent comment for replies, a fixed media
                    // word for photo and video comments, the topic title for topic replies, and
                    // the parent post text for post comments and post mentions.
                    when (type) {
                        TYPE_REPLY_COMMENT_PHOTO, TYPE_REPLY_COMMENT_VIDEO, TYPE_REPLY_COMMENT -> {
                            // Replies quote the comment being answered, shortened to 60 and
                            // preferring its mention-processed text. Without a Comment parent, the
                            // quote stays empty.
                            val parentComment = parent as? Comment
                            if (parentComment != null) {
                                myComment = if (parentComment.mentionsMap != null)
                                    parentComment.mentionsMap?.text?.truncateText(60) ?: parentComment.text.truncateText(60)
                                else
                                    parentComment.text.truncateText(60)
                            }
                        }
                        TYPE_COMMENT_PHOTO -> myComment = context.getString(R.string.answers_comment_photo)
                        TYPE_COMMENT_VIDEO -> myComment = context.getString(R.string.answers_comment_video)
                        // Mentions in photo and video comments quote nothing, so myComment stays
                        // empty and its highlight has length 0.
                        TYPE_MENTION_COMMENT_PHOTO, TYPE_MENTION_COMMENT_VIDEO -> {
                        }
                        TYPE_REPLY_TOPIC -> {
                            // A missing Topic parent gives an empty quote.
                            myComment = (parent as? Topic)?.title ?: ""
                        }
                        else -> {
                            // Reached only by TYPE_COMMENT_POST and TYPE_MENTION_COMMENTS, whose
                            // parent is a Post when the JSON had one.
                            val parentPost = parent as? Post
                            if (parentPost != null) {
                                myComment = if (parentPost.mentionsMap != null)
                                    parentPost.mentionsMap?.text?.truncateText(60) ?: parentPost.text.truncateText(60)
                                else
                                    parentPost.text.truncateText(60)
                            }
                        }
                    }

                    // The label and the quote are highlighted only together. If the label is
                    // empty, the quote is still appended but gets no range.
                    if (!TextUtils.isEmpty(targetIsMySomething)) {
                        val t1Highlight1 = Highlight(
                                location = resultString.length,
                                length = targetIsMySomething.length,
                                color = descriptionColor
                        )
                        highlights.add(t1Highlight1)

                        resultString += targetIsMySomething

                        // Its start is computed after the label is appended and before myComment
                        // is, so it covers exactly the quote added below.
                        val t1Highlight2 = Highlight(
                                location = resultString.length,
                                length = myComment.length,
                                color = linkColor
                        )
                        highlights.add(t1Highlight2)
                    }

                    resultString += myComment

                    when (type) {
                        // Replies under photos or videos add a grey "for" label and a highlighted
                        // media word, but only when the photo or video object was parsed from the
                        // parent.
                        TYPE_REPLY_COMMENT_PHOTO, TYPE_REPLY_COMMENT_VIDEO -> if (additionalObject != null) {
                            val for1 = context.getString(R.string.notification_for)
                            // The "for" label is grey; only the media word after it is a link.
                            val t2Highlight1 = Highlight(
                                    location = resultString.length,
                                    length = for1.length,
                                    color = descriptionColor
                            )
                            highlights.add(t2Highlight1)

                            resultString += for1

                            // Picks the media word from the type. Plain replies and any other
                            // value fall back to the photo word.
                            val mediaText = context.getString(when (type) {
                                TYPE_REPLY_COMMENT, TYPE_REPLY_COMMENT_PHOTO -> R.string.answers_comment_photo
                                TYPE_REPLY_COMMENT_VIDEO -> R.string.answers_comment_video
                                else -> R.string.answers_comment_photo
                            })

                            val t2Highlight2 = Highlight(
                                    location = resultString.length,
                                    length = mediaText.length,
                                    color = linkColor
                            )
                            highlights.add(t2Highlight2)

                            resultString += mediaText
                        }
                        // Replies to post comments add the for-post label and the post text
                        // shortened to 60, but only when the parent JSON held a post.
                        TYPE_REPLY_COMMENT -> {
                            val parentPost = additionalObject as? Post
                            if (parentPost != null) {
                                val parentPostString = if (parentPost.mentionsMap != null)
                                    parentPost.mentionsMap?.text?.truncateText(60) ?: parentPost.text.truncateText(60)
                                else
                                    parentPost.text.truncateText(60)

                                val for1 = context.getString(R.string.notification_for_post)
                                val t2Highlight1 = Highlight(
                                        location = resultString.length,
                                        length = for1.length,
                                        color = descriptionColor
                                )
                                highlights.add(t2Highlight1)

                                resultString += for1

                                // Covers exactly the post quote appended next.
                                val t2Highlight2 = Highlight(
                                        location = resultString.length,
                                        length = parentPostString.length,
                                        color = linkColor
                                )
                                highlights.add(t2Highlight2)

                                resultString += parentPostString
                            }
                        }
                    }

                    // Ends the comment block before the attachments. Any trailing newline is
                    // removed at the end.
                    resultString += "\n"

                    // Attachments come from the feedback comment itself, not from its parent.
                    s = buildAttachmentText(resultString, feedbackModel, context)

                    if (s != null) {
                        resultString = s["text"] as String
                        highlights.addAll(s["highlights"] as ArrayList<Highlight>)
                        mentions.addAll(s["mentions"] as ArrayList<Mention>)
                    }
                }
            }
        }
        }

        // Removes all trailing newlines. Because only the tail is trimmed, no range start moves.
        // Example: "Ann Lee", newline, "post", newline becomes "Ann Lee", newline, "post".
        resultString = resultString.trimEnd('\n')

        // The result map uses the same keys as addMentionForString, so callers read both maps
        // alike.
        return hashMapOf(
                TEXT to resultString,
                MENTIONS to mentions,
                HIGHLIGHTS to highlights
        )
    }

    /**
     * A tappable name range in TEXT. location and length are String offsets, type is
     * MENTION_TYPE_USER or MENTION_TYPE_GROUP, and id is the owner's id, or 0 when a second author
     * was neither a User nor a Group.
     */
    class Mention(var location: Int = 0, var length: Int = 0, var type: String = "", var id: Int = 0)

    /**
     * A colored range in TEXT, using the same offsets as Mention. color is an ARGB color int taken
     * from preferences or the theme.
     */
    class Highlight(var location: Int = 0, var length: Int = 0, var color: Int = 0)

    /**
     * Every instance reports 0 as its id, so the id cannot tell two answers apart.
     */
    override fun getId(): Int {
        return 0
    }

    /**
     * Leaves all fields at their defaults; the JSON constructor starts from it.
     */
    constructor()

    /**
     * Delegates to the no-argument constructor; createFromParcel in CREATOR goes through it.
     */
    constructor(parcel: Parcel) : this()

    /**
     * Parses one feedback item. profiles and groups map owner ids to users and groups that are
     * already parsed. context is needed only for the final contentForAnswer call, which resolves
     * strings and colors.
     */
    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(
            jsonObject: JSONObject,
            profiles: HashMap<Int, User>,
            groups: HashMap<Int, Group>,
            context: Context
    ) : this() {

        // optString is read only when the key exists, so type stays empty otherwise.
        if (jsonObject.has(FIELD_TYPE)) {
            type = jsonObject.optString(FIELD_TYPE)
        }

        // Without a type, nothing else is read: date stays 0, and contentMap stays empty because
        // contentForAnswer is not called.
        if (TextUtils.isEmpty(type)) {
            return
        }

        if (jsonObject.has(FIELD_DATE)) {
            date = jsonObject.optLong(FIELD_DATE)
        }

        // Both objects are nullable, and each branch checks them before use, so a missing feedback
        // or parent just leaves that field unset.
        val feedbackObject = jsonObject.optJSONObject(FIELD_FEEDBACK)

        val parentObject = jsonObject.optJSONObject(FIELD_PARENT)

        when (type) {

            TYPE_LIKE_COMMENT, TYPE_LIKE_PHOTO, TYPE_LIKE_VIDEO, TYPE_FOLLOW, TYPE_FRIEND_ACCEPTED, TYPE_LIKE_POST, TYPE_COPY_PHOTO, TYPE_COPY_VIDEO, TYPE_COPY_POST,
            TYPE_LIKE_COMMENT_PHOTO, TYPE_LIKE_COMMENT_TOPIC, TYPE_LIKE_COMMENT_VIDEO -> {
                // Clearing first keeps the list limited to this item's authors.
                feedBackArray.clear()
                val items = feedbackObject?.optJSONArray(FIELD_ITEMS)
                if (items != null) {
                    for (i in 0 until items.length()) {
                        val `object` = items.optJSONObject(i)
                        // Items without from_id are skipped. Example: from_id 12 looks up
                        // profiles[12], and from_id -42 looks up groups[42]. Ids missing from
                        // their map are dropped, so the list can be shorter than the JSON array,
                        // and the count wording follows the resolved total.
                        if (`object` != null && `object`.has(FIELD_FROM_ID)) {
                            val fromId = `object`.optInt(FIELD_FROM_ID)
                            val user: VKApiOwner? = if (fromId > 0) profiles[fromId] else groups[-fromId]
                            if (user != null) {
                                feedBackArray.add(user)
                            }
                        }
                    }
                }

                // Builds the reacted-to object. The comment-like types also read the post, photo,
                // video or topic nested inside the parent into additionalObject.
                when (type) {
                    // Liked comments keep the comment as parent, and the post holding it, with
                    // attachments bound, as additionalObject.
                    TYPE_LIKE_COMMENT -> if (parentObject != null) {
                        parent = Comment(parentObject, profiles, groups)
                        val postObject = parentObject.optJSONObject(FIELD_POST)
                        if (postObject != null) {
                            val post = Post(postObject)
                            bindPostAttachments(post, profiles, groups)
                            additionalObject = post
                        }
                    }

                    // Photo likes and copies store only the Photo. contentForAnswer names the
                    // media with a fixed word rather than reading it.
                    TYPE_LIKE_PHOTO, TYPE_COPY_PHOTO -> if (parentObject != null) {
                        parent = Photo(parentObject, profiles, groups)
                    }

                    TYPE_LIKE_VIDEO, TYPE_COPY_VIDEO -> if (parentObject != null) {
                        parent = Video(parentObject, profiles, groups)
                    }

                    // Post likes and copies keep the post, with attachments bound against the same
                    // maps, as parent. contentForAnswer quotes it and lists its attachments.
                    TYPE_LIKE_POST, TYPE_COPY_POST -> if (parentObject != null) {
                        val post = Post(parentObject)
                        parent = post
                        bindPostAttachments(post, profiles, groups)
                    }

                    TYPE_LIKE_COMMENT_PHOTO -> if (parentObject != null) {
                        parent = Comment(parentObject, profiles, groups)
                        val photoObject = parentObject.optJSONObject(FIELD_PHOTO)
                        if (photoObject != null) {
                            additionalObject = Photo(photoObject, profiles, groups)
                        }
                    }

                    TYPE_LIKE_COMMENT_VIDEO -> if (parentObject != null) {
                        parent = Comment(parentObject, profiles, groups)
                        val videoObject = parentObject.optJSONObject(FIELD_VIDEO)
                        if (videoObject != null) {
                            additionalObject = Video(videoObject, profiles, groups)
                        }
                    }

                    TYPE_LIKE_COMMENT_TOPIC -> if (parentObject != null) {
                        parent = Comment(parentObject, profiles, groups)
                        val topicObject = parentObject.optJSONObject(FIELD_TOPIC)
                        if (topicObject != null) {
                            additionalObject = Topic(topicObject, profiles, groups)
                        }
                    }
                }
            }

            // Comment types store the single comment from the feedback object. Clearing first
            // keeps the list at exactly one entry.
            TYPE_COMMENT_PHOTO -> {
                if (parentObject != null) {
                    parent = Photo(parentObject, profiles, groups)
                }

                if (feedbackObject != null) {
                    val commentObject = Comment(feedbackObject, profiles, groups)
                    feedBackArray.clear()
                    feedBackArray.add(commentObject)
                }
            }

            TYPE_COMMENT_VIDEO -> {
                if (parentObject != null) {
                    parent = Video(parentObject, profiles, groups)
                }

                if (feedbackObject != null) {
                    val commentObject = Comment(feedbackObject, profiles, groups)
                    feedBackArray.clear()
                    feedBackArray.add(commentObject)
                }
            }

            // Wall posts, wall publications and mentions carry a post as feedback and no parent.
            // The post's attachments are bound before it is stored.
            TYPE_WALL, TYPE_WALL_PUBLISH, TYPE_MENTION -> {
                if (feedbackObject != null) {
                    val transformPostObject = Post(feedbackObject)
                    bindPostAttachments(transformPostObject, profiles, groups)
                    feedBackArray.clear()
                    feedBackArray.add(transformPostObject)
                }
            }

            // Replies under photos keep the answered comment as parent and the photo from inside
            // it as additionalObject. The reply itself becomes the only feedback entry.
            TYPE_REPLY_COMMENT_PHOTO -> {
                if (parentObject != null) {
                    parent = Comment(parentObject, profiles, groups)
                    val photoObject = parentObject.optJSONObject(FIELD_PHOTO)
                    if (photoObject != null) {
                        additionalObject = Photo(photoObject, profiles, groups)
                    }
                }

                if (feedbackObject != null) {
                    val commentObject = Comment(feedbackObject, profiles, groups)
                    feedBackArray.clear()
                    feedBackArray.add(commentObject)
                }
            }

            TYPE_REPLY_COMMENT_VIDEO -> {
                if (parentObject != null) {
                    parent = Comment(parentObject, profiles, groups)
                    val videoObject = parentObject.optJSONObject(FIELD_VIDEO)
                    if (videoObject != null) {
                        additionalObject = Video(videoObject, profiles, groups)
                    }
                }

                if (feedbackObject != null) {
                    val commentObject = Comment(feedbackObject, profiles, groups)
                    feedBackArray.clear()
                    feedBackArray.add(commentObject)
                }
            }

            // Replies to post comments follow the photo case, but the nested post, with
            // attachments bound, becomes additionalObject.
            TYPE_REPLY_COMMENT -> {
                if (parentObject != null) {
                    parent = Comment(parentObject, profiles, groups)
                    val postObject = parentObject.optJSONObject(FIELD_POST)
                    if (postObject != null) {
                        additionalObject = Post(postObject).apply {
                            bindPostAttachments(this, profiles, groups)
                        }
                    }
                }

                if (feedbackObject != null) {
                    val commentObject = Comment(feedbackObject, profiles, groups)
                    feedBackArray.clear()
                    feedBackArray.add(commentObject)
                }
            }

            TYPE_MENTION_COMMENT_PHOTO -> {
                if (parentObject != null) {
                    parent = Photo(parentObject, profiles, groups)
                }

                if (feedbackObject != null) {
                    val commentObject = Comment(feedbackObject, profiles, groups)
                    feedBackArray.clear()
                    feedBackArray.add(commentObject)
                }
            }

            TYPE_MENTION_COMMENT_VIDEO -> {
                if (parentObject != null) {
                    parent = Video(parentObject, profiles, groups)
                }

                if (feedbackObject != null) {
                    val commentObject = Comment(feedbackObject, profiles, groups)
                    feedBackArray.clear()
                    feedBackArray.add(commentObject)
                }
            }

            // Topic replies keep the Topic as parent, and its title is quoted. The reply is the
            // only feedback entry.
            TYPE_REPLY_TOPIC -> {
                if (parentObject != null) {
                    parent = Topic(parentObject, profiles, groups)
                }

                if (feedbackObject != null) {
                    val commentObject = Comment(feedbackObject, profiles, groups)
                    feedBackArray.clear()
                    feedBackArray.add(commentObject)
                }
            }

            // Post comments and mentions in comments are parsed the same way: the parent post with
            // attachments bound, and the comment as the only feedback entry.
            TYPE_COMMENT_POST, TYPE_MENTION_COMMENTS -> {
                if (parentObject != null) {
                    val post = Post(parentObject)
                    bindPostAttachments(post, profiles, groups)
                    parent = post
                }

                if (feedbackObject != null) {
                    val commentObject = Comment(feedbackObject, profiles, groups)
                    feedBackArray.clear()
                    feedBackArray.add(commentObject)
                }
            }
        }

        // This must run last, because the text depends on type, feedBackArray, parent and
        // additionalObject, all set above.
        contentMap = contentForAnswer(context)

    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
    }

    /**
     * Returns 0, so no special objects such as file descriptors are reported as contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Keys of the feedback item JSON.
         */
        const val FIELD_TYPE = "type"
        const val FIELD_PARENT = "parent"
        const val FIELD_REPLY = "reply"
        const val FIELD_FEEDBACK = "feedback"
        const val FIELD_DATE = "date"
        const val FIELD_FROM_ID = "from_id"
        const val FIELD_ITEMS = "items"
        const val FIELD_PHOTO = "photo"
        const val FIELD_VIDEO = "video"
        const val FIELD_POST = "post"
        const val FIELD_TOPIC = "topic"

        /**
         * Values of the type field; each selects a branch in the constructor and in
         * contentForAnswer.
         */
        const val TYPE_LIKE_COMMENT = "like_comment"
        const val TYPE_LIKE_PHOTO = "like_photo"
        const val TYPE_LIKE_VIDEO = "like_video"
        const val TYPE_MENTION_COMMENT_PHOTO = "mention_comment_photo"
        const val TYPE_MENTION_COMMENT_VIDEO = "mention_comment_video"
        const val TYPE_FRIEND_ACCEPTED = "friend_accepted"
        const val TYPE_MENTION = "mention"
        const val TYPE_COMMENT_POST = "comment_post"
        const val TYPE_MENTION_COMMENTS = "mention_comments"
        const val TYPE_REPLY_TOPIC = "reply_topic"
        const val TYPE_COMMENT_PHOTO = "comment_photo"
        const val TYPE_COMMENT_VIDEO = "comment_video"
        const val TYPE_FOLLOW = "follow"
        const val TYPE_REPLY_COMMENT_PHOTO = "reply_comment_photo"
        const val TYPE_REPLY_COMMENT_VIDEO = "reply_comment_video"
        const val TYPE_REPLY_COMMENT = "reply_comment"
        const val TYPE_WALL = "wall"
        const val TYPE_WALL_PUBLISH = "wall_publish"
        /**
         * Declared type with no branch in the constructor or in contentForAnswer, so such items
         * end with no feedback and an empty text.
         */
        const val TYPE_REPLY_COMMENT_MARKET = "reply_comment_market"
        const val TYPE_LIKE_POST = "like_post"
        const val TYPE_COPY_PHOTO = "copy_photo"
        const val TYPE_COPY_VIDEO = "copy_video"
        const val TYPE_COPY_POST = "copy_post"
        const val TYPE_LIKE_COMMENT_PHOTO = "like_comment_photo"
        const val TYPE_LIKE_COMMENT_VIDEO = "like_comment_video"
        const val TYPE_LIKE_COMMENT_TOPIC = "like_comment_topic"

        /**
         * Keys of the maps returned by addMentionForString and contentForAnswer, and stored in
         * contentMap.
         */
        const val HIGHLIGHTS = "highlights"
        const val TEXT = "text"
        const val MENTIONS = "mentions"

        /**
         * Values of Mention.type, telling whether the id belongs to a user or a group.
         */
        const val MENTION_TYPE_USER = "user"
        const val MENTION_TYPE_GROUP = "group"

        /**
         * Parcelable creator that Android looks up as a static field. createFromParcel delegates
         * to the Parcel constructor, and newArray returns an array of nulls of the requested size.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Answer> = object : Parcelable.Creator<Answer> {
            override fun createFromParcel(parcel: Parcel): Answer {
                return Answer(parcel)
            }

            override fun newArray(size: Int): Array<Answer?> {
                return arrayOfNulls(size)
            }
        }
    }
}
