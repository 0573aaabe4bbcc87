/*
 * Keeps the selected language as an index into languageCodes, stored in private preferences. Until
 * init is called, the getters fall back to the device language and setLanguageIndex does nothing,
 * because there is no context yet. attachBaseContext wraps a context in the language that init
 * loaded.
 */
package app.data

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The app's own language choice. The index follows R.array.language_names; the choice is stored
 * at once and takes effect on the next start, when init reads it.
 */
object LanguageManager {

    private const val PREFS_NAME = "language"
    private const val KEY_INDEX = "language_index"

    /**
     * The order here must match the index stored in preferences and the list of language names.
     */
    private val languageCodes = arrayOf("en", "ru", "uk")

    private var appContext: Context? = null

    var language: String = "en"
        private set

    fun init(context: Context) {
        appContext = context.applicationContext
        // A stored index outside 0..2 would throw ArrayIndexOutOfBoundsException here.
        language = languageCodes[getLanguageIndex()]
    }

    fun getLanguageCode(): String = language

    fun getLanguageIndex(): Int {
        val context = appContext ?: return defaultIndex()
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_INDEX, defaultIndex())
    }

    fun setLanguageIndex(index: Int) {
        // apply writes in the background. The language field keeps its old value until the next
        // init.
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.edit()?.putInt(KEY_INDEX, index)?.apply()
    }

    fun getSelectedIndex(): Int = getLanguageIndex()

    fun setSelectedIndex(index: Int) = setLanguageIndex(index)

    fun isSupportedLocale(locale: Locale?): Boolean = locale != null && languageCodes.contains(locale.language)

    fun attachBaseContext(context: Context): Context {
        val locale = Locale(language)
        // This also changes the default Locale for the whole process, not just the returned
        // context.
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    /**
     * Uses the device language's position, or 0 ("en") when that language is not listed. For
     * example, "de" gives indexOf -1, which is coerced to 0.
     */
    private fun defaultIndex(): Int = languageCodes.indexOf(Locale.getDefault().language).coerceAtLeast(0)
}
