/*
 * Parcelable menu entry that can be passed between Android components: writeToParcel flattens its
 * five fields and CREATOR rebuilds them through the secondary constructor. Both sides must keep
 * the same field order.
 */
package com.alsarex.kontakt.dialogs

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel

class MenuItem(
    val menuId: Int,
    val badgeCount: Int,
    val name: String,
    val iconResId: Int,
    val position: Int
) : VKApiModel(), Identifiable {

    /**
     * The identifier exposed through Identifiable is the display position, not menuId, so two
     * items at the same position share an id.
     */
    override fun getId(): Int {
        return position
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MenuItem> = object : Parcelable.Creator<MenuItem> {
            override fun createFromParcel(parcel: Parcel): MenuItem {
                return MenuItem(parcel)
            }

            override fun newArray(size: Int): Array<MenuItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The write order here is menuId, badgeCount, name, iconResId, position, and the Parcel
     * constructor reads back in exactly this order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(menuId)
        dest.writeInt(badgeCount)
        dest.writeString(name)
        dest.writeInt(iconResId)
        dest.writeInt(position)
    }

    /**
     * If readString returns null, name falls back to the empty string, because the primary
     * constructor takes a non-null String.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt(), parcel.readString() ?: "", parcel.readInt(), parcel.readInt())
}
