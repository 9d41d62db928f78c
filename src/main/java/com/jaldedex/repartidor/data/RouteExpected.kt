package com.jaldedex.repartidor.data

// El esperado al corte es el neto del reparto menos lo pagado en oficina, lo
// cobrado por otros y lo ya incluido en cortes anteriores; nunca negativo.
fun routeExpected(totals: Map<String, Long>): Long {
    val net = totals["net"] ?: 0
    // Missing keys count as zero; e.g. 100 - 30 - 20 - 60 = -10 becomes 0.
    return (net - (totals["office"] ?: 0) - (totals["other_collectors"] ?: 0) -
        (totals["previous_routes"] ?: 0)).coerceAtLeast(0)
}
