/*
 * Keeps the privacy settings from the last server answer in process-wide memory, with two tables
 * that turn section names and category values into display titles. saveAnswer replaces all three
 * collections at once. The getters then read whatever that call stored, and the title lookups fall
 * back to the raw key.
 */
package com.alsarex.kontakt.storage

import com.alsarex.kontakt.model.PrivacySetting
import org.json.JSONObject

object PrivacyRepository {
    val privacy: ArrayList<PrivacySetting> = ArrayList()
    private val sectionTitles = HashMap<String, String>()
    private val categoryTitles = HashMap<String, String>()

    fun saveAnswer(answer: JSONObject) {
        // Clearing first stops keys missing from the new answer from surviving from an earlier
        // one. A missing array leaves that part empty.
        privacy.clear()
        sectionTitles.clear()
        categoryTitles.clear()
        answer.optJSONArray("settings")?.let {
            for (i in 0 until it.length()) privacy.add(PrivacySetting(it.getJSONObject(i)))
        }
        answer.optJSONArray("sections")?.let {
            for (i in 0 until it.length()) {
                val section = it.getJSONObject(i)
                // getString throws when an entry lacks "name" or "title", and by then the earlier
                // collections are already cleared and partly refilled.
                sectionTitles[section.getString("name")] = section.getString("title")
            }
        }
        answer.optJSONArray("supported_categories")?.let {
            for (i in 0 until it.length()) {
                val category = it.getJSONObject(i)
                categoryTitles[category.getString("value")] = category.getString("title")
            }
        }
    }

    fun getSettings(): List<PrivacySetting> = privacy

    /**
     * For example, a section "x" with no stored title returns "x" itself.
     */
    fun getSectionTitle(section: String): String = sectionTitles[section] ?: section

    fun getCategoryTitle(category: String): String = categoryTitles[category] ?: category
}
