/*
 * Declares the three image-link properties that PushVkPost fills from its payload image array.
 */
package com.alsarex.kontakt.push

interface WithImages {

    var image_50: String?

    var image_100: String?

    var image_200: String?

}
