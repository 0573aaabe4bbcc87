/*
 * Holds an in-memory list of cities and finds one by id.
 */
package app.data

import com.alsarex.kontakt.model.City

object CityCache {
    val cities = ArrayList<City>()

    fun findCityById(cityId: Int): City? {
        return cities.find { it.id == cityId }
    }
}
