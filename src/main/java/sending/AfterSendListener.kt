package sending

/** Told when a send made in the input's record (edit) mode has gone through. */
interface AfterSendListener {
    fun onCancelInput()
}
