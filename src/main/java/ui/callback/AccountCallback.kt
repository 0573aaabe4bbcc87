package ui.callback

interface AccountCallback {

    /**
     * Called once the data of a removed account that was not the active one has been cleared.
     */
    fun onComplete()
}
