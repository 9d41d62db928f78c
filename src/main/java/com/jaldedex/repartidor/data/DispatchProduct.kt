package com.jaldedex.repartidor.data

/** Un producto del despacho con su cantidad y total.
 * [cents] null = precio incluido en un combo (no hubo cobro suelto). */
data class DispatchProduct(val name: String, val quantity: Int, val cents: Long?)
