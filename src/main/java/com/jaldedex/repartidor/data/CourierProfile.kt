/*
 * Groups a courier's user, phone, vehicle, plate and route list as values.
 */
package com.jaldedex.repartidor.data

data class CourierProfile(
    val user: CourierUser,
    val phone: String,
    val vehicle: String,
    val plate: String,
    val routes: List<CourierRoute>,
)
