/*
 * Models a task's outcome as either Success holding a value or Failure holding a message and an
 * optional VK exception.
 */
package ui.callback

import com.vk.api.sdk.exceptions.VKApiExecutionException

/**
 * Модель результата задачи.
 */

sealed class Result<out T> {
    data class Success<out T>(val result: T) : Result<T>()
    data class Failure(val error: String, val exception: VKApiExecutionException? = null) : Result<Nothing>()
}
