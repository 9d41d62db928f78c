package com.jaldedex.repartidor.ui

import android.net.Uri
import com.jaldedex.repartidor.data.RouteOrder

internal suspend fun CourierViewModel.saveDraftImage(
    saved: (Uri?) -> Unit,
    order: RouteOrder,
    method: String,
    uri: Uri,
) {
    try {
        val image = paymentDrafts.image(order, method, uri)
        saved(image)
        // busy is reset only after saved(image) returns; errors go to fail instead.
        mutable.value = state.value.copy(busy = false)
    } catch (e: Exception) {
        fail(e)
    }
}
