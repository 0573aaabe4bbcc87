package app.util

/**
 * Header row that splits a list into sections, e.g. by first letter or month.
 */
class SectionItem(val title: String)
