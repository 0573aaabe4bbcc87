/*
 * Holds the cached flags as public fields, which Java code reads directly through JvmField. The
 * setters store the Int exactly as given, without checking its range; setBeOffline turns a Boolean
 * into 1 or 0. dontMarkAsRead is private and is reached only through its getter and setter.
 * resetAll puts every flag back to -1 so that the next readers load the preferences again.
 */
package app.data

/**
 * In-memory copies of scoped preferences, each held as 1 or 0; -1 means not read yet, so the
 * next reader loads the preference again.
 */
object UnreadCounters {
    @JvmField var constOnline = -1
    @JvmField var loadBlurredPhotos = -1
    @JvmField var storiesInNewsfeed = -1
    @JvmField var autoPlayGifs = -1
    @JvmField var darkTextColor = -1
    @JvmField var needSuggestions = -1
    @JvmField var beOffline = -1
    @JvmField var vibrateOnMessageReceived = -1
    @JvmField var friendsSortType = -1
    private var dontMarkAsRead = -1
    @JvmField var focusChatKeyboard = -1
    @JvmField var fastSend = -1
    @JvmField var hideTyping = -1

    fun getDontMarkAsRead(): Int = dontMarkAsRead

    fun setDontMarkAsRead(value: Int) {
        dontMarkAsRead = value
    }

    fun setFocusChatKeyboard(value: Int) {
        focusChatKeyboard = value
    }

    fun setFastSend(value: Int) {
        fastSend = value
    }

    fun setHideTyping(value: Int) {
        hideTyping = value
    }

    fun setDarkTextColor(value: Int) {
        darkTextColor = value
    }

    fun setNeedSuggestions(value: Int) {
        needSuggestions = value
    }

    /**
     * true gives 1 and false gives 0.
     */
    fun setBeOffline(value: Boolean) {
        beOffline = if (value) 1 else 0
    }

    fun setVibrateOnMessageReceived(value: Int) {
        vibrateOnMessageReceived = value
    }

    fun setFriendsSortType(value: Int) {
        friendsSortType = value
    }

    // Read back by isAutoPlayGifs.
    fun setAutoPlayGifs(value: Int) {
        autoPlayGifs = value
    }

    // Read back by isBlurredPhotosEnabled.
    fun setLoadBlurredPhotos(value: Int) {
        loadBlurredPhotos = value
    }

    /**
     * This also resets the private dontMarkAsRead, which has no public field.
     */
    fun resetAll() {
        constOnline = -1
        loadBlurredPhotos = -1
        storiesInNewsfeed = -1
        autoPlayGifs = -1
        darkTextColor = -1
        needSuggestions = -1
        beOffline = -1
        vibrateOnMessageReceived = -1
        friendsSortType = -1
        dontMarkAsRead = -1
        focusChatKeyboard = -1
        fastSend = -1
        hideTyping = -1
    }
}
