/*
 * MemoryCache<K, V> is just the AndroidX LruCache, with its size-bounded eviction of the least
 * recently used entries.
 */
package app.cache

typealias MemoryCache<K, V> = androidx.collection.LruCache<K, V>
