/*
 * Parses the reply to a document save into one of three lists, for plain documents, audio messages
 * and graffiti, and passes all three through an Android Parcel. The reply's "type" string decides
 * which list gets an entry, so one parse into a new instance fills at most one list. The Parcel
 * constructor reads the lists back in the order writeToParcel writes them: docs, audioMessages,
 * then graffities.
 */
package com.alsarex.kontakt.vk.api.model.docs

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.AudioMessage
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Graffiti
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONException
import org.json.JSONObject

class DocsSaveResponse : VKApiModel {

    var docs = VKList<Doc>()
    var audioMessages = VKList<AudioMessage>()
    var graffities = VKList<Graffiti>()

    constructor()

    @Throws(JSONException::class)
    constructor(from: JSONObject) {
        parse(from)
    }

    constructor(parcel: Parcel) : super() {
        // Each list that reads back as null falls back to its empty default.
        docs = parcel.readParcelable(VKList::class.java.classLoader) as VKList<Doc>? ?: docs
        audioMessages = parcel.readParcelable(VKList::class.java.classLoader) as VKList<AudioMessage>? ?: audioMessages
        graffities = parcel.readParcelable(VKList::class.java.classLoader) as VKList<Graffiti>? ?: graffities
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(docs, flags)
        dest.writeParcelable(audioMessages, flags)
        dest.writeParcelable(graffities, flags)
    }

    @Throws(JSONException::class)
    override fun parse(source: JSONObject): DocsSaveResponse {
        // Unlike the opt calls below, getJSONObject and getString throw JSONException when
        // "response" or "type" is missing.
        val response = source.getJSONObject("response")

        // For example, type "doc" with a "doc" object adds one Doc and leaves the other lists
        // empty. An unknown type, or a missing nested object, adds nothing.
        when (response.getString("type")) {
            "audio_message" -> {
                val top = response.optJSONObject("audio_message")
                if (top != null) {
                    audioMessages.add(AudioMessage(top))
                }
            }
            "doc" -> {
                val top = response.optJSONObject("doc")
                if (top != null) {
                    docs.add(Doc(top))
                }
            }
            "graffiti" -> {
                val top = response.optJSONObject("graffiti")
                if (top != null) {
                    graffities.add(Graffiti(top))
                }
            }
        }
        return this
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DocsSaveResponse> = object : Parcelable.Creator<DocsSaveResponse> {
            override fun createFromParcel(source: Parcel): DocsSaveResponse {
                return DocsSaveResponse(source)
            }

            // The array is filled with empty instances rather than nulls
            override fun newArray(size: Int): Array<DocsSaveResponse?> {
                return Array<DocsSaveResponse?>(size) { DocsSaveResponse() }
            }
        }
    }
}
