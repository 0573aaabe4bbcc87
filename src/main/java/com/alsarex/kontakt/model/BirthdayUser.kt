/*
 * Pairs a User with day, month, year and date fields, all unset until assigned.
 */
package com.alsarex.kontakt.model

class BirthdayUser(var user: User) {
    var day: Int = 0
    var month: Int = 0
    var year: Int = 0
    var date: String? = null
}
