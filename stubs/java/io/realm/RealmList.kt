// In-memory stand-in for Realm's class of this name (io.realm.RealmList), for builds off-device.
package io.realm

/**
 * A list field of a model class. In memory it is a plain mutable list; objects placed in it keep
 * their own identity (create them with Realm.createObject to have them stored).
 */
open class RealmList<E> : java.util.ArrayList<E>()
