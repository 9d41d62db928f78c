@file:JvmName("RouteTitleKt")

package com.jaldedex.repartidor.data

/** Nombre visible de una ruta para el repartidor. */
val CourierRoute.displayTitle: String
    get() {
        NUMBERED_ROUTE.find(name.trim())?.let { return "Ruta ${it.groupValues[1]}" }
        return name.trim().ifBlank { "Ruta #$id" }
    }

private val NUMBERED_ROUTE = Regex("^ruta\\s*(\\d+)", RegexOption.IGNORE_CASE)
