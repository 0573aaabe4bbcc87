package ui.callback

import android.view.View
import com.alsarex.kontakt.model.AudioMessage
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Message

/**
 * onDocClick must be implemented; onAudioMessageClick defaults to nothing and also receives the
 * owning Message.
 */
interface AttachmentListener {

    /**
     * Выполняет действие при нажатии на кнопку вложения документа.
     *
     * @param view
     * @param doc
     */
    fun onDocClick(view: View, doc: Doc)

    /**
     * Выполняет действие при нажатии на аудио сообщение.
     *
     * @param view
     */
    fun onAudioMessageClick(view: View, message: Message, audioMessage: AudioMessage) = Unit


}
