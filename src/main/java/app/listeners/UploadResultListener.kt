/*
 * Reports one upload's progress as a float, then an error or success.
 */
package app.listeners

interface UploadResultListener {
    fun onProgress(progress: Float)
    fun onError()
    fun onSuccess()
}
