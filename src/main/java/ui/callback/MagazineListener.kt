package ui.callback

import com.alsarex.kontakt.model.Magazine

/**
 * Only the tapped Magazine is passed, with no view.
 */
interface MagazineListener {

    /**
     * Вызвать событие, когда пользователь нажимает на журнал.
     */
    fun onMagazineClick(magazine: Magazine)

}
