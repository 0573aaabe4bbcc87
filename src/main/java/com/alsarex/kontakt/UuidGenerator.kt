/*
 * Each call returns a new random version-4 UUID as a string.
 */
package com.alsarex.kontakt

import java.util.UUID

object UuidGenerator : () -> String {
    override fun invoke(): String = UUID.randomUUID().toString()
}
