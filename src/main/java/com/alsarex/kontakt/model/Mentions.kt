/*
 * Pairs a text with its list of range mentions.
 */
package com.alsarex.kontakt.model

class Mentions(val text: String, val mentions: List<RangeMention>)
