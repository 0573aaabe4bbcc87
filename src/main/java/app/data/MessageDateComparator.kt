/*
 * Orders messages by date, earliest first.
 */
package app.data

import com.alsarex.kontakt.model.Message
import java.util.Comparator

class MessageDateComparator<T> : Comparator<Message> {

    override fun compare(o1: Message, o2: Message): Int {
        // Negative when o1 is earlier, zero for equal dates.
        return compareValues(o1.date, o2.date)
    }

}
