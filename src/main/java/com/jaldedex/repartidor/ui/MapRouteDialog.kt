/*
 * Shows a dialog where the courier picks a delivery date and a route before opening the map. Local
 * state seeded from CourierState holds the date, the offered routes and the selection. A
 * LaunchedEffect keyed on the date and a retry counter reloads routes through model.routeOptions.
 * Confirming calls model.applyMapSelection in a remembered scope and closes the dialog only if
 * that succeeds.
 */
package com.jaldedex.repartidor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
internal fun MapRouteDialog(
    state: CourierState,
    model: CourierViewModel,
    close: () -> Unit,
) {
    // These are remembered without keys, so later changes to state do not reseed them while the
    // dialog stays shown.
    var date by remember { mutableStateOf(state.deliveryDate) }
    var routes by remember { mutableStateOf(state.profile?.routes ?: emptyList()) }
    var selectedId by remember { mutableStateOf(state.sheet?.id) }
    var loading by remember { mutableStateOf(true) }
    var applying by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incrementing this reruns the effect even when the date is unchanged, because the effect is
    // keyed on both values.
    var retry by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // A new date or retry value cancels any load still running and starts a fresh one.
    LaunchedEffect(date, retry) {
        loading = true
        error = null
        try {
            routes = model.routeOptions(date)
            // Keep the current route if it is still offered, otherwise pick the one with the highest turn.
            selectedId = routes.firstOrNull { it.id == selectedId }?.id
                ?: routes.maxByOrNull { it.turn }?.id
        } catch (e: Exception) {
            // Cancellation is rethrown so a superseded load or a dismissed dialog is not shown as
            // an error.
            if (e is CancellationException) throw e
            error = e.message ?: "No se pudieron consultar las rutas."
        } finally {
            loading = false
        }
    }

    // Back presses and outside taps are ignored while a selection is being applied.
    AlertDialog(
        onDismissRequest = { if (!applying) close() },
        confirmButton = {
            TextButton(
                enabled = !loading && !applying && !state.busy && error == null,
                onClick = {
                    applying = true
                    scope.launch {
                        try {
                            // selectedId can be null here when the chosen date offered no routes.
                            model.applyMapSelection(date, selectedId)
                            close()
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                            error = e.message ?: "No se pudo cargar el mapa."
                        } finally {
                            // This reset only matters after a failure, because on success close
                            // has already run.
                            applying = false
                        }
                    }
                },
            ) { Text(if (applying) "Cargando…" else "Ver mapa") }
        },
        dismissButton = { TextButton(onClick = close, enabled = !applying) { Text("Cancelar") } },
        title = { Text("Ver mapa") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                RouteFilters(
                    deliveryDate = date,
                    options = routes,
                    selectedId = selectedId,
                    busy = loading || applying,
                    onDate = {
                        if (it != date) {
                            // Clearing the routes and selection and raising loading at once
                            // disables confirm until the new routes arrive, so the old route is
                            // never applied with the new date.
                            date = it
                            routes = emptyList()
                            selectedId = null
                            loading = true
                        }
                    },
                    onRoute = { selectedId = it },
                    routeLabel = "Ruta",
                    false,
                )
                if (loading) Text("Consultando rutas…", style = MaterialTheme.typography.bodySmall)
                // Any error, including one from applying, keeps confirm disabled until a retry
                // reload clears it.
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                    TextButton(
                        onClick = { retry++ },
                        enabled = !loading && !applying,
                    ) { Text("Reintentar") }
                }
            }
        },
    )
}
