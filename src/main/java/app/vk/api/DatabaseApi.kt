/*
 * Wraps the VK database lookups for the cities of a country and for the country list, sending each
 * request through VK.execute with the caller's typed callback.
 */
package app.vk.api

import android.os.Bundle
import com.alsarex.kontakt.vk.api.model.VKApiCitiesResponse
import com.alsarex.kontakt.vk.api.model.VKApiCountriesResponse
import com.alsarex.kontakt.vk.api.requests.database.VKDatabaseGetCitiesRequest
import com.alsarex.kontakt.vk.api.requests.database.VKDatabaseGetCountriesRequest
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

object DatabaseApi {

    fun getCities(
        countryId: Int?,
        query: String?,
        offset: Int,
        count: Int,
        callback: VKApiCallback<VKApiCitiesResponse>?
    ) {
        // A null countryId is reported with code -2, and no request is made.
        if (countryId == null) {
            callback?.fail(
                VKApiExecutionException(
                    -2,
                    "getCities",
                    false,
                    "Context не существует",
                    Bundle.EMPTY
                )
            )
            return
        }
        // Normalizes the search text: null becomes an empty string, and anything over 15
        // characters is cut to its first 15, so "Saint Petersburg city" is sent as "Saint
        // Petersbur".
        var requestQuery = query
        requestQuery = if (requestQuery == null) "" else requestQuery
        requestQuery = if (query != null && query.length > 15) query.substring(0, 15) else requestQuery


        VK.execute(
            VKDatabaseGetCitiesRequest(
                countryId,
                q = requestQuery,
                needAll = false,
                offset = offset,
                count = count
            ), callback
        )

    }

    fun getCountries(callback: VKApiCallback<VKApiCountriesResponse>?) {
        // Requests up to 1000 countries in one call, with no offset for paging.
        VK.execute(
            VKDatabaseGetCountriesRequest(
                true,
                count = 1000
            ), callback
        )

    }
}
