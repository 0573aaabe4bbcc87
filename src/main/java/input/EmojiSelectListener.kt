/*
 * Callback contract through which a chosen emoji is delivered as text.
 */
package input

interface EmojiSelectListener {
    /**
     * Receives the selected emoji as a String.
     */
    fun onEmojiSelected(emoji: String)
}
