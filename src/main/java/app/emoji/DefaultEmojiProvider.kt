package app.emoji

import com.vanniktech.emoji.EmojiProvider
import com.vanniktech.emoji.emoji.EmojiCategory

/**
 * The app ships no emoji images, so it registers no categories: EmojiTextView leaves emoji to the
 * system font.
 */
class DefaultEmojiProvider : EmojiProvider {
    override fun getCategories(): Array<EmojiCategory> = emptyArray()
}
