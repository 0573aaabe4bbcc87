/*
 * Builds a list of magazines sorted by name, either from an existing list or by parsing each
 * object of a JSON array.
 */
package com.alsarex.kontakt.vk.api.model

import com.alsarex.kontakt.model.Magazine
import org.json.JSONArray

/**
 * Holds magazines response
 */
class KontactAppMagazinesResponse {
    var items: List<Magazine> = ArrayList()

    constructor(list: List<Magazine>) {
        val toSort: ArrayList<Magazine> = ArrayList()
        for (i in 0 until list.size) {
            toSort.add(list[i])
        }
        // sortedWith is stable, so magazines with equal names keep their input order; the input
        // list is copied and is not changed.
        items = toSort.sortedWith(compareBy { it.name }).toMutableList()
    }

    constructor(from: JSONArray) {
        val toSort: ArrayList<Magazine> = ArrayList()
        for (i in 0 until from.length()) {
            // optJSONObject returns null for a non-object element, and that null is passed to
            // Magazine as it is.
            val o = from.optJSONObject(i)
            val m = Magazine(o)
            toSort.add(m)
        }
        items = toSort.sortedWith(compareBy { it.name }).toMutableList()
    }
}
