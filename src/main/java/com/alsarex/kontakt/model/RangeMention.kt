/*
 * Immutable pairing of an IntPair range with a type string and id.
 */
package com.alsarex.kontakt.model

import app.util.IntPair

class RangeMention(val range: IntPair, val type: String, val id: Int)
