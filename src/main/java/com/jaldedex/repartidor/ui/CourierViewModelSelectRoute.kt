/*
 * Loads the sheet for a chosen route and publishes it, clearing busy. Any exception goes to fail.
 */
package com.jaldedex.repartidor.ui

import com.jaldedex.repartidor.data.ApiFailure
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CourierViewModel.selectRouteSheet(id: Long) {
    try {
        // Without a token, ApiFailure 401 reaches fail before selectedRouteId changes.
        val token = withContext(Dispatchers.IO) { selectRouteToken() } ?: throw ApiFailure(401, "Sesión vencida")
        selectedRouteId = id
        saveRouteSelection()
        // State changes made while api.route runs are replaced by this copy.
        val current = state.value
        val sheet = api.route(token, id)
        mutable.value = current.copy(
            busy = false,
            sheet = sheet,
        )
    } catch (e: Exception) {
        fail(e)
    }
}
