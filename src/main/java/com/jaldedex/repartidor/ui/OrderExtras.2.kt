package com.jaldedex.repartidor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.LatLng
import com.jaldedex.repartidor.data.RouteOrder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun LocationEditor(order: RouteOrder, state: CourierState, model: CourierViewModel, dismiss: () -> Unit) {
    val context = LocalContext.current
    // Orders without coordinates start at a fixed default point.
    val point = remember { mutableStateOf(LatLng(order.latitude ?: -16.4, order.longitude ?: -71.5)) }
    val address = remember { mutableStateOf(order.address) }
    val phone = remember { mutableStateOf(order.phone) }
    val reference = remember { mutableStateOf(order.reference) }
    // Lookups run only after the pin is moved, so opening the sheet keeps the stored address.
    val moved = remember { mutableStateOf(false) }; val locating = remember { mutableStateOf(false) }
    val hint = remember { mutableStateOf("") }; val dragging = remember { mutableStateOf(false) }
    val initialVersion = remember { order.version }
    // The sheet closes once the order's version differs from the one it opened with, so edits are
    // never saved over a newer copy of the order.
    LaunchedEffect(order.version) { if (order.version != initialVersion) dismiss() }
    fun pointChanged(next: LatLng) { point.value = next; moved.value = true }
    // Looks up the address of a moved pin; text typed meanwhile is not overwritten.
    LaunchedEffect(point.value) { if (!moved.value) return@LaunchedEffect; locating.value = true; val expected = address.value
        try { val found = withContext(Dispatchers.IO) { findAddress(context, point) }
            // Found addresses are capped at 250 characters.
            if (!found.isNullOrBlank()) { if (address.value == expected) address.value = found.take(250); hint.value = "" }
            else hint.value = "Escribe la dirección de este punto." } catch (error: Exception) { if (error is CancellationException) throw error; hint.value = "No se pudo obtener la dirección. Puedes escribirla." } finally { locating.value = false } }
    // Scrolling is disabled while the marker is dragged so the drag is not taken by the scroll.
    FixedBottomSheet(dismiss) { Box(Modifier.fillMaxWidth()) { Column(Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState(), enabled = !dragging.value).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Dirección y contacto", style = MaterialTheme.typography.titleLarge)
        Text("Arrastra el marcador rojo con el dedo, o toca el lugar correcto en el mapa.", style = MaterialTheme.typography.bodySmall)
        EditableLocationMap(point.value, { dragging.value = it }, ::pointChanged)
        // Locale.US keeps a dot as the decimal separator whatever the device language.
        Text("Latitud: %.6f · Longitud: %.6f".format(Locale.US, point.value.latitude, point.value.longitude), style = MaterialTheme.typography.bodySmall)
        if (locating.value) Text("Buscando dirección…", style = MaterialTheme.typography.bodySmall)
        if (hint.value.isNotEmpty()) Text(hint.value, style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(address.value, { address.value = it }, Modifier.fillMaxWidth(), label = { Text("Dirección") })
        OutlinedTextField(reference.value, { reference.value = it }, Modifier.fillMaxWidth(), label = { Text("Referencia") })
        OutlinedTextField(phone.value, { phone.value = it }, Modifier.fillMaxWidth(), label = { Text("Teléfono del cliente") })
        state.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (state.pendingOperation) TextButton({ model.cancelOperation() }, enabled = !state.busy) { Text("Todavía procesando. Cancelar y reconciliar") }
        // Saving waits for any address lookup to finish and needs a non-blank address.
        Button({ model.updateOrderLocation(order.id, order.version, order.updatedAt, address.value, point.value, reference.value, phone.value) }, enabled = !state.busy && !state.pendingOperation && address.value.isNotBlank() && !locating.value) { Text("Guardar ubicación") }
        TextButton(dismiss) { Text("Cancelar") } } } } }
