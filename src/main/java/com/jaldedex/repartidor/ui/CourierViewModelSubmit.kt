package com.jaldedex.repartidor.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun CourierViewModel.submit(payload: JSONObject) {
    try {
        // The save runs on IO first; if it throws, syncing stays unset and fail receives the
        // exception.
        withContext(Dispatchers.IO) { sessions.saveOperation(payload) }
        mutable.value = state.value.copy(syncing = true)
        sendPending()
    } catch (exception: Exception) {
        fail(exception)
    }
}
