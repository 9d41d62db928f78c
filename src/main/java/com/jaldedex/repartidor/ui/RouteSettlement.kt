/*
 * Renders a courier's route settlement screen in Compose from a map of totals held in cents.
 * RouteSettlement first draws the route filters, then either a status message or three cards:
 * collections, route summary and office. Each card is built with SettlementCard, and each labelled
 * amount uses SettlementRow. Every amount is formatted through settlementMoney.
 */
package com.jaldedex.repartidor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jaldedex.repartidor.data.routeExpected
import java.util.Locale

@Composable
fun RouteSettlement(state: CourierState, model: CourierViewModel) {
    RouteFilters(state, model)
    // With no sheet, this shows a loading message while busy or a no-routes message otherwise,
    // then returns; the filters drawn above stay visible.
    val sheet = state.sheet ?: return run {
        Text(if (state.busy) "Consultando liquidación…" else "Sin rutas asignadas")
    }
    val totals = sheet.settlement
    // A sheet can exist before its settlement has been fetched, so this asks the user to refresh
    // instead of drawing empty cards.
    if (totals == null) { Text("Actualiza para consultar la liquidación."); return }

    val accent = Color(0xFF237A35)
    val warn = Color(0xFFB3261E)
    // The expected amount comes from routeExpected over the whole totals map, not from a single
    // key.
    val expected = routeExpected(totals)

    // Missing totals count as zero.
    fun amount(key: String): Long = totals[key] ?: 0L

    SettlementCard("Cobros del repartidor") {
        SettlementRow("Efectivo", amount("cash"))
        SettlementRow("Yape", amount("yape"))
        SettlementRow("Transferencia", amount("transfer"))
        // Cash, Yape and transfer rows always appear, even at S/ 0.00, while Plin and other
        // methods appear only when positive.
        if (amount("plin") > 0) SettlementRow("Plin", amount("plin"))
        if (amount("other_methods") > 0) SettlementRow("Otros medios", amount("other_methods"))
        HorizontalDivider()
        Text("Total cobrado por el repartidor", style = MaterialTheme.typography.titleMedium)
        Text(settlementMoney(amount("collected")), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
        SettlementRow("Efectivo por entregar", amount("cash_to_hand_over"), true)
    }

    SettlementCard("Resumen de la ruta") {
        Text("Esperado", color = accent, fontWeight = FontWeight.Bold)
        Text(settlementMoney(expected), color = accent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
        Text("Descontadas las devoluciones y los pagos de oficina, otras rutas u otros repartidores.",
            style = MaterialTheme.typography.bodySmall)
        if (amount("previous_routes") > 0) SettlementRow("Pagado en rutas anteriores", amount("previous_routes"))
        SettlementRow("Registrado en esta ruta", amount("collected"))
        // Only one status shows here: a positive due warns first; otherwise exactly zero credit
        // means complete. With due 0 and credit 500, neither matches, and only the credit line
        // below appears.
        when {
            amount("due") > 0 -> Text("Falta cobrar: ${settlementMoney(amount("due"))}", color = warn, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge)
            amount("credit") == 0L -> Text("Cobro completo", color = accent, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge)
        }
        // This is independent of the when above, so a positive due and a positive credit would
        // both be shown.
        if (amount("credit") > 0) {
            Text("Saldo a favor del cliente: ${settlementMoney(amount("credit"))}", color = warn, fontWeight = FontWeight.Bold)
        }
    }

    SettlementCard("Oficina") {
        SettlementRow("Pagado a oficina", amount("office"), true)
        Text("No se suma al total del repartidor.", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun SettlementCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
private fun SettlementRow(label: String, cents: Long, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The label's weight of 1 takes the spare width, which pushes the amount to the row's end.
        Text(label, modifier = Modifier.weight(1f), fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
        Text(settlementMoney(cents), fontWeight = FontWeight.Bold)
    }
}

/**
 * Divides cents by 100.0 and rounds to two decimals with the Peruvian Spanish locale, so 12345
 * renders as 123.45 after the S/ prefix, with that locale's decimal separator.
 */
internal fun settlementMoney(cents: Long): String =
    String.format(Locale("es", "PE"), "S/ %.2f", cents / 100.0)
