/*
 * Keeps two shared country lists that only this object can replace, and offers lookup by id and
 * search by title.
 */
package app.data

import com.alsarex.kontakt.model.Country
import java.util.Locale

object CountryCache {

    var countries: ArrayList<Country> = ArrayList()
        private set
    var priorityCountries: ArrayList<Country> = ArrayList()
        private set

    /**
     * Priority countries are checked first, so an id present in both lists returns the priority
     * entry.
     */
    fun findCountryById(id: Int): Country? {
        priorityCountries.forEach { if (id == it.id) return it }
        countries.forEach { if (id == it.id) return it }
        return null
    }

    /**
     * Case-insensitive substring match on trimmed titles, appended to result without clearing it;
     * only countries is searched, and a blank query matches every entry.
     */
    fun searchCountries(query: String, result: MutableList<Country>) =
            countries.forEach { if (it.title.trim().lowercase(Locale.getDefault()).contains(query.trim().lowercase(Locale.getDefault()))) result.add(it) }

}
