package com.jaldedex.repartidor.data

/**
 * Unless given, subtotal and chargeTotal copy total, so orders built with only total keep the
 * three equal.
 */
data class RouteOrder(
    val id: Long,
    val version: Int,
    val name: String,
    val phone: String,
    val address: String,
    val reference: String,
    val latitude: Double?,
    val longitude: Double?,
    val state: String,
    val status: String,
    val rejection: String,
    val total: Double,
    val due: Double,
    val items: List<OrderUnit>,
    val subtotal: Double = total,
    val discount: Double = 0.0,
    val delivery: Double = 0.0,
    val hasPhoto: Boolean = false,
    val photoVersion: Int = 0,
    val deliveryLines: List<DeliveryLine> = emptyList(),
    // Lo que el cliente devolvio.
    val returnTotal: Double = 0.0,
    val chargeTotal: Double = total,
    // Motivo de entrega parcial o vacio.
    val partialReason: String = "",
    // true si la entrega fue parcial; "delivered" sin esto = entrega completa.
    val partialDelivery: Boolean = false,
    val officePaid: Double = 0.0
) {
    // Solo se completa una orden en reparto y aun pendiente.
    val canComplete: Boolean
        get() = status == "out_for_delivery" && this.state == "pending"

    // Solo estos estados admiten correccion de ubicacion.
    val canEditLocation: Boolean
        get() = status in listOf("received", "preparing", "ready", "out_for_delivery")

    /**
     * Only "delivered" and "rejected" states get their own label; any other state falls back to
     * status, so an order not yet out shows "Falta despachar".
     */
    val label get() = when (this.state) {
        "delivered" -> if (partialDelivery) "Entrega parcial" else "Entregado"
        "rejected" -> "Rechazado"
        else -> if (status == "out_for_delivery") "Pendiente" else "Falta despachar"
    }
}
