/*
 * Turns a JSON reply about a user's photos into a photo list, an album list, a user list from
 * "user_ins" and two totals, and places an all-photos entry in front of the albums. parse reads
 * each section under "response" only when present, then runs the per-album and per-photo thumbnail
 * steps. writeToParcel and the Parcel constructor carry the five values in one fixed order.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Album
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONObject

import app.kontakt.extensions.setAlbumThumb

class VKApiAllAlbumsUserResponse: VKApiModel {
    var photos:VKList<Photo> = VKList()
    var albums:VKList<Album> = VKList()
    var users:VKList<User> = VKList()
    var countPhotos:Int = 0
    var countAlbums:Int = 0

    override fun describeContents(): Int = 0

    /**
     * Counts go first, then photos, albums and users; the Parcel constructor reads them back in
     * this exact order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(this@VKApiAllAlbumsUserResponse.countPhotos)
            writeInt(this@VKApiAllAlbumsUserResponse.countAlbums)
            writeParcelable(this@VKApiAllAlbumsUserResponse.photos, flags)
            writeParcelable(this@VKApiAllAlbumsUserResponse.albums, flags)
            writeParcelable(this@VKApiAllAlbumsUserResponse.users, flags)
        }
    }

    constructor()

    constructor(from: JSONObject) {
        parse(from)
    }

    /**
     * Each section is optional, and an absent one leaves its list or count untouched. A missing
     * "response" returns the object unchanged.
     */
    override fun parse(source: JSONObject): VKApiAllAlbumsUserResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            val allAlbums = response.optJSONObject(FIELD_ALL_PHOTOS)
            val albumsObject = response.optJSONObject(FIELD_ALBUMS)
            val usersArray = response.optJSONArray(FIELD_USER_INS)
            if (allAlbums != null) {
                val photosArray = allAlbums.optJSONArray(FIELD_ITEMS)
                // Clearing first makes a repeated parse replace the photos instead of appending to
                // them. A null items array leaves the list empty.
                photos.clear()
                if (photosArray != null) {
                    val len = photosArray.length()
                    for (i in 0 until len) {
                        photos.add(Photo(photosArray.optJSONObject(i)))
                    }
                }
                // The reported total is kept separately from the list size. For example, count 120
                // with 30 items gives countPhotos 120, and a non-numeric value gives 0.
                if (allAlbums.has(FIELD_COUNT))
                    countPhotos = allAlbums.optInt(FIELD_COUNT)
            }
            if (albumsObject != null){
                val albumsArray = albumsObject.optJSONArray(FIELD_ITEMS)
                albums.clear()
                // The list is replaced wholesale by one built from the array, so the clear above
                // only matters when "items" is missing.
                if(albumsArray != null) albums = VKList(albumsArray, Album::class.java)
                if(albumsObject.has(FIELD_COUNT))
                    countAlbums = albumsObject.optInt(FIELD_COUNT)
            }
            // When "user_ins" is absent, the existing users stay as they were; otherwise a new
            // list built from the array replaces them.
            if (usersArray != null) {
                users.clear()
                users = VKList(usersArray, User::class.java)
            }
            // Runs before the pseudo-album exists, so that entry skips getCorrectThumb.
            albums.forEach { it.getCorrectThumb() }
            // Prepend a pseudo-album holding all photos
            if(photos.isNotEmpty()) {
                // For example, albums [A, B] with 3 photos and countPhotos 120 become [all, A, B],
                // built from the first photo and 120.
                albums.add(0, Album(photos.get(0), "Все фотографии", countPhotos, "all"))
            }
            // Runs after the insertion, so setAlbumThumb also sees the pseudo-album at index 0.
            photos.forEach { albums.setAlbumThumb(it) }
        }
        return this
    }

    /**
     * Reads in writeToParcel's order; a null list keeps the empty default.
     */
    constructor(p: Parcel) {
        this.countPhotos = p.readInt()
        this.countAlbums = p.readInt()
        photos = (p.readParcelable(VKList::class.java.classLoader) ?: photos)
        albums = (p.readParcelable(VKList::class.java.classLoader) ?: albums)
        users = (p.readParcelable(VKList::class.java.classLoader) ?: users)
    }

    companion object {
        const val FIELD_RESPONSE = "response"
        const val FIELD_USER_INS = "user_ins"
        const val FIELD_ITEMS = "items"
        const val FIELD_ALL_PHOTOS = "all_photos"
        const val FIELD_COUNT = "count"
        const val FIELD_ALBUMS = "albums"
        @JvmField val CREATOR = object : Parcelable.Creator<VKApiAllAlbumsUserResponse> {
            override fun createFromParcel(source: Parcel): VKApiAllAlbumsUserResponse {
                return VKApiAllAlbumsUserResponse(source)
            }

            override fun newArray(size: Int): Array<VKApiAllAlbumsUserResponse?> {
                return Array<VKApiAllAlbumsUserResponse?>(size) { VKApiAllAlbumsUserResponse() }
            }
        }
    }
}
