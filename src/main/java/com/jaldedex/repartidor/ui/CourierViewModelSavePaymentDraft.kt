/*
 * Saves an order's payment amounts and references through paymentDrafts. Any failure becomes a
 * Spanish error in state.
 */
package com.jaldedex.repartidor.ui

import com.jaldedex.repartidor.data.RouteOrder
import java.util.concurrent.CancellationException

internal suspend fun CourierViewModel.savePaymentDraft(
    order: RouteOrder,
    amounts: Map<String, String>,
    references: Map<String, String>,
) {
    try {
        paymentDrafts.save(order, amounts, references)
    } catch (e: Exception) {
        // Cancellation is rethrown so it is not reported as a save error.
        if (e is CancellationException) throw e
        mutable.value = state.value.copy(error = "No se pudo guardar el borrador.")
    }
}
