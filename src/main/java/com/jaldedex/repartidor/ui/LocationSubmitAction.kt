/*
 * Sends the edited location to the model as a "location" submission with a fixed note.
 */
package com.jaldedex.repartidor.ui

import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.model.LatLng
import com.jaldedex.repartidor.data.RouteOrder

internal class LocationSubmitAction(
    private val model: CourierViewModel,
    private val order: RouteOrder,
    private val address: MutableState<String>,
    private val point: MutableState<LatLng>,
    private val reference: MutableState<String>,
    private val phone: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Values are read when invoked, not when constructed; coordinates go as Double strings,
        // e.g. -12.0464 becomes "-12.0464".
        model.submit(order, "location", "Dirección y contacto actualizados desde la app", locationEditorAddress(address), locationEditorPoint(point).latitude.toString(), locationEditorPoint(point).longitude.toString(), locationEditorReference(reference), locationEditorPhone(phone))
    }
}
