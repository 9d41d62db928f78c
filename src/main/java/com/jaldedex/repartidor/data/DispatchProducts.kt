@file:JvmName("DispatchProductKt")

package com.jaldedex.repartidor.data

import kotlin.math.roundToLong

/**
 * Agrupa los productos del despacho. Con returnsOnly solo cuenta lo devuelto:
 * los pedidos rechazados completos y las unidades devueltas de los demás.
 *
 * Usa las `delivery_lines`: el combo sale desglosado y las cantidades/totales
 * salen prorrateados por unidades viajadas. Los pedidos sin delivery lines
 * usan sus `items`.
 */
fun dispatchProducts(orders: List<RouteOrder>, returnsOnly: Boolean = false): List<DispatchProduct> {
    // Entries are added one per unit or line and merged only at the end.
    val rows = ArrayList<DispatchProduct>()
    orders.forEach { order ->
        if (order.deliveryLines.isEmpty()) {
            // Una entrada por unidad; las unidades de combo van sin precio.
            if (!returnsOnly || order.state == "rejected") {
                order.items.forEach {
                    rows += DispatchProduct(it.name, 1, if (it.inCombo) null else (it.price * 100).roundToLong())
                }
            }
            return@forEach
        }
        order.deliveryLines.forEach { line ->
            val trips = if (!returnsOnly || order.state == "rejected") line.quantity else line.returned
            // The quantity check also keeps the proration below from dividing by zero.
            if (trips <= 0 || line.quantity <= 0) return@forEach
            // Prorrateo por unidades viajadas, redondeado a centavos.
            val cents = (line.cents * trips.toDouble() / line.quantity).roundToLong()
            if (line.combo && line.components.isNotEmpty()) {
                line.components.forEach { rows += DispatchProduct(it.name, it.quantity * trips, null) }
                // Quantity 0 marks the combo's price row. Its components carry the units with no
                // price.
                rows += DispatchProduct("Combo · ${line.name}", 0, cents)
            } else {
                rows += DispatchProduct(line.name, trips, cents)
            }
        }
    }
    // The key keeps priced rows apart from unpriced ones and combo price rows apart from unit
    // rows, even with the same name. Price rows sort last.
    return rows
        .groupBy { Triple(it.name, it.cents == null, it.quantity == 0) }
        .map { (key, entries) ->
            DispatchProduct(
                name = entries.first().name,
                quantity = entries.sumOf { it.quantity },
                cents = if (key.second) null else entries.sumOf { it.cents ?: 0L },
            )
        }
        .sortedWith(compareBy({ it.quantity == 0 }, { it.name }))
}
