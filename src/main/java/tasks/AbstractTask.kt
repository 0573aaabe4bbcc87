package tasks

/** Run by the input: execute when its attachments change, reset when a send has gone through. */
abstract class AbstractTask {
    open fun execute() {}
    open fun reset() {}
}
