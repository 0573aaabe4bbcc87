// In-memory stand-in for Realm's class of this name (io.realm.RealmObjectSchema), for builds off-device.
package io.realm

/** The fields of one class in a RealmSchema, kept as name to (type, attributes). */
class RealmObjectSchema internal constructor(val className: String) {
    internal class Field(val type: Any, val isList: Boolean, val attributes: Set<FieldAttribute>)

    internal val fields = LinkedHashMap<String, Field>()

    fun addField(fieldName: String, fieldType: Class<*>, vararg attributes: FieldAttribute): RealmObjectSchema =
        add(fieldName, Field(fieldType, false, attributes.toSet()))

    fun addRealmListField(fieldName: String, fieldType: Class<*>): RealmObjectSchema =
        add(fieldName, Field(fieldType, true, emptySet()))

    fun addRealmListField(fieldName: String, objectSchema: RealmObjectSchema?): RealmObjectSchema {
        requireNotNull(objectSchema) { "Non-null 'objectSchema' required for list field '$fieldName'" }
        return add(fieldName, Field(objectSchema, true, emptySet()))
    }

    private fun add(fieldName: String, field: Field): RealmObjectSchema {
        require(!fields.containsKey(fieldName)) { "Field already exists in '$className': $fieldName" }
        fields[fieldName] = field
        return this
    }
}
