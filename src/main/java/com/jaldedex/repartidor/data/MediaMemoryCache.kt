package com.jaldedex.repartidor.data

/** Caché LRU en memoria acotada por bytes y con expiración por antigüedad; no es caché persistente. */
class MediaMemoryCache<T>(
    private val maxBytes: Int,
    private val lifetimeMs: Long = 5L * 60L * 1000L,
) {
    private data class Entry<T>(val value: T, val bytes: Int, val storedAt: Long)
    /**
     * Access order means get() refreshes recency, and iteration starts at the least recently used
     * entry.
     */
    private val entries = LinkedHashMap<String, Entry<T>>(16, 0.75f, true)
    private var bytes = 0

    @Synchronized
    fun get(key: String, now: Long): T? {
        val entry = entries[key] ?: return null
        // Expired entries leave only when read; until then they still count toward bytes.
        if (now - entry.storedAt >= lifetimeMs) {
            remove(key)
            return null
        }
        return entry.value
    }

    @Synchronized
    fun put(key: String, value: T, size: Int, now: Long) {
        // Removing first avoids counting a replaced key twice, and an oversized put still drops
        // the old value.
        remove(key)
        // Un elemento mayor al presupuesto no se guarda, para que no fuerce el
        // desalojo de todos los más pequeños.
        if (size <= 0 || size > maxBytes) return
        entries[key] = Entry(value, size, now)
        bytes += size
        val iterator = entries.entries.iterator()
        // The new entry sits last and fits within maxBytes, so eviction never removes it.
        while (bytes > maxBytes && iterator.hasNext()) {
            bytes -= iterator.next().value.bytes
            iterator.remove()
        }
    }

    @Synchronized
    fun remove(key: String) {
        bytes -= entries.remove(key)?.bytes ?: 0
    }

    @Synchronized
    fun clear() {
        entries.clear()
        bytes = 0
    }
}
