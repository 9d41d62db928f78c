/*
 * Refreshes the courier session. A busy flag blocks overlapping calls, and a missing token resets
 * the state to signed-out and revokes pending work. Otherwise the saved route selection is
 * restored once per view model, then the selection is saved and the profile is loaded with the
 * token.
 */
package com.jaldedex.repartidor.ui

import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun CourierViewModel.refresh() {
    if (state.value.busy) return
    mutable.value = state.value.copy(busy = true, error = null)
    viewModelScope.launch {
        try {
            val token = withContext(Dispatchers.IO) { loadToken() }
            if (token == null) {
                mutable.value = CourierState(false)
                revokePending()
                return@launch
            }
            if (!selectionRestored) {
                val saved = withContext(Dispatchers.IO) { loadSavedSelection() }
                // A missing or unparseable date yields null, so the whole saved selection is
                // skipped and route ids at or below zero become null.
                val date = saved?.let { runCatching { LocalDate.parse(it.optString("date")).toString() }.getOrNull() }
                if (saved != null && date != null) {
                    selectedRouteId = saved.optLong("selected_id").takeIf { it > 0 }
                    mutable.value = state.value.copy(
                        deliveryDate = date,
                        latestRouteId = saved.optLong("latest_id").takeIf { it > 0 }
                    )
                }
                selectionRestored = true
            }
            saveRouteSelection()
            mutable.value = state.value.copy(busy = true)
            loadProfile(token)
        } catch (error: Exception) { fail(error) }
    }
}
