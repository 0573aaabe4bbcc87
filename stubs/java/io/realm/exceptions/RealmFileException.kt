// In-memory stand-in for Realm's class of this name (io.realm.exceptions.RealmFileException), for builds off-device.
package io.realm.exceptions

/** Thrown on device when the Realm file can't be opened; the in-memory store never throws it. */
class RealmFileException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)
