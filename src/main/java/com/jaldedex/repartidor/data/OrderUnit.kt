package com.jaldedex.repartidor.data

/**
 * price is in currency units; dispatchProducts multiplies it by 100 to get cents.
 */
data class OrderUnit(
    val name: String,
    val note: String,
    val combo: String,
    val price: Double = 0.0,
    val dishId: Long = 0,
    /** true si esta unidad es parte de un combo: su precio no se cobra suelto. */
    val inCombo: Boolean = false,
)
