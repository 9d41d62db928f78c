/*
 * Shows a scrollable bottom sheet with one route order's payments, the current error and a
 * queue-sync button, and holds small helpers for an editable location map. The sheet reads
 * everything from CourierState and sends actions to CourierViewModel. The map helpers write into
 * Compose MutableState holders, so composables that read the marker offset, zoom or tilt recompose
 * when these change.
 */
package com.jaldedex.repartidor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.jaldedex.repartidor.data.RouteOrder

@Composable
fun PaymentsSheet(order: RouteOrder, state: CourierState, model: CourierViewModel, dismiss: () -> Unit) {
    FixedBottomSheet(dismiss) {
        // imePadding keeps the fields above the keyboard, and the scroll lets a long payment list
        // fit inside the sheet.
        Column(
            Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Pedido #${order.id} · ${order.name}", style = MaterialTheme.typography.titleMedium)
            OrderPayments(order, state, model)
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The button appears only while an operation is pending, and it is disabled while the
            // state is busy.
            if (state.pendingOperation) {
                Button({ model.retryOperation() }, enabled = !state.busy) { Text("Sincronizar cola") }
            }
        }
    }
}

// Projects the target location into screen coordinates for the marker overlay.
internal fun editableLocationMapProject(map: MutableState<GoogleMap?>, target: MutableState<LatLng>, marker: MutableState<IntOffset?>) {
    // If the map or its projection is still null, nothing is written and the previous marker
    // offset stays.
    map.value?.projection?.toScreenLocation(target.value)?.let { point ->
        marker.value = IntOffset(point.x, point.y)
    }
}

private fun setEditableLocationMapZoom(zoom: MutableState<Float>, value: Float) {
    zoom.value = value
}

private fun setEditableLocationMapTilt(tilt: MutableState<Float>, value: Float) {
    tilt.value = value
}
