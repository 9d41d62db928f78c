/*
 * Suspends to read the session token, which may be null.
 */
package com.jaldedex.repartidor.ui

internal suspend fun CourierViewModel.routeOptionsToken(): String? = sessions.token()
