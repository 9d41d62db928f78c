/*
 * Exposes discardMedia under the name discardPayload, passing the payload through unchanged.
 */
package com.jaldedex.repartidor.ui

import org.json.JSONObject

internal fun CourierViewModel.discardPayload(payload: JSONObject) { discardMedia(payload) }
