// In-memory stand-in for Realm's class of this name (io.realm.annotations.PrimaryKey), for builds off-device.
package io.realm.annotations

/** Marks the field whose value identifies an object of its class in the in-memory store. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
annotation class PrimaryKey
