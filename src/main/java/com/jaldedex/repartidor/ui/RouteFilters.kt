/*
 * Renders a delivery-date picker and a route dropdown for a courier, with an optional one-line
 * summary below them. The first overload reads the date, routes, selected sheet id and busy flag
 * from CourierState and passes the view model's selectDeliveryDate and selectRoute as callbacks.
 * The second overload does the work: it keeps only the routes whose date equals the chosen date,
 * sorted by turn. Picking a date or route only reports the value through a callback, so the shown
 * selection changes only when the caller passes new arguments back in.
 */
package com.jaldedex.repartidor.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jaldedex.repartidor.data.CourierRoute
import com.jaldedex.repartidor.data.displayTitle
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@Composable
fun RouteFilters(
  state: CourierState,
  model: CourierViewModel,
  routeLabel: String = "Ruta",
  showSummary: Boolean = true
) {
  // The selected id comes from the loaded sheet, so when there is no sheet nothing is selected.
  RouteFilters(
    deliveryDate = state.deliveryDate,
    options = state.profile?.routes.orEmpty(),
    selectedId = state.sheet?.id,
    busy = state.busy,
    onDate = model::selectDeliveryDate,
    onRoute = model::selectRoute,
    routeLabel = routeLabel,
    showSummary = showSummary
  )
}

@Composable
fun RouteFilters(
  deliveryDate: String,
  options: List<CourierRoute>,
  selectedId: Long?,
  busy: Boolean,
  onDate: (String) -> Unit,
  onRoute: (Long) -> Unit,
  routeLabel: String = "Ruta",
  showSummary: Boolean = true
) {
  val context = LocalContext.current
  // deliveryDate must be ISO text such as 2024-03-05, because LocalDate.parse throws on any other
  // format and that breaks composition.
  val date = LocalDate.parse(deliveryDate)
  val dateText = date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
  // Dates are compared as plain strings, so route dates must use exactly the same ISO text as
  // deliveryDate.
  val dayOptions = options.filter { it.date == deliveryDate }.sortedBy { it.turn }
  // If the selected id is not among this day's routes, selectedRoute is null and the button shows
  // "Sin opciones" even when routes exist.
  val selectedRoute = dayOptions.firstOrNull { it.id == selectedId }
  // remember keeps the menu's open flag across recompositions. The flag lives only in this
  // composable.
  var expanded by remember { mutableStateOf(false) }
  Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.Top
    ) {
      Column(
        Modifier.weight(1.2f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        Text("Fecha de entrega", style = MaterialTheme.typography.labelMedium)
        OutlinedButton(
          onClick = {
            DatePickerDialog(
              context,
              { _, y, m, d -> onDate(LocalDate.of(y, m + 1, d).toString()) },
              date.year,
              date.monthValue - 1,
              date.dayOfMonth
            ).show()
          },
          Modifier.fillMaxWidth(),
          enabled = !busy,
          contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        ) { Text("$dateText ▾", maxLines = 1) }
      }
      Column(
        Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        Text(routeLabel, style = MaterialTheme.typography.labelMedium)
        Box(contentAlignment = Alignment.TopStart) {
          OutlinedButton(
            onClick = { expanded = true },
            Modifier.fillMaxWidth(),
            enabled = !busy && dayOptions.isNotEmpty(),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
          ) { Text(selectedRoute?.let { it.displayTitle + " ▾" } ?: "Sin opciones", maxLines = 1) }
          DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            dayOptions.forEach { option ->
              DropdownMenuItem(
                text = { Text(option.displayTitle) },
                onClick = {
                  expanded = false
                  onRoute(option.id)
                }
              )
            }
          }
        }
      }
    }
    if (showSummary) {
      // When no route matches, the summary shows "Consultando…" while busy and "Sin opciones"
      // otherwise.
      Text(
        "Entrega: $dateText · ${selectedRoute?.displayTitle ?: if (busy) "Consultando…" else "Sin opciones"}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
      )
    }
  }
}
