/*
 * Reports a refresh as due until a success is recorded, and again once that success is freshnessMs
 * or more old.
 */
package com.jaldedex.repartidor.data

class RefreshPolicy(private val freshnessMs: Long = 60_000) {
    private var lastSuccess: Long? = null

    fun succeeded(now: Long) { lastSuccess = now }

    fun needsRefresh(now: Long): Boolean =
        lastSuccess == null || now - lastSuccess!! >= freshnessMs
}
