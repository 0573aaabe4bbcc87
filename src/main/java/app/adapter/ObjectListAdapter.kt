/*
 * Extends ConversationAdapter with allItems, a mutable list of untyped entries.
 */
package app.adapter

import com.bumptech.glide.RequestManager

open class ObjectListAdapter(glide: RequestManager): ConversationAdapter(glide) {
    val allItems: MutableList<Any> = mutableListOf()
}
