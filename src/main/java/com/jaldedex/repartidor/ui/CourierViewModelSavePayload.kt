package com.jaldedex.repartidor.ui

import org.json.JSONObject

/**
 * Only forwards the payload to sessions.enqueueOperation, with no checks here.
 */
internal fun CourierViewModel.savePayload(payload: JSONObject) { sessions.enqueueOperation(state.value.deliveryDate, payload) }
