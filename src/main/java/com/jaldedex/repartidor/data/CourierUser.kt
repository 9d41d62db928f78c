/*
 * Name and email pair with data-class equality and copy.
 */
package com.jaldedex.repartidor.data

data class CourierUser(val name: String, val email: String)
