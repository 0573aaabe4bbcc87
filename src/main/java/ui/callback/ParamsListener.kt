package ui.callback

/**
 * Both methods hand a position and a string-to-string parameter map to the receiver.
 */
interface ParamsListener {

    /**
     * Отправить набор параметров родителю вместе с позицией
     */
    fun onParamsAdded(position: Int, params: java.util.HashMap<String, String>)

    /**
     * Отправить набор параметров
     */
    fun onParamsInserted(position: Int, params: java.util.HashMap<String, String>)
}
