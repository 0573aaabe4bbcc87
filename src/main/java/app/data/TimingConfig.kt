package app.data

/**
 * Delays, in milliseconds, before the long-poll services connect again: pollIntervalMs after the
 * long-poll server could not be fetched, syncTimeoutMs after a poll failed or was refused.
 */
object TimingConfig {
    const val pollIntervalMs = 5000L
    const val syncTimeoutMs = 3000L
}
