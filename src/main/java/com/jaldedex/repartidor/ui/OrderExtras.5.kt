package com.jaldedex.repartidor.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntOffset
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject

// Small state accessors and setters used by the order, avatar, location editor and map
// composables in this file, plus a helper that rethrows a throwable unchanged.
private fun getPaymentText(state: MutableState<String?>): String? = state.value
private fun getPaymentFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setPaymentFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isPaymentConfirmed(state: MutableState<Boolean>): Boolean = state.value
private fun setPaymentConfirmed(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getPaymentOrders(state: MutableState<List<JSONObject>?>): List<JSONObject>? = state.value
private fun getPaymentNote(state: MutableState<String?>): String? = state.value
/**
 * Takes a read-only State, so this side can observe the courier state but never replace it.
 */
private fun getCourierState(state: State<CourierState?>): CourierState? = state.value
/**
 * Passing null clears the avatar bitmap rather than leaving the previous one.
 */
private fun setAvatarBitmap(state: MutableState<Bitmap?>, value: Bitmap?) { state.value = value }
private fun setAvatarUrl(state: MutableState<String?>, value: String?) { state.value = value }
private fun setSelectedLatLng(state: MutableState<LatLng?>, value: LatLng?) { state.value = value }
private fun setLocationQuery(state: MutableState<String?>, value: String?) { state.value = value }
private fun setLocationCity(state: MutableState<String?>, value: String?) { state.value = value }
private fun setLocationStreet(state: MutableState<String?>, value: String?) { state.value = value }
private fun setLocationNote(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * Returns null when no callback is held, so callers must check before invoking with the picked
 * LatLng.
 */
private fun getOnLocationPicked(state: State<((LatLng) -> Unit)?>): ((LatLng) -> Unit)? = state.value
private fun getOnToggle(state: State<((Boolean) -> Unit)?>): ((Boolean) -> Unit)? = state.value
private fun setGoogleMap(state: MutableState<GoogleMap?>, value: GoogleMap?) { state.value = value }
private fun setMarkerPosition(state: MutableState<LatLng?>, value: LatLng?) { state.value = value }
private fun setMarkerOffset(state: MutableState<IntOffset?>, value: IntOffset?) { state.value = value }
private fun setPaymentText(state: MutableState<String?>, value: String?) { state.value = value }
private fun setPaymentOrders(state: MutableState<List<JSONObject>?>, value: List<JSONObject>?) { state.value = value }
private fun setPaymentNote(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * Never returns normally, since the throw expression has type Nothing. The RuntimeException return
 * type only lets a call sit where a value is expected, as in `throw rethrow(t)`, and the original
 * throwable propagates unchanged.
 */
private fun rethrow(thrown: Throwable): RuntimeException = throw thrown
