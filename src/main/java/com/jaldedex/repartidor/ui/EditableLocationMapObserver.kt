/*
 * Forwards host lifecycle events to the map view so the map starts, resumes, pauses and stops
 * along with its owner.
 */
package com.jaldedex.repartidor.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class EditableLocationMapObserver(private val view: EditableLocationMapView) : LifecycleEventObserver {
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        // ON_CREATE, ON_DESTROY and ON_ANY fall to else and are ignored here; destruction is done
        // by EditableLocationMapDisposable.dispose instead.
        when (event) {
            Lifecycle.Event.ON_START -> view.onStart()
            Lifecycle.Event.ON_RESUME -> view.onResume()
            Lifecycle.Event.ON_PAUSE -> view.onPause()
            Lifecycle.Event.ON_STOP -> view.onStop()
            else -> Unit
        }
    }
}
