/*
 * Event carrying two integers, userId and groupId, with no validation applied.
 */
package com.alsarex.kontakt.events

class OwnerPhotoUploadedEvent (val userId: Int, val groupId: Int)
