// In-memory stand-in for Realm's class of this name (io.realm.FieldAttribute), for builds off-device.
package io.realm

/** Attributes a migration can give a field it adds; only recorded, since no file schema exists. */
enum class FieldAttribute {
    PRIMARY_KEY,
    REQUIRED
}
