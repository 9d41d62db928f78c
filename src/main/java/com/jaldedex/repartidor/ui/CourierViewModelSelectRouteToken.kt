/*
 * Reads the session token for route selection, which may be null.
 */
package com.jaldedex.repartidor.ui

internal suspend fun CourierViewModel.selectRouteToken(): String? = sessions.token()
