/*
 * Upgrades a URL once at construction and serves the result through a().
 */
package com.yandex.metrica.networktasks.impl

import android.net.Uri

// Keeps the given URL, switching an http scheme to https.
class b_2(url: String?) {

    private val httpsUrl: String? = upgradeToHttps(url)

    private fun upgradeToHttps(url: String?): String? {
        var upgradedUrl = url

        if (!url.isNullOrEmpty()) {
            val parsedUrl: Uri = Uri.parse(url)
            if ("http" == parsedUrl.scheme) {
                upgradedUrl = parsedUrl
                    .buildUpon()
                    .scheme("https")
                    .build()
                    .toString()
            }
        }

        return upgradedUrl
    }

    fun a(): String? = httpsUrl
}
