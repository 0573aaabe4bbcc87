/*
 * Creates named, non-daemon, normal-priority threads for a database pool.
 */
package app.data

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal class DbThreadFactory(

) : ThreadFactory {

    private val group: ThreadGroup
    private val threadCounter = AtomicInteger(1)
    private val namePrefix: String

    init {
        val securityManager = System.getSecurityManager()
        // Threads join the security manager's group when one exists, otherwise the creating
        // thread's group.
        group = if (securityManager != null) securityManager.threadGroup else Thread.currentThread().threadGroup
        // Each factory takes the next pool number, so the second factory created names threads
        // like DBpool-2-thread-1, DBpool-2-thread-2.
        namePrefix = "DBpool-${poolCounter.getAndIncrement()}-thread-"
    }

    override fun newThread(r: Runnable): Thread {
        val thread = Thread(group, r, namePrefix + threadCounter.getAndIncrement(), 0L)
        // Non-daemon threads keep the process alive while work is running.
        if (thread.isDaemon) thread.isDaemon = false
        if (thread.priority != Thread.NORM_PRIORITY) thread.priority = Thread.NORM_PRIORITY
        return thread
    }

    companion object {
        private val poolCounter = AtomicInteger(1)
    }

}
