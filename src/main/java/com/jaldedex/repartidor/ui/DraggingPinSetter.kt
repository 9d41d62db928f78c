/*
 * Forwards each Boolean it receives unchanged to setLocationEditorDraggingPin on the held state,
 * so the pin's dragging flag follows the map's drag reports.
 */
package com.jaldedex.repartidor.ui

import androidx.compose.runtime.MutableState

private class DraggingPinSetter(
    private val draggingPin: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        draggingPin.setLocationEditorDraggingPin(it)
    }
}
