/*
 * The state of one load: idle, loading, failed with a message, or done with data.
 */
package resource

sealed class Resource<out T> {
    object Idle : Resource<Nothing>()
    object Loading : Resource<Nothing>()
    data class ErrorState(val message: String) : Resource<Nothing>()
    data class SuccessState<out T>(val data: T) : Resource<T>()
}
