package com.jaldedex.repartidor.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun CourierViewModel.submit(payload: JSONObject) {
    try {
        // The save runs on IO first; if it throws, pendingOperation stays unset and fail receives the
        // exception.
        withContext(Dispatchers.IO) { sessions.enqueueOperation(state.value.deliveryDate, payload) }
        mutable.value = state.value.copy(pendingOperation = true)
        sendPending()
    } catch (exception: Exception) {
        fail(exception)
    }
}
