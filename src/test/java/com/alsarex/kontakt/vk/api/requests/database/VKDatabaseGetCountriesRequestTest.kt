package com.alsarex.kontakt.vk.api.requests.database

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** The country picker's list: database.getCountries as the API answers it. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class VKDatabaseGetCountriesRequestTest {

    @Test
    fun parsesTheCountriesThatTheApiReturns() {
        val response = VKDatabaseGetCountriesRequest(needAll = true).parse(
            """{"response":{"count":235,"items":[{"id":1,"title":"Russia"},{"id":2,"title":"Ukraine"}]}}"""
        )

        assertEquals(listOf(1, 2), response.items.map { it.id })
        assertEquals("Ukraine", response.items[1].title)
        // count follows the items that came, not the total that the API names
        assertEquals(2, response.count)
    }

    @Test
    fun anAnswerWithoutItemsLeavesAnEmptyList() {
        val response = VKDatabaseGetCountriesRequest().parse("""{"response":{"count":0}}""")

        assertEquals(0, response.items.size)
        assertEquals(0, response.count)
    }
}
