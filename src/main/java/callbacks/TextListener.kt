package callbacks

fun interface TextListener {
    fun insertText(text: String)
}
