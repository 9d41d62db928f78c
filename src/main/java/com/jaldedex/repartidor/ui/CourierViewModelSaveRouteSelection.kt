/*
 * Stores the chosen route, which may be null, with the state's date and latest route.
 */
package com.jaldedex.repartidor.ui

internal suspend fun CourierViewModel.persistRouteSelection(
    current: CourierState,
    selected: Long?,
) {
    sessions.saveRouteSelection(
        current.deliveryDate,
        selected,
        current.latestRouteId,
    )
}
