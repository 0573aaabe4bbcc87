package longpoll

/**
 * The codes of the long poll server's updates: the event type (first element of an update) and
 * the message flag bits.
 */
object LongPollTypes {

    enum class EventType(val code: Int) {
        DELETE_MESSAGE(0),
        REPLACEMENT_FLAG_FOR_MESSAGE(1),
        SET_FLAG_FOR_MESSAGE(2),
        FLUSH_FLAG_FOR_MESSAGE(3),
        ADD_NEW_MESSAGE(4),
        EDIT_MESSAGE(5),
        READ_ALL_INCOMING_MESSAGES(6),
        READ_ALL_OUTCOMING_MESSAGES(7),
        USER_ONLINE(8),
        USER_OFFLINE(9),
        USER_TYPING_IN_DIALOG(61),
        USER_TYPING_IN_CHAT(62),
        USER_RECORDING_AUDIO_MESSAGE(64),
        NEW_COUNTER_FOR_UNREAD(80);

        companion object {
            fun fromCode(code: Int): EventType? = values().firstOrNull { it.code == code }
        }
    }

    enum class MessageFlag(val code: Int) {
        UNREAD(1),
        OUTBOX(2),
        DELETED(128),
        DELETED_FOR_ALL(131072)
    }

    enum class Direction {
        IN,
        OUT
    }

    enum class ReadState {
        READ,
        UNREAD
    }
}
