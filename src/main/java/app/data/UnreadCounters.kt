package app.data

/**
 * In-memory copies of scoped preferences, each held as 1 or 0; -1 means not read yet, so the
 * next reader loads the preference again.
 */
object UnreadCounters {
    @JvmField var unreadBirthdays = -1
    @JvmField var unreadChats = -1
    @JvmField var unreadComments = -1
    @JvmField var unreadMessages = -1
    @JvmField var unreadPhotos = -1
    @JvmField var unreadPolls = -1
    @JvmField var unreadPosts = -1
    @JvmField var unreadReplies = -1
    @JvmField var unreadVideos = -1
    private var unreadMentions = -1
    @JvmField var unreadChatInvites = -1
    @JvmField var unreadFriends = -1
    @JvmField var unreadGroupInvites = -1

    fun getUnreadMentions(): Int = unreadMentions

    fun setUnreadMentions(value: Int) {
        unreadMentions = value
    }

    fun setUnreadChatInvites(value: Int) {
        unreadChatInvites = value
    }

    fun setUnreadFriends(value: Int) {
        unreadFriends = value
    }

    fun setUnreadGroupInvites(value: Int) {
        unreadGroupInvites = value
    }

    fun setUnreadPhotos(value: Int) {
        unreadPhotos = value
    }

    fun setUnreadPolls(value: Int) {
        unreadPolls = value
    }

    fun setUnreadPosts(value: Boolean) {
        unreadPosts = if (value) 1 else 0
    }

    fun setUnreadReplies(value: Int) {
        unreadReplies = value
    }

    fun setUnreadVideos(value: Int) {
        unreadVideos = value
    }

    // Read back by isAutoPlayGifs.
    fun setAutoPlayGifs(value: Int) {
        unreadMessages = value
    }

    // Read back by isBlurredPhotosEnabled.
    fun setLoadBlurredPhotos(value: Int) {
        unreadChats = value
    }

    fun resetAll() {
        unreadBirthdays = -1
        unreadChats = -1
        unreadComments = -1
        unreadMessages = -1
        unreadPhotos = -1
        unreadPolls = -1
        unreadPosts = -1
        unreadReplies = -1
        unreadVideos = -1
        unreadMentions = -1
        unreadChatInvites = -1
        unreadFriends = -1
        unreadGroupInvites = -1
    }
}
