/*
 * Moves the editor's point only when the new position differs.
 */
package com.jaldedex.repartidor.ui

import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.model.LatLng

private class LocationPointChangeHandler(
    private val point: MutableState<LatLng>,
    private val moved: MutableState<Boolean>,
    private val address: MutableState<String>
) : (LatLng) -> Unit {
    override fun invoke(it: LatLng) {
        // A repeat of the same LatLng is a no-op, so moved stays as it was and the typed address
        // is kept.
        if (locationEditorPoint(point) != it) {
            point.setLocationEditorPoint(it)
            moved.setLocationEditorMoved(true)
            // A real move clears the address, so an address typed for the old spot is not kept for
            // the new one.
            address.setLocationEditorAddress("")
        }
    }
}
