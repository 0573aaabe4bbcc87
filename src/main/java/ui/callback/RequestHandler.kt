package ui.callback

/**
 * Parameters travel both ways as string-to-string maps through getParameters and applyParameters.
 */
interface RequestHandler {

    /**
     * Обновить статус задачи.
     */

    fun updateStatus(error: String?, isError: Boolean)

    /**
     * Группа настраиваемых параметров.

     * @return параметры
     */

    fun getParameters(): HashMap<String, String>

    /**
     * Применить настраиваемые параметры.

     * @param parameters параметры
     */

    fun applyParameters(parameters: HashMap<String, String>)

    /**
     * Показать сообщение об ошибке.

     * @param error текст сообщения
     */

    fun showError(error: String)

    /**
     * Узнать количество попыток.

     * @return количество
     */

    fun getAttempts(): Int
}
