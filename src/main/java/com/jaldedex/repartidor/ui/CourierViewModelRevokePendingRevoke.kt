/*
 * Passes the given token to sessions.clearLogout and returns nothing.
 */
package com.jaldedex.repartidor.ui

internal suspend fun CourierViewModel.revokeToken(token: String) {
    sessions.clearLogout(token)
}
