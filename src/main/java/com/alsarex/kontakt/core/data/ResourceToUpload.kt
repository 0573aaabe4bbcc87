/*
 * Adds to UriResource a flag that tells whether the resource still needs uploading.
 */
package com.alsarex.kontakt.core.data

interface ResourceToUpload : UriResource {
    fun needsUpload(): Boolean
}
