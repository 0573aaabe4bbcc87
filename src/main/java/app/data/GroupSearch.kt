package app.data

import com.alsarex.kontakt.model.Group
import com.vk.sdk.api.model.VKList
import java.util.Locale
import yg.g_2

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
     * Matches by id, not by reference. At most one entry is removed.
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
     * The parameter groups shadows the field. Matches are appended to result, which is never
     * cleared. Both sides are lowercased with the default locale.
     */
    fun filterGroups(query: String, result: MutableList<Any>, groups: VKList<Group>) {
        for (group in groups) {
            val name = group.name
            val lowered = g_2.Q0(name).toString().lowercase(Locale.getDefault())
            val filter = g_2.Q0(query).toString().lowercase(Locale.getDefault())
            if (g_2.K(lowered, filter, false, 2, null)) {
                result.add(group)
            }
        }
    }

    fun setLoaded(loaded: Boolean) {
        this.loaded = loaded
    }
}
