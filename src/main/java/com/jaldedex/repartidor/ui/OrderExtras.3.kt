package com.jaldedex.repartidor.ui

import android.graphics.Point
import android.view.MotionEvent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import kotlin.math.roundToInt

// Map with a pin the user can move by tapping the map or dragging the pin; the map view follows
// the surrounding lifecycle and touch input on the pin is translated into map coordinates.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun EditableLocationMap(point: LatLng, dragging: (Boolean) -> Unit, change: (LatLng) -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val mapView = remember { EditableMapView(context).apply { onCreate(null) } }
    // Listeners are set once in getMapAsync, so they read these holders to call the latest
    // callbacks.
    val currentLocationChange = rememberUpdatedState(change)
    val currentDraggingChange = rememberUpdatedState(dragging)
    val googleMapState = remember { mutableStateOf<GoogleMap?>(null) }
    // Set from the first point only; later values of point don't move the pin.
    val pinState = remember { mutableStateOf(point) }
    val pinOffsetState = remember { mutableStateOf<IntOffset?>(null) }
    val density = LocalDensity.current
    val pinSize = 40.dp
    val pinSizePx = with(density) { pinSize.toPx() }
    val dragStartRawX = remember { mutableStateOf(0f) }
    val dragStartRawY = remember { mutableStateOf(0f) }

    DisposableEffect(mapView, lifecycle) {
        // Brings the new view up to the host's current state before the observer handles later
        // events.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStart()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onResume()
        val observer = EditableMapObserver(mapView)
        lifecycle.addObserver(observer)
        disposeMapObserver(lifecycle, observer, mapView, currentDraggingChange)
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(240.dp)
            .clipToBounds(),
        contentAlignment = Alignment.TopStart
    ) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = {
                mapView.apply {
                    getMapAsync { map ->
                        setGoogleMap(googleMapState, map)
                        map.uiSettings.isMapToolbarEnabled = false
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 16f))
                        map.setOnMapClickListener { latLng ->
                            setPin(pinState, latLng)
                            projectPin(googleMapState, pinState, pinOffsetState)
                            currentOnChange(currentLocationChange)(latLng)
                        }
                        // The pin is an overlay, so it is re-projected whenever the camera moves
                        // to stay over its location.
                        map.setOnCameraMoveListener { projectPin(googleMapState, pinState, pinOffsetState) }
                        map.setOnCameraIdleListener { projectPin(googleMapState, pinState, pinOffsetState) }
                        map.setOnMapLoadedCallback { projectPin(googleMapState, pinState, pinOffsetState) }
                        projectPin(googleMapState, pinState, pinOffsetState)
                    }
                }
            }
        )
        // No pin is drawn until the map has given a projected screen position.
        val screenPoint = screenOffset(pinOffsetState)
        if (screenPoint != null) {
            val marker = Icons.Default.Place
            val tint = Color(0xFFD32F2F)
            // Puts the icon's bottom centre on the point. With an 80px pin, point (200, 300)
            // places the icon at (160, 220).
            val markerModifier = remember(screenPoint, pinSizePx) {
                Modifier.offset {
                    IntOffset(
                        screenPoint.x - (pinSizePx / 2).roundToInt(),
                        screenPoint.y - pinSizePx.roundToInt()
                    )
                }
            }
            val markerTouch = remember(dragStartRawX, dragStartRawY, currentDraggingChange, pinOffsetState, mapView, googleMapState, pinState, currentLocationChange) {
                { event: MotionEvent ->
                    when (event.actionMasked) {
                        // Raw screen coordinates are used because the icon moves under the finger,
                        // so coordinates relative to the icon would shift with each move.
                        MotionEvent.ACTION_DOWN -> {
                            setLastX(dragStartRawX, event.rawX)
                            setLastY(dragStartRawY, event.rawY)
                            currentOnDragging(currentDraggingChange)(true)
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val currentOffset = screenOffset(pinOffsetState)
                            if (currentOffset != null) {
                                // Adds the finger's travel since the last event to the pin's
                                // screen point, e.g. x 100, last rawX 500, now 512 gives 112. The
                                // result is clamped to the map view so the projection only gets
                                // points inside the map.
                                val x = (currentOffset.x + event.rawX - lastX(dragStartRawX))
                                    .roundToInt()
                                    .coerceIn(0, mapView.width)
                                val y = (currentOffset.y + event.rawY - lastY(dragStartRawY))
                                    .roundToInt()
                                    .coerceIn(0, mapView.height)
                                val draggedLocation = googleMapValue(googleMapState)?.projection?.fromScreenLocation(Point(x, y))
                                if (draggedLocation != null) {
                                    setPin(pinState, draggedLocation)
                                    setScreen(pinOffsetState, IntOffset(x, y))
                                }
                            }
                            // The reference point is updated even when no projection was
                            // available, so that move's travel is dropped rather than added to a
                            // later one.
                            setLastX(dragStartRawX, event.rawX)
                            setLastY(dragStartRawY, event.rawY)
                        }
                        // The new location is reported only on release or cancel; moves update the
                        // pin locally.
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            currentOnDragging(currentDraggingChange)(false)
                            currentOnChange(currentLocationChange)(pinValue(pinState))
                        }
                    }
                    // Consumes every event, including ACTION_DOWN, so the rest of the gesture
                    // keeps coming to this handler.
                    true
                }
            }
            Icon(
                imageVector = marker,
                contentDescription = "Mover ubicación",
                tint = tint,
                modifier = markerModifier
                    .size(pinSize)
                    .pointerInteropFilter(onTouchEvent = markerTouch)
            )
        }
    }
}
