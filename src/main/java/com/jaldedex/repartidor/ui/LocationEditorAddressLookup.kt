/*
 * Reverse-geocodes the editor's current point into a single address line using a Spanish (Peru)
 * locale.
 */
package com.jaldedex.repartidor.ui

import android.content.Context
import android.location.Geocoder

import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.model.LatLng

import java.util.Locale

internal suspend fun locationEditorAddressLookup(context: Context, point: MutableState<LatLng>): String? {
    // Asks for at most one result; a null list or an empty list both give a null address.
    val address = Geocoder(context, Locale("es", "PE")).getFromLocation(locationEditorPoint(point).latitude, locationEditorPoint(point).longitude, 1)?.firstOrNull()
    return address?.getAddressLine(0)
}
