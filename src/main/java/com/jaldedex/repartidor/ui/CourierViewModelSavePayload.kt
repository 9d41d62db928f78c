package com.jaldedex.repartidor.ui

import org.json.JSONObject

/**
 * Only forwards the payload to sessions.saveOperation, with no checks here.
 */
internal fun CourierViewModel.savePayload(payload: JSONObject) { sessions.saveOperation(payload) }
