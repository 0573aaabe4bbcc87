package app.res

import android.content.Context
import app.util.IntPair
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Mentions
import com.alsarex.kontakt.model.RangeMention

object MentionsParser {
    private const val SHOW_MORE_MARKER = "#ShowMoreString#"

    private val mentionRegex by lazy { Regex("\\[(id|club|public|event)(\\d+)\\|([^\\]|]+)]") }

    fun initialize(context: Context) {
        mentionRegex
    }

    /**
     * "[id1|Name]" becomes "Name" with a "user" mention over it, "[club1|Name]" (also public and
     * event) a "group" one. The show-more marker stays in the text under a mention with an empty
     * type. Null when the text holds neither.
     */
    fun parse(text: String): Mentions? {
        val builder = StringBuilder()
        val mentions = ArrayList<RangeMention>()
        var last = 0
        for (match in mentionRegex.findAll(text)) {
            builder.append(text, last, match.range.first)
            val (kind, id, name) = match.destructured
            val start = builder.length
            builder.append(name)
            mentions.add(RangeMention(IntPair(start, builder.length), if (kind == "id") "user" else "group", id.toInt()))
            last = match.range.last + 1
        }
        builder.append(text, last, text.length)
        val markerStart = builder.indexOf(SHOW_MORE_MARKER)
        if (markerStart >= 0) {
            mentions.add(RangeMention(IntPair(markerStart, markerStart + SHOW_MORE_MARKER.length), "", 0))
        }
        return if (mentions.isEmpty()) null else Mentions(builder.toString(), mentions)
    }

    fun parseMentions(text: String?): Mentions? = if (text == null) null else parse(text)

    /**
     * Writes the expand label in place of the show-more marker.
     */
    fun applyExpandText(text: String, context: Context): String =
        text.replaceFirst(SHOW_MORE_MARKER, context.getString(R.string.expand_text))
}
