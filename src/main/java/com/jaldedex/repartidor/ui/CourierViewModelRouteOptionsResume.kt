package com.jaldedex.repartidor.ui

/**
 * Entry point for resuming: calls routeOptions with the current delivery date, not a caller's value.
 */
internal suspend fun CourierViewModel.routeOptionsResume() = routeOptions(state.value.deliveryDate)
