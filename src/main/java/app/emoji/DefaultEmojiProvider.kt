package app.emoji

import com.vanniktech.emoji.EmojiProvider
import com.vanniktech.emoji.google.GoogleEmojiProvider

/** The emoji set that App installs: the emoji library's Google set, with its categories and images. */
class DefaultEmojiProvider : EmojiProvider by GoogleEmojiProvider()
