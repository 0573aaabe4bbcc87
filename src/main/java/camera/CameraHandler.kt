/*
 * Creates a Handler bound to its own freshly started HandlerThread, named with the current time in
 * milliseconds, whose uncaught exceptions are swallowed.
 */
package camera

import android.os.Handler
import android.os.HandlerThread

/**
 * The private constructor means instances come only from create(), which starts the thread before
 * its looper is read.
 */
class CameraHandler private constructor(thread: HandlerThread) : Handler(thread.getLooper()) {
    internal object SilentUncaughtHandler : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread?, throwable: Throwable?) {
            // Exceptions on the camera thread are ignored.
        }
    }

    init {
        thread.setUncaughtExceptionHandler(SilentUncaughtHandler)
    }

    companion object {
        fun create(): CameraHandler {
            val thread = HandlerThread("CameraHandler@" + System.currentTimeMillis())
            thread.start()
            return CameraHandler(thread)
        }
    }
}
