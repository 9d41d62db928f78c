package com.jaldedex.repartidor.ui

import android.content.Context
import android.view.MotionEvent

import com.google.android.gms.maps.MapView

internal class EditableLocationMapView(context: Context) : MapView(context) {
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Let the map consume drags instead of letting the scrollable form steal them.
        parent?.requestDisallowInterceptTouchEvent(true)
        val handled = super.dispatchTouchEvent(event)
        // Release only after the map has handled the closing up or cancel, so the gesture ends
        // inside the map.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            parent?.requestDisallowInterceptTouchEvent(false)
        }
        return handled
    }
}
