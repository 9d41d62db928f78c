/*
 * Route record whose turn defaults to 1 when not passed.
 */
package com.jaldedex.repartidor.data

data class CourierRoute(
    val id: Long,
    val name: String,
    val date: String,
    val turn: Int = 1,
)
