/*
 * Models a poll attachment, with a nested background type and that background's colour points, and
 * moves it between three forms. The JSON constructor fills a poll from an API object and keeps the
 * defaults for any missing keys. writeToParcel and the Parcel constructor pass a poll through
 * Android's Parcelable mechanism, and CREATOR rebuilds it on the receiving side. The parcel format
 * is purely positional, so the write order in writeToParcel and the read order in the Parcel
 * constructor must stay identical, field for field, in all three parcelled types. copy overwrites
 * one existing poll's fields from another poll in place.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.utils.KList
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKApiPoll
import com.vk.sdk.api.model.VKAttachments
import com.vk.sdk.api.model.VKList
import org.json.JSONException
import org.json.JSONObject

class Poll : VKAttachments.VKApiAttachment {
    var pollId: Int = 0
    var owner_id: Int = 0
    var question = ""
    /**
     * Starts empty. The JSON constructor appends to it, and the Parcel constructor replaces it
     * with the parcelled list when one is present.
     */
    var answers: VKList<VKApiPoll.Answer> = VKList()
    /**
     * answer_ids and friends also start empty, and both constructors only append to them, so each
     * newly built poll gets its own lists.
     */
    var answer_ids = ArrayList<Int>()
    var friends = ArrayList<Int>()
    var created: Long = 0
    var votes: Int = 0
    var anonymous: Boolean = false
    var multiple: Boolean = false
    var end_date: Long = 0
    var closed: Boolean = false
    var is_board: Boolean = false
    var can_edit: Boolean = false
    var can_vote: Boolean = false
    var can_report: Boolean = false
    var can_share: Boolean = false

    var author_id: Int = 0
    var photo: Photo? = null
    var background: PollBackground? = null

    /**
     * Assigns every field from poll into this instance. Lists and nested objects are assigned by
     * reference, not duplicated. After copy, both polls share the same answers, answer_ids,
     * friends, photo and background, so changing one of those lists shows in the other poll.
     */
    fun copy(poll: Poll) {
        pollId = poll.pollId
        owner_id = poll.owner_id
        created = poll.created
        question = poll.question
        votes = poll.votes
        answers = poll.answers
        answer_ids = poll.answer_ids
        anonymous = poll.anonymous
        multiple = poll.multiple
        end_date = poll.end_date
        closed = poll.closed
        is_board = poll.is_board
        can_edit = poll.can_edit
        can_vote = poll.can_vote
        can_report = poll.can_report
        can_share = poll.can_share
        photo = poll.photo
        author_id = poll.author_id
        background = poll.background
        friends = poll.friends

    }


    constructor() : super()
    /**
     * Reads the fields in exactly the order writeToParcel writes them; reading one out of place
     * would shift every later value. A null question or answers list keeps the field's default.
     */
    constructor(parcel: Parcel) {
        pollId = parcel.readInt()
        owner_id = parcel.readInt()
        created = parcel.readLong()
        question = parcel.readString() ?: question
        votes = parcel.readInt()
        answers = parcel.readParcelable<VKList<VKApiPoll.Answer>?>(VKList::class.java.classLoader) ?: answers
        // Each boolean was written as one byte, 1 for true and 0 for false, so any nonzero byte
        // reads back as true.
        anonymous = parcel.readByte().toInt() != 0
        multiple = parcel.readByte().toInt() != 0
        // Int lists travel as a count followed by that many values. For answer_ids [3, 7] the
        // parcel holds 2, 3, 7, and a count of 0 reads nothing.
        val answer_idsSize = parcel.readInt()
        for (i in 0 until answer_idsSize) {
            answer_ids.add(parcel.readInt())
        }
        end_date = parcel.readLong()
        closed = parcel.readByte().toInt() != 0
        is_board = parcel.readByte().toInt() != 0
        can_edit = parcel.readByte().toInt() != 0
        can_vote = parcel.readByte().toInt() != 0
        can_report = parcel.readByte().toInt() != 0
        can_share = parcel.readByte().toInt() != 0

        author_id = parcel.readInt()
        photo = parcel.readParcelable<Photo?>(Photo::class.java.classLoader)
        background = parcel.readParcelable<PollBackground?>(PollBackground::class.java.classLoader)

        val friendsSize = parcel.readInt()
        for (i in 0 until friendsSize) {
            friends.add(parcel.readInt())
        }
    }

    /**
     * Missing keys leave defaults. optInt and optLong give 0, optString gives an empty question,
     * and each optBoolean passes the field's current value, false, as its fallback.
     */
    constructor(source: JSONObject) : super() {
        this.pollId = source.optInt("id")
        this.owner_id = source.optInt("owner_id")
        this.created = source.optLong("created")
        this.question  = source.optString("question")
        this.votes = source.optInt("votes")

        // Each answer object is parsed into a new VKApiPoll.Answer and appended in array order. A
        // missing array adds no answers.
        val array = source.optJSONArray("answers")
        if (array != null) {
            for (i in 0 until array.length())
                answers.add(VKApiPoll.Answer(Parcel.obtain()).parse(array.optJSONObject(i)))
        }

        anonymous = source.optBoolean("anonymous", anonymous)
        multiple  = source.optBoolean("multiple", multiple)

        val answer_ids_Array = source.optJSONArray("answer_ids")
        if (answer_ids_Array != null) {
            for (i in 0 until answer_ids_Array.length())
                answer_ids.add(answer_ids_Array.optInt(i))
        }

        end_date  = source.optLong("end_date")
        closed  = source.optBoolean("closed", closed)
        is_board  = source.optBoolean("is_board", is_board)
        can_edit  = source.optBoolean("can_edit", can_edit)
        can_vote  = source.optBoolean("can_vote", can_vote)
        can_report  = source.optBoolean("can_report", can_report)
        can_share  = source.optBoolean("can_share", can_share)

        // Passing author_id as the fallback keeps it at 0 when the key is absent.
        author_id = source.optInt("author_id", author_id)

        // photo and background stay null unless the JSON holds an object under that key.
        val photoObj = source.optJSONObject("photo")
        if (photoObj != null) {
            photo = Photo(photoObj)
        }
        source.optJSONObject("background")?.let { background = PollBackground(it) }

        val friendsArray = source.optJSONArray("friends")
        if (friendsArray != null) {
            for (i in 0 until friendsArray.length()) {
                friends.add(friendsArray.optInt(i))
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The attachment id is pollId, which writeToParcel also writes first.
     */
    override fun getId(): Int {
        return pollId
    }

    override fun getType(): String {
        return "poll"
    }

    override fun toAttachmentString(): CharSequence? {
        return null
    }

    /**
     * Writes the exact order the Parcel constructor reads: ints and longs as values, booleans as
     * single bytes, lists as a count then items. Nested objects go in as parcelables, which may be
     * null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeInt(getId())
            writeInt(owner_id)
            writeLong(created)
            writeString(question)
            writeInt(votes)
            writeParcelable(answers, flags)
            writeByte((if (anonymous) 1 else 0).toByte())
            writeByte((if (multiple) 1 else 0).toByte())
            writeInt(answer_ids.size)
            for (i in 0 until answer_ids.size) {
                writeInt(answer_ids[i])
            }
            writeLong(end_date)
            writeByte((if (closed) 1 else 0).toByte())
            writeByte((if (is_board) 1 else 0).toByte())
            writeByte((if (can_edit) 1 else 0).toByte())
            writeByte((if (can_vote) 1 else 0).toByte())
            writeByte((if (can_report) 1 else 0).toByte())
            writeByte((if (can_share) 1 else 0).toByte())
            writeInt(author_id)
            writeParcelable(photo, flags)
            writeParcelable(background, flags)

            writeInt(friends.size)
            for (i in 0 until friends.size) {
                writeInt(friends[i])
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Poll> = object : Parcelable.Creator<Poll> {
            override fun createFromParcel(parcel: Parcel): Poll {
                return Poll(parcel)
            }

            // Unlike the nested types' creators, this one fills the array with empty Poll
            // instances instead of leaving nulls.
            override fun newArray(size: Int): Array<Poll?> {
                return arrayOfNulls<Poll>(size).apply {
                    for (i in indices) {
                        set(i, Poll())
                    }
                }
            }
        }
    }

    /**
     * Holds a position and a colour string, parcelled as an int and then a string. PollBackground
     * keeps a list of these in points.
     */
    class ColorPoint : VKApiModel {
        var position: Int = 0
        var color: String = "ffffff"

        constructor() : super()
        /**
         * Reads back position, then color, the order writeToParcel uses; a null string keeps
         * "ffffff".
         */
        constructor(parcel: Parcel) : this() {
            position = parcel.readInt()
            color = parcel.readString() ?: color
        }

        /**
         * Hands the object to VKApiModel's JSON constructor and sets no fields itself.
         */
        @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
        constructor(jsonObject: JSONObject) : super(jsonObject)


        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(position)
            dest.writeString(color)
        }

        companion object {
            @JvmField
            var CREATOR: Parcelable.Creator<ColorPoint> = object : Parcelable.Creator<ColorPoint> {
                override fun createFromParcel(parcel: Parcel): ColorPoint {
                    return ColorPoint(parcel)
                }

                override fun newArray(size: Int): Array<ColorPoint?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Describes a poll's background: id, type, angle, colour, size, plus lists of images and
     * colour points. It is parcelled field by field like Poll.
     */
    class PollBackground : VKApiModel {
        var id: Int = 0
        var type: String = ""

        var angle: Int = 0
        var color: String = "ffffff"
        var width: Int = 0
        var height: Int = 0
        var images: VKList<Photo> = VKList()
        var points: KList<ColorPoint> = KList()

        constructor() : super()
        /**
         * Reads in the order writeToParcel writes: id, type, angle, color, width, height, images,
         * points. A null string or list keeps the field's default.
         */
        constructor(parcel: Parcel) : this() {
            id = parcel.readInt()
            type = parcel.readString() ?: type
            angle = parcel.readInt()
            color = parcel.readString() ?: color
            width = parcel.readInt()
            height = parcel.readInt()
            images = parcel.readParcelable<VKList<Photo>?>(VKList::class.java.classLoader) ?: images
            points = parcel.readParcelable<KList<ColorPoint>?>(KList::class.java.classLoader) ?: points

        }

        // Read by hand: VKApiModel's parse fills only public fields, and these properties have
        // none, so super(jsonObject) kept nothing. The images and points stay empty.
        constructor(jsonObject: JSONObject) : this() {
            id = jsonObject.optInt("id")
            type = jsonObject.optString("type")
            angle = jsonObject.optInt("angle")
            // color keeps "ffffff" when the key is absent, while a missing type becomes an empty
            // string and a missing number becomes 0.
            color = jsonObject.optString("color", color)
            width = jsonObject.optInt("width")
            height = jsonObject.optInt("height")
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * images and points are written as nested parcelables. The Parcel constructor restores
         * them with the VKList and KList class loaders, in this same position.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(id)
            dest.writeString(type)
            dest.writeInt(angle)
            dest.writeString(color)
            dest.writeInt(width)
            dest.writeInt(height)
            dest.writeParcelable(images, flags)
            dest.writeParcelable(points, flags)
        }

        companion object {
            @JvmField
            var CREATOR: Parcelable.Creator<PollBackground> = object : Parcelable.Creator<PollBackground> {
                override fun createFromParcel(parcel: Parcel): PollBackground {
                    return PollBackground(parcel)
                }

                override fun newArray(size: Int): Array<PollBackground?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
