/*
 * Attachment whose data is a mutable list of forwarded objects, with id 0, a fixed vk.com uri and
 * an empty name.
 */
package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class ForwardMessage : Attachment<Any> {

	constructor() : super(0, Uri.parse("https://vk.com"), "", ArrayList<Any>())

	constructor(parcelIn: Parcel) : super(parcelIn)

	/**
	 * Replaces the list contents in place; after unparceling, data is null, so this does nothing.
	 */
	fun setObjects(objects: List<Any>) {
		(this.data as? ArrayList<Any>)?.clear()
		(this.data as? ArrayList<Any>)?.addAll(objects)
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<ForwardMessage> = object : Parcelable.Creator<ForwardMessage> {
			override fun createFromParcel(parcel: Parcel): ForwardMessage {
				return ForwardMessage(parcel)
			}

			override fun newArray(size: Int): Array<ForwardMessage?> {
				return arrayOfNulls(size)
			}
		}
	}
}
