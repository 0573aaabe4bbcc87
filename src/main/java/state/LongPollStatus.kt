/*
 * The states of a long poll, including three different outcomes.
 */
package state

enum class LongPollStatus {
    Free,
    Start,
    Progress,
    Success,
    Cancel,
    Error
}
