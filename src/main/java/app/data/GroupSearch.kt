/*
 * Keeps one shared group list with a loaded flag, and filters groups by a case-insensitive match
 * on the name.
 */
package app.data

import com.alsarex.kontakt.model.Group
import com.vk.sdk.api.model.VKList
import java.util.Locale

object GroupSearch {
    private val groups = VKList<Group>()
    private var loaded = false

    fun clearGroups() {
        groups.clear()
        loaded = false
    }

    fun getGroups(): VKList<Group> = groups

    fun isLoaded(): Boolean = loaded

    /**
     * Removes only the first group with a matching id; an unknown id is ignored.
     */
    fun removeGroup(group: Group) {
        val size = groups.size
        var foundIndex = -1
        for (i in 0 until size) {
            if (groups[i].id == group.id) {
                foundIndex = i
                break
            }
        }
        if (foundIndex >= 0) {
            groups.removeAt(foundIndex)
        }
    }

    /**
     * Scans the groups argument, which hides the stored list, and appends matches to result
     * without clearing it. Both texts are trimmed and lowercased in the default locale, so a blank
     * query matches every group.
     */
    fun filterGroups(query: String, result: MutableList<Any>, groups: VKList<Group>) {
        for (group in groups) {
            val name = group.name
            val lowered = name.trim().toString().lowercase(Locale.getDefault())
            val filter = query.trim().toString().lowercase(Locale.getDefault())
            if (lowered.contains(filter)) {
                result.add(group)
            }
        }
    }

    fun setLoaded(loaded: Boolean) {
        this.loaded = loaded
    }
}
