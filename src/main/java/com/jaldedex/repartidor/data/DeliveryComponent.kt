/*
 * A named part and its count, held in a delivery line's components.
 */
package com.jaldedex.repartidor.data

data class DeliveryComponent(
    val name: String,
    val quantity: Int,
)
