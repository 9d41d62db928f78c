/*
 * Tears down the map when the effect leaves: it reports dragging as false, stops lifecycle
 * forwarding, then pauses, stops and destroys the view.
 */
package com.jaldedex.repartidor.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class EditableLocationMapDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val view: EditableLocationMapView,
    private val onDragging: State<(Boolean) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        // Resolves the current callback from onDragging at dispose time and reports false, so a
        // drag cut short by disposal does not leave dragging set.
        editableLocationMapDragging(onDragging).invoke(false)
        // Removing the observer before destroying the view stops later lifecycle events from
        // reaching a destroyed map.
        lifecycle.removeObserver(observer)
        view.onPause(); view.onStop(); view.onDestroy()
    }
}
