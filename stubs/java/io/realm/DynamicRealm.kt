// In-memory stand-in for Realm's class of this name (io.realm.DynamicRealm), for builds off-device.
package io.realm

/** The untyped view of a Realm that migrations receive; here it only carries an editable schema. */
class DynamicRealm internal constructor(val schema: RealmSchema = RealmSchema())
