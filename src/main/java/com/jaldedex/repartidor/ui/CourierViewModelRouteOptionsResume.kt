package com.jaldedex.repartidor.ui

/**
 * Entry point for resuming: calls routeOptions with null, not a caller's value.
 */
internal suspend fun CourierViewModel.routeOptionsResume() = routeOptions(null)
