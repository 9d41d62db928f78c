/*
 * One delivery item priced in whole cents; the last four fields default to zero, false or empty.
 */
package com.jaldedex.repartidor.data

data class DeliveryLine(
    val key: String,
    val name: String,
    val quantity: Int,
    val cents: Long,
    val returned: Int = 0,
    val combo: Boolean = false,
    val notes: String = "",
    val components: List<DeliveryComponent> = emptyList(),
)
