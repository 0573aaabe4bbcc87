/*
 * Holds a short reference to a sticker: its id, its pack, whether it comes from VK and whether it
 * has an animation. The reference converts to and from compact JSON with one- and two-letter keys,
 * and to and from a Parcel. Another JSON shape, with "pack_id" and "sticker_id", can also be read.
 * toJson writes the flags as 0 or 1 integers, which fromRJson reads back in mode 1.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

class KStickerShortInfo(var stickerId: Int = 0, var packId: Int = 0, var isVk: Boolean = true, var hasAnimation: Boolean = false) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }


    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put(RKEY_ID, stickerId)
        json.put(RKEY_PACK_ID, packId)
        json.put(RKEY_IS_VK, if (isVk) 1 else 0)
        json.put(RKEY_HAS_ANIMATION, if (hasAnimation) 1 else 0)
        return json
    }


    @Throws(JSONException::class)
    fun fromRJson(j: JSONObject, mode: Int): KStickerShortInfo {
        stickerId = j.getInt(RKEY_ID)
        packId = j.getInt(RKEY_PACK_ID)
        when (mode) {
            0 -> isVk = j.optBoolean(RKEY_IS_VK)
            1 -> {
                isVk = j.getInt(RKEY_IS_VK) == 1
                hasAnimation = j.getInt(RKEY_HAS_ANIMATION) == 1
            }
        }
        return this
    }


    /**
     * Writes four ints in constructor-argument order. Creator reads them back in that order,
     * because Kotlin evaluates arguments left to right.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(stickerId)
        out.writeInt(packId)
        out.writeInt(if (isVk) 1 else 0)
        out.writeInt(if (hasAnimation) 1 else 0)
    }

    @Throws(JSONException::class)
    constructor(j: JSONObject) : this() {
        packId = j.getInt("pack_id")
        stickerId = j.getInt("sticker_id")
    }

    class Creator : Parcelable.Creator<KStickerShortInfo> {
        override fun createFromParcel(parcel: Parcel): KStickerShortInfo {
            return KStickerShortInfo(parcel.readInt(), parcel.readInt(), parcel.readInt() != 0, parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<KStickerShortInfo?> {
            return arrayOfNulls<KStickerShortInfo?>(size)
        }
    }

    companion object {
        private const val RKEY_ID = "i"
        private const val RKEY_PACK_ID = "pi"
        private const val RKEY_IS_VK = "v"
        private const val RKEY_HAS_ANIMATION = "a"


        @JvmField val CREATOR: Parcelable.Creator<KStickerShortInfo> = Creator()
    }
}
