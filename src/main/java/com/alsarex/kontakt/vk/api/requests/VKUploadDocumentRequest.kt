/*
 * Declares an empty class with no members, constructors or behavior of its own.
 */
package com.alsarex.kontakt.vk.api.requests

class VKUploadDocumentRequest
