package com.jaldedex.repartidor.data

/** La ruta elegida (o null si ya no esta); sin eleccion, la de turno mayor. */
fun preferredRoute(routes: List<CourierRoute>, selectedId: Long?): CourierRoute? {
    // A stale selection yields null instead of the highest turn.
    if (selectedId != null) return routes.firstOrNull { it.id == selectedId }
    return routes.maxByOrNull { it.turn }
}
