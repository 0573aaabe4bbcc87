/*
 * RxJava predicate that passes a string only when it has at least one character; a lone space
 * passes.
 */
package com.alsarex.kontakt.fragment

import io.reactivex.functions.Predicate

class NonEmptyTextFilter internal constructor() : Predicate<String> {
    override fun test(text: String): Boolean {
        var ret = true
        if (text.length == 0) {
            ret = false
        }
        return ret
    }
}
