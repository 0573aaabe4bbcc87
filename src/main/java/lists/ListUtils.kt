/*
 * Thin wrappers over Kotlin list calls. Each one that returns a list builds a new ArrayList.
 */
package lists

object ListUtils {
    fun joinToString(list: List<*>, separator: String): String = list.joinToString(separator)

    fun toList(id: Int): List<Int> = arrayListOf(id)

    fun <T> toList(items: Collection<T>): List<T> = ArrayList(items)

    /**
     * Throws on an empty list. firstOrNull returns null instead.
     */
    fun <T> first(list: List<T>): T = list[0]

    fun <T> firstOrNull(list: List<T>?): T? = elementOrNull(list, 0)

    /**
     * Null for a null list or an index outside it; for example, index 3 of a three-element list
     * gives null.
     */
    fun <T> elementOrNull(list: List<T>?, index: Int = 0): T? =
        if (list != null && index in list.indices) list[index] else null

    fun <T> listOf(vararg items: T): List<T> = arrayListOf(*items)

    fun singleIdList(id: Int): List<Int> = arrayListOf(id)
}
