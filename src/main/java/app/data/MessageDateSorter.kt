/*
 * Comparator ordering messages from the earliest date to the latest.
 */
package app.data

import com.alsarex.kontakt.model.Message
import java.util.Comparator

class MessageDateSorter<T> : Comparator<Message> {

    override fun compare(o1: Message, o2: Message): Int = compareValues(o1.date, o2.date)

}
