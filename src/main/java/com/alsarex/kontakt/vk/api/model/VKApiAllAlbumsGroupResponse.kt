/*
 * Turns a JSON reply about a group's photos into a photo list, an album list and a total for each,
 * and places an all-photos entry in front of the albums. parse reads "all_photos" and "albums"
 * under "response", then runs a per-album and a per-photo thumbnail step. writeToParcel and the
 * Parcel constructor carry the same four values in one fixed order.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Album
import com.alsarex.kontakt.model.Photo
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONObject

import app.kontakt.extensions.setAlbumThumb

class VKApiAllAlbumsGroupResponse: VKApiModel {
    var photos:VKList<Photo> = VKList()
    var albums:VKList<Album> = VKList()
    var countPhotos:Int = 0
    var countAlbums:Int = 0

    override fun describeContents(): Int = 0

    /**
     * The counts go first and the lists after; the Parcel constructor must read them in this same
     * order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(this@VKApiAllAlbumsGroupResponse.countPhotos)
            writeInt(this@VKApiAllAlbumsGroupResponse.countAlbums)
            writeParcelable(this@VKApiAllAlbumsGroupResponse.photos, flags)
            writeParcelable(this@VKApiAllAlbumsGroupResponse.albums, flags)
        }
    }

    constructor()

    constructor(from: JSONObject) {
        parse(from)
    }

    /**
     * Each section is read only when present, so a missing "all_photos" or "albums" leaves the
     * matching list and count as they were.
     */
    override fun parse(source: JSONObject): VKApiAllAlbumsGroupResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            val allAlbums = response.optJSONObject(FIELD_ALL_PHOTOS)
            val albumsObject = response.optJSONObject(FIELD_ALBUMS)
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
                // count is the reported total and is not derived from the list. For example, count
                // 120 with 30 items gives countPhotos 120, and a non-numeric count gives 0 through
                // optInt.
                if (allAlbums.has(FIELD_COUNT))
                    countPhotos = allAlbums.optInt(FIELD_COUNT)
            }
            if (albumsObject != null){
                val albumsArray = albumsObject.optJSONArray(FIELD_ITEMS)
                albums.clear()
                if(albumsArray != null) albums = VKList(albumsArray, Album::class.java)
                if(albumsObject.has(FIELD_COUNT))
                    countAlbums = albumsObject.optInt(FIELD_COUNT)
            }
            // Runs before the pseudo-album is inserted, so that entry is never passed to
            // getCorrectThumb.
            albums.forEach { it.getCorrectThumb() }
            // Prepend a pseudo-album holding all photos
            if(photos.isNotEmpty()) {
                // For example, albums [A, B] with 3 photos and countPhotos 120 become [all, A, B].
                // The new entry is built from the first photo and the count 120.
                albums.add(0, Album(photos.get(0), "Все фотографии", countPhotos, "all"))
            }
            // Runs after the insertion, so setAlbumThumb also sees the pseudo-album at index 0.
            photos.forEach { albums.setAlbumThumb(it) }
        }
        return this
    }

    /**
     * Reads in writeToParcel's order, and a null list from the parcel keeps the empty default.
     */
    constructor(p: Parcel) {
        this.countPhotos = p.readInt()
        this.countAlbums = p.readInt()
        photos = (p.readParcelable(VKList::class.java.classLoader) ?: photos)
        albums = (p.readParcelable(VKList::class.java.classLoader) ?: albums)
    }

    companion object {
        const val FIELD_RESPONSE = "response"
        const val FIELD_ITEMS = "items"
        const val FIELD_ALL_PHOTOS = "all_photos"
        const val FIELD_COUNT = "count"
        const val FIELD_ALBUMS = "albums"
        @JvmField val CREATOR = object : Parcelable.Creator<VKApiAllAlbumsGroupResponse> {
            override fun createFromParcel(source: Parcel): VKApiAllAlbumsGroupResponse {
                return VKApiAllAlbumsGroupResponse(source)
            }

            override fun newArray(size: Int): Array<VKApiAllAlbumsGroupResponse?> {
                return Array<VKApiAllAlbumsGroupResponse?>(size) { VKApiAllAlbumsGroupResponse() }
            }
        }
    }
}
