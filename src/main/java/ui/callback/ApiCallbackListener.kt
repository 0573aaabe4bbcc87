package ui.callback

import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.VKApiProgressListener

/**
 * Интерфейс, возвращающий результат запроса и показатели прогресса
 */

interface ApiCallbackListener<T> : VKApiProgressListener, VKApiCallback<T>
