/*
 * Turns each category of a new DefaultEmojiProvider into a FlexInput EmojiCategory that holds the
 * category icon and the unicode string of each emoji.
 */
package app.data

import android.content.Context
import app.emoji.DefaultEmojiProvider
import com.quavito.flexinput.model.EmojiCategory

object EmojiRepository {
    fun getEmojiCategories(context: Context): List<EmojiCategory> {
        return DefaultEmojiProvider().categories.map { category -> EmojiCategory(category.icon, category.emojis.map { it.unicode }) }
    }
}
